/*
 * Runs a payment either by handing a pay URL to an external app or by loading a page in a WebView,
 * then waits for the user to come back. onCreate builds a white layout with a WebView and a hidden
 * "完成 / 返回" button. It reads URLs, pay type, the isH5 flag and JSON details from the extras. It
 * asks PayDispatcher.canPay whether to go on, and opens the URL in mode 1 or loads httpUrl
 * otherwise. Visibility changes go through WeakContextHandler messages to onMessage. onPause and
 * onResume detect the return, and then either show the button for a result query (H5) or call
 * startPay directly. The static PayBack must be set through setPayBack before launch.
 */
package dxtx.dj.pay.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import dxtx.dj.pay.pay_util.bean.PayDetailBean;
import dxtx.dj.pay.pay_util.enums.LanguageHint;
import dxtx.dj.pay.pay_util.ui.IBaseActivity;
import dxtx.dj.pay.pay_util.ui.PayBack;

import com.google.gson.Gson;
import pay.sdk.core.util.DensityUtil;
import pay.util.ProgressDialogHelper;
import pay.util.Logger;
import pay.util.MemoryReleaser;
import pay.util.WeakContextHandler;
import pay.sdk.core.util.WebViewHelper;
import app.pay.dispatch.PayDispatcher;

/**
 * SDK WebView界面
 */

public class PayWebActivity extends IBaseActivity implements WeakContextHandler.ContextMessageListener {
    /**
     * Static, so it is shared across instances and must be set before the activity starts. Several
     * paths in onResume need it to be non-null.
     */
    private static PayBack payBack;
    private PayDispatcher payDispatcher;
    WeakContextHandler handlerHelper;
    RelativeLayout layout;
    private Bundle bundle;
    private Button successBtn;
    WebView webView;
    private String httpUrl;
    private String httpRequestUrl;
    /**
     * This is filled from getInt, which yields 0 for a missing key, so it is non-null whenever
     * extras exist.
     */
    private Integer payRequestType;
    private ProgressDialogHelper dialogUtil;
    private Dialog dialog;
    private PayDetailBean payDetailBean;
    RelativeLayout.LayoutParams layoutParams;
    RelativeLayout.LayoutParams buttonparams;
    /**
     * wasPaused is raised only in onPause, and it tells onResume that the user is coming back
     * from elsewhere, such as the external pay app.
     */
    private boolean wasPaused = false;
    /**
     * Set by onResume after the first return from elsewhere. From then on onBackPressed does
     * nothing.
     */
    private boolean hasReturned = false;
    /**
     * Only whether this is null matters. Any value, even an empty string, selects the H5 path in
     * onResume.
     */
    private String isH5;
    /**
     * Counts returns along the H5 path and is passed to postPayMessage.
     */
    private int returnCount = 0;

    public static void setPayBack(PayBack callback) {
        payBack = callback;
    }


