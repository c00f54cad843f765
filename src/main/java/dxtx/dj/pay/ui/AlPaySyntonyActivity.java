/*
 * Runs a payment through HeepayPayer on a dark, title-less full-screen layout. The details come as
 * JSON in the "Data" extra. onCreate parses them with Gson, shows a progress dialog and starts the
 * payer. The outcome returns in onActivityResult with result code 4128. There a UnionPay respCode
 * or an Alipay result string in respMessage is turned into a call on the static PayBack, then a
 * toast, a log line and finish. setPayBack must be called before launch, or results are read but
 * no callback or finish happens.
 */
package dxtx.dj.pay.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.RelativeLayout;

import dxtx.dj.pay.pay_util.bean.PayDetailBean;
import dxtx.dj.pay.pay_util.enums.LanguageHint;
import dxtx.dj.pay.pay_util.ui.IBaseActivity;
import dxtx.dj.pay.pay_util.ui.PayBack;

import com.google.gson.Gson;
import pay.util.ProgressDialogHelper;
import pay.util.MemoryReleaser;
import pay.util.Logger;
import pay.util.ToastUtil;
import pay.util.PayResult;
import app.pay.dispatch.HeepayPayer;

/**
 * SDK调用
 */
public class AlPaySyntonyActivity extends IBaseActivity {
    private RelativeLayout.LayoutParams layoutParams;
    private HeepayPayer heepayPayer;
    private PayDetailBean payDetailBean;
    /**
     * Static, so it is shared by every instance and outlives the activity. Both result branches
     * skip everything when it is null.
     */
    private static PayBack payBack;
    private RelativeLayout layout;
    private Bundle bundle;
    private Dialog dialog;
    private ProgressDialogHelper dialogUtil;


    public static void setPayBack(PayBack callback) {
        payBack = callback;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other resultCode is ignored, and the activity stays open.
        if (resultCode == 4128) {
            String respCode = data.getExtras().getString("respCode");
            String respMessage = data.getExtras().getString("respMessage");

            //银联SDK结果处理
            {
                // The dialog is dismissed only when a UnionPay code is present and a callback is
                // set.
                if (!TextUtils.isEmpty(respCode) && payBack != null) {
                    if (dialogUtil != null) {
                        dialogUtil.dismissDialog(dialog);
                    }
                    // "01" maps to success, "00" to failure(0, respCode) and "-1" to failure(-1,
                    // respCode). Any other non-empty code matches no branch, so no callback runs
                    // and no finish happens.
                    if ("01".equals(respCode)) {
                        payBack.success();
                        ToastUtil.with(mContext).show(LanguageHint.CHINA.PaySuccess.getErrorMsg());
                        Logger.log(LanguageHint.CHINA.PaySuccess.getErrorMsg() + "," + respMessage);
                        finish();
                    } else if ("00".equals(respCode)) {
                        payBack.failure(0, respCode);
                        ToastUtil.with(mContext).show(LanguageHint.CHINA.PayFail.getErrorMsg());
                        Logger.log(LanguageHint.CHINA.PayFail.getErrorMsg() + "," + respMessage);
                        finish();
                    } else if ("-1".equals(respCode)) {
                        payBack.failure(-1, respCode);
                        ToastUtil.with(mContext).show(LanguageHint.CHINA.PayFail.getErrorMsg());
                        Logger.log(LanguageHint.CHINA.PayFail.getErrorMsg() + "," + respMessage);
                        finish();
                    }
                }
            }

            //支付宝SDK结果处理
            {
                // A result carrying respCode is UnionPay's, handled above; only one without it is
                // read here as an Alipay result string.
                if (TextUtils.isEmpty(respCode) && !TextUtils.isEmpty(respMessage) && payBack != null) {
                    // PayResult splits respMessage into memo, result and status parts. Only the
                    // status decides the branch, and only the memo is logged.
                    PayResult payResultBean = new PayResult(respMessage);
                    String strMemo = payResultBean.getMemo();
                    String resultInfo = payResultBean.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResultBean.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        payBack.success();
                        ToastUtil.with(mContext).show(LanguageHint.CHINA.PaySuccess.getErrorMsg());
                        Logger.log(LanguageHint.CHINA.PaySuccess.getErrorMsg() + "," + strMemo);
                        finish();
                    } else {
                        // 判断resultStatus 为非9000则代表可能支付失败
                        // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务器异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            payBack.failure(0, LanguageHint.CHINA.PayFail.getErrorMsg());
                            ToastUtil.with(mContext).show(LanguageHint.CHINA.PayFail.getErrorMsg());
                            Logger.log(LanguageHint.CHINA.PayFail.getErrorMsg() + "," + strMemo);
                            finish();
                        } else {
                            // 其他值就当做失败
                            payBack.failure(-1, LanguageHint.CHINA.PayFail.getErrorMsg());
                            ToastUtil.with(mContext).show(LanguageHint.CHINA.PayFail.getErrorMsg());
                            Logger.log(LanguageHint.CHINA.PayFail.getErrorMsg() + "," + strMemo);
                            finish();
                        }
                    }

                }
            }

        }
    }

    /**
     * Empty on purpose, so Back cannot close the screen. In this class, finish is called only from
     * the result branches in onActivityResult.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before any content is added, so it comes ahead of
        // addContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        layout = new RelativeLayout(mContext);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        addContentView(layout, layoutParams);
        layout.setBackgroundColor(Color.parseColor("#333333"));
        bundle = getIntent().getExtras();
        dialogUtil = new ProgressDialogHelper(mContext);
        // Without extras nothing is parsed and no payment starts. Only the dark layout shows, and
        // Back is ignored.
        if (bundle != null) {
            payDetailBean = new Gson().fromJson(bundle.getString("Data"), PayDetailBean.class);
            // The dialog is kept in a field so that onActivityResult and onStop can dismiss it
            // later.
            dialog = dialogUtil.showProgress(LanguageHint.CHINA.DialogHint_Title.getErrorMsg(), LanguageHint.CHINA.DialogHint_OrderMsg1.getErrorMsg());
            heepayPayer = new HeepayPayer(mContext);
            heepayPayer.pay(payDetailBean);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (heepayPayer != null) {
            // The payer is released first, then the fields, including the static callback, are
            // handed to MemoryReleaser.
            heepayPayer.release(null);
        }


        MemoryReleaser memoryReleaser = new MemoryReleaser();
        memoryReleaser.releaseMemoryWithContext(mContext, new Object[]{payBack, bundle, dialogUtil, dialog, payDetailBean, heepayPayer, layoutParams, layout});

    }

    @Override
    protected void onStop() {
        // onStop runs when another screen, such as the pay app, covers this one, so the
        // order-loading dialog does not stay attached behind it.
        if (dialog != null && dialogUtil != null) {
            dialogUtil.dismissDialog(dialog);
        }
        super.onStop();
    }
}
