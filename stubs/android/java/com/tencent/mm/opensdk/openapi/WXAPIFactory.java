/*
 * Stand-in for the WeChat open SDK's WXAPIFactory and the API object it makes (WeChat, a payment
 * service, is not rebuilt). sendReq takes no payment: it answers at once, unpaid (errCode -2, the
 * user cancelled), the way WeChat answers, by starting the app's <package>.wxapi.WXPayEntryActivity
 * with the answer in its intent; the intent also carries the request's fields under "wx_req". A
 * test that wants another answer starts that screen with its own intent.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, true);
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Bundle request = new Bundle();
                req.toBundle(request);
                Intent answer = new Intent();
                answer.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
                answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                answer.putExtra("wx_command_type", req.getType());
                answer.putExtra("wx_errcode", -2);
                answer.putExtra("wx_req", request);
                context.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra("wx_command_type")) {
                    return false;
                }
                BaseResp resp = new BaseResp(intent.getIntExtra("wx_command_type", 0));
                resp.errCode = intent.getIntExtra("wx_errcode", -1);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