    private void viewClick() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any navigation inside the page ends the loading dialog.
                if (dialogUtil != null) {
                    dialogUtil.dismissDialog(dialog);
                }
                // pay type 1 is handed to an external app
                if (!(payDispatcher.isWeixinUrl(url) || payDispatcher.isAlipayUrl(url)) || payDispatcher.resolvePayMode(payDetailBean) != 1) {
                    return payDispatcher.openPayUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        // This button is the only control that asks for the pay result. It only gets a listener
        // when canPay succeeded, because viewClick runs only then.
        successBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payDispatcher.postPayMessage(payDetailBean, payBack, returnCount);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back closes the payment only until the user has returned from the pay app; until then the
     * hidden page and button leave no other way out. After a return the result decides.
     */
    @Override
    public void onBackPressed() {
        if (!hasReturned) {
            if (payBack != null) {
                // Closing before any return counts as failure -1 with the PayClose text.
                payBack.failure(-1, LanguageHint.CHINA.PayClose.getErrorMsg());
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before addContentView further down, as Android requires window features
        // to be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        bundle = getIntent().getExtras();
        webView = new WebView(mContext);
        successBtn = new Button(mContext);
        layout = new RelativeLayout(this);
        handlerHelper = new WeakContextHandler(mContext);
        handlerHelper.setContextCallback(this);
        layout.setBackgroundColor(Color.WHITE);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        GradientDrawable myGrad = new GradientDrawable();
        myGrad.setCornerRadius(10);
        myGrad.setStroke(1, Color.parseColor("#33cc33"));
        // A fully transparent fill, so only the green outline and text show.
        myGrad.setColor(Color.parseColor("#00000000"));
        successBtn.setBackgroundDrawable(myGrad);
        successBtn.setText("完成 / 返回");
        successBtn.setTextColor(Color.parseColor("#33cc33"));
        successBtn.setTextSize(22);
        successBtn.setClickable(true);
        addContentView(layout, layoutParams);
        webView.setLayoutParams(layoutParams);
        layout.addView(webView);
        layout.addView(successBtn);
        // The button is half the screen width and 50dp tall, centred in the layout.
        buttonparams = new RelativeLayout.LayoutParams(DensityUtil.getScreenWidth(mContext) / 2, DensityUtil.dp2px(mContext, 50));
        buttonparams.addRule(RelativeLayout.CENTER_IN_PARENT);
        successBtn.setLayoutParams(buttonparams);
        successBtn.setGravity(Gravity.CENTER_HORIZONTAL);
        successBtn.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        // Message 1 is handled after onCreate returns and hides the WebView too, so a loaded page
        // stays invisible and the screen shows plain white.
        Message message = handlerHelper.obtainMessage(1);
        handlerHelper.sendMessageDelayed(message, 0);
        dialogUtil = new ProgressDialogHelper(mContext);

        if (bundle != null) {
            payDispatcher = new PayDispatcher(mContext);
            httpUrl = bundle.getString("httpUrl");
            httpRequestUrl = bundle.getString("httpRequestUrl");
            // getInt gives 0 when "payType" is absent.
            payRequestType = bundle.getInt("payType");
            isH5 = bundle.getString("isH5");
            payDetailBean = new Gson().fromJson(bundle.getString("jsonData"), PayDetailBean.class);
            webView.setClickable(true);
            Logger.log("url地址:" + payDetailBean.getData());
            // A false canPay ends the activity before any page or app is opened.
            if (!payDispatcher.canPay(payDetailBean, payBack))
                finish();
            else {
                // In mode 1, the data URL is opened with ACTION_VIEW by whatever app handles it.
                // The dialog stays up until a return, a page navigation or onDestroy dismisses it.
                if (payDispatcher.resolvePayMode(payDetailBean) == 1) {
                    dialog = dialogUtil.showProgress(LanguageHint.CHINA.DialogHint_Title.getErrorMsg(), LanguageHint.CHINA.DialogHint_OrderMsg1.getErrorMsg());
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri uri = Uri.parse(payDetailBean.getData());
                    intent.setData(uri);
                    startActivity(intent);
                } else {
                    WebViewHelper.loadUrl(webView, httpUrl);
                }
                viewClick();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed here because in mode 1 it can still be showing when the activity
        // ends.
        if (dialog != null && dialogUtil != null) {
            dialogUtil.dismissDialog(dialog);
        }
        wasPaused = false;
        if (payDispatcher != null) {
            payDispatcher.release(null);
        }
        MemoryReleaser memoryReleaser = new MemoryReleaser();
        memoryReleaser.releaseMemoryWithContext(mContext, new Object[]{webView, bundle, httpUrl, httpRequestUrl,
                layoutParams, payDispatcher, payBack, dialogUtil, dialog});


    }

    @Override
    public void onMessage(Message msg, Context currentContext) {
        // Message 1 hides both views and is posted from onCreate. Message 2 shows only the button
        // after an H5 return. Message 0 removes the dialog and is posted 2000 ms after that
        // return.
        switch (msg.what) {
            case 1:
                webView.setVisibility(View.GONE);
                successBtn.setVisibility(View.GONE);
                break;

            case 0:
                // 取消提示
                if (dialog != null && dialogUtil != null) {
                    dialogUtil.dismissDialog(dialog);
                }
                break;

            case 2:

                webView.setVisibility(View.GONE);
                successBtn.setVisibility(View.VISIBLE);
                break;
            default:

                break;

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This is raised on every pause, including when an external pay app comes to the front.
        wasPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after onCreate does nothing, because wasPaused starts false. The H5
        // path leaves wasPaused true, so every later return repeats it and increases returnCount.
        // For example, two returns give returnCount 2.
        if (wasPaused && isH5 != null && payBack != null && payDetailBean != null) {
            returnCount++;
            wasPaused = true;
            hasReturned = true;
            if (dialog != null && dialogUtil != null) {
                dialogUtil.dismissDialog(dialog);
            }
            // The old dialog is dismissed before a new one is shown, so repeated returns never
            // stack dialogs.
            dialog = dialogUtil.showProgress(LanguageHint.CHINA.DialogHint_Title.getErrorMsg(), LanguageHint.CHINA.DialogHint_OrderMsg1.getErrorMsg());

            Message message = handlerHelper.obtainMessage(2);
            // For example, a return at time t shows the button at once and keeps the dialog until
            // about t plus 2 seconds.
            handlerHelper.sendMessageDelayed(message, 0);
            Message message1 = handlerHelper.obtainMessage(0);
            handlerHelper.sendMessageDelayed(message1, 2000);
        } else if (wasPaused && httpRequestUrl != null && payBack != null && payRequestType != null && payDetailBean != null) {
            payDispatcher.startPay(this, payRequestType, httpRequestUrl, payDetailBean, payBack);
            wasPaused = false;
            // After this, Back no longer closes the screen, and the result from startPay decides
            // the outcome.
            hasReturned = true;

        }
    }
}
