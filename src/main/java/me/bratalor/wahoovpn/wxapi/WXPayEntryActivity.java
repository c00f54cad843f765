/*
 * Receives WeChat SDK payment results. onCreate registers the app and passes in the launching
 * intent, and onNewIntent passes in later intents. onResp reports pay results to the static
 * PayBack, shows a toast and closes the activity.
 */
package me.bratalor.wahoovpn.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import dxtx.dj.pay.pay_util.ui.PayBack;

public class WXPayEntryActivity extends Activity implements
        IWXAPIEventHandler {


    private static String APP_ID = "YOUR_WECHAT_APP_ID";

    private IWXAPI api;

    private Context context;
    /**
     * Static and shared by all instances, so setPayBack must run before the result arrives. Only
     * setPayBack assigns it.
     */
    private static PayBack payBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        api = WXAPIFactory.createWXAPI(this, APP_ID, false);
        api.registerApp(APP_ID);
        // The SDK reads the intent and calls onReq or onResp on this handler.
        api.handleIntent(getIntent(), this);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // Makes later getIntent calls return this newer intent.
            setIntent(intent);
            api.handleIntent(intent, this);
        } catch (Exception e) {
        }
    }

    public static void setPayBack(PayBack callback){
        payBack = callback;
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public void onReq(BaseReq baseReq) {
    }
    @Override
    public void onResp(BaseResp baseResp) {
        try {
            // Other response types are ignored and leave the activity open.
            if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
                // Any non-zero code, negative ones included, is passed to failure unchanged.
                if (baseResp.errCode == 0) {
                    if(payBack!=null){payBack.success();}
                    Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
                } else {
                    if(payBack!=null){payBack.failure(baseResp.errCode,"支付失败");}
                    Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        } catch (Exception e) {
            // Exceptions, including ones thrown by payBack, end in failure code -1.
            if(payBack!=null){payBack.failure(-1,"支付异常");}
            Toast.makeText(context, "支付异常", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
