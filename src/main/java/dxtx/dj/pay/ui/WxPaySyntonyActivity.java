/*
 * Hosts a payment flow on a blank, full-screen, dark layout. onCreate parses the "Data" extra with
 * Gson into a payment bean and passes the static PayBack callback to a PayResultHandler. It then
 * starts dispatchPay for the given type behind a progress dialog. Results come back through
 * onActivityResult, which maps the returned codes to PayBack success or failure, shows a toast and
 * finishes. For the "YLPay" type, coming back to the foreground after a pause makes the handler
 * send a result message instead. PayBack is static and shared by every instance, and it is called
 * without a null check, so setPayBack has to run before launch.
 */
package dxtx.dj.pay.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.RelativeLayout;

import dxtx.dj.pay.pay_util.bean.WxPaySyntonyBean;
import dxtx.dj.pay.pay_util.enums.LanguageHint;
import dxtx.dj.pay.pay_util.ui.IBaseActivity;
import dxtx.dj.pay.pay_util.ui.PayBack;

import com.google.gson.Gson;
import pay.util.ProgressDialogHelper;
import pay.util.MemoryReleaser;
import pay.util.Logger;
import pay.util.ToastUtil;
import app.pay.dispatch.PayResultHandler;

public class WxPaySyntonyActivity extends IBaseActivity {

	private Dialog dialog;
	private ProgressDialogHelper dialogUtil;
	private WxPaySyntonyBean mWxPayBean;
	private Bundle bundle;
	private String type;

	private RelativeLayout.LayoutParams layoutParams;
	private RelativeLayout layout;
	private PayResultHandler payResultHandler;
	/**
	 * Static, so the callback set by setPayBack applies to whichever instance is running.
	 */
	private static PayBack payBack;// 支付回调

	public static void setPayBack(PayBack payBack) {
		WxPaySyntonyActivity.payBack = payBack;
	}

	// 标示从后台同步到本地查询没
	private boolean wasPaused = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Logger.log("requestCode:" + requestCode + ",resultCode:" + resultCode + "data:" + intent);

		// Result code 4128 carries respCode in the extras. "01" calls success, "00" calls failure
		// with code 0, and "-1" calls failure with code -1. Any other respCode calls nothing and
		// leaves the activity open.
		if (resultCode == 4128) {
			String respCode = intent.getExtras().getString("respCode");// 01支付成功
			String respMessage = intent.getExtras().getString("respMessage");
			if ("01".equals(respCode)) {
				payBack.success();
				ToastUtil.getInstance(mContext).show(LanguageHint.CHINA.PaySuccess.getErrorMsg());
				Logger.log("汇元微信  支付成功");
				finish();
			} else if ("00".equals(respCode)) {
				payBack.failure(0, respMessage);
				ToastUtil.getInstance(mContext).show(LanguageHint.CHINA.PayFail.getErrorMsg());
				Logger.log("汇元微信  支付失败");
				finish();
			} else if ("-1".equals(respCode)) {
				payBack.failure(-1, respMessage);
				ToastUtil.getInstance(mContext).show(LanguageHint.CHINA.PayFail.getErrorMsg());
				Logger.log("汇元微信  支付失败");
				finish();
			}
		} else {
			// For any other result code, a null intent only finishes, with no callback. Otherwise
			// the "resultCode" extra is compared with "success" ignoring case, so "SUCCESS" also
			// succeeds. An empty or missing value goes to failure(-1, payResult).
			if (intent == null) {
				finish();
			} else {
				String payResult = intent.getExtras().getString("resultCode");
				if (!TextUtils.isEmpty(payResult) && payResult.equalsIgnoreCase("success")) {
					payBack.success();
					Logger.log("支付成功");
					ToastUtil.getInstance(mContext).show(LanguageHint.CHINA.PaySuccess.getErrorMsg());
					finish();
				} else {
					payBack.failure(-1, payResult);
					Logger.log("支付失败");
					ToastUtil.getInstance(mContext).show(LanguageHint.CHINA.PayFail.getErrorMsg());
					finish();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is added, so this call
		// must stay ahead of addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogUtil = new ProgressDialogHelper(mContext);
		bundle = getIntent().getExtras();

		layout = new RelativeLayout(mContext);
		layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		addContentView(layout, layoutParams);
		layout.setBackgroundColor(Color.parseColor("#333333"));

		// Without extras, only the blank layout shows and nothing is dispatched.
		if (bundle != null) {
			payResultHandler = new PayResultHandler(mContext);

			mWxPayBean = new Gson().fromJson(
					bundle.getString("Data"),
					WxPaySyntonyBean.class);
			type = bundle.getString("type");

			payResultHandler.setPayCallback(payBack);

			// With no "type" extra, neither the dialog nor the dispatch happens.
			if (type != null) {
				dialog = dialogUtil.showProgress(LanguageHint.CHINA.DialogHint_Title.getErrorMsg(), LanguageHint.CHINA.DialogHint_OrderMsg1.getErrorMsg());
				payResultHandler.dispatchPay(type, mWxPayBean);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
			dialogUtil.dismissDialog(dialog);
		}
		if (payResultHandler != null) {
			payResultHandler.setPayCallback(null);
		}
		// The callback is detached from the handler first, so the handler no longer holds it when
		// these references are handed to MemoryReleaser.
		new MemoryReleaser().releaseMemoryWithContext(mContext, new Object[]{wasPaused, bundle, mContext, payBack, dialogUtil, dialog,
				payResultHandler, mWxPayBean, type, layoutParams, layout});
	}

	@Override
	protected void onPause() {
		super.onPause();
		wasPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (dialogUtil != null) {
			// onResume also runs right after onCreate, so the progress dialog shown for dispatch
			// is dismissed on the first resume as well as on later ones.
			dialogUtil.dismissDialog(dialog);
		}
		// Only the YLPay type uses this pause-and-resume path. Clearing the flag stops a later
		// resume without a new pause from sending the message again.
		if (wasPaused && mWxPayBean != null && type != null && type.equals("YLPay")) {
			payResultHandler.sendResultMessage(mWxPayBean);
			wasPaused = false;
		}
	}

}
