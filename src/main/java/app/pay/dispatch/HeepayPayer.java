/*
 * Launches a Heepay plugin payment using the bean's token_id. The stored context must be an
 * Activity because it is cast before the call. release hands only the context to MemoryReleaser.
 */
package app.pay.dispatch;

import android.app.Activity;
import android.content.Context;

import com.heepay.plugin.api.HeepayPlugin;

import dxtx.dj.pay.pay_util.bean.PayDetailBean;

import pay.util.MemoryReleaser;

public class HeepayPayer {
    private Context context;

    public HeepayPayer(Context context) {
        this.context = context;
    }

    public void pay(PayDetailBean bean) {
        HeepayPlugin.pay((Activity) context, bean.token_id);
    }

    public void release(Object o) {
        new MemoryReleaser().releaseMemoryWithContext(context, new Object[0]);
    }
}
