package app.pay.sdk.channel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * YouLuo WeChat pay: opens the order's pay URL, whose page hands the payment on to WeChat.
 */
public class YouLuoPayer {
    private Context context;
    private boolean newTask;

    /**
     * newTask starts the page in a task of its own.
     */
    public YouLuoPayer(Context context, boolean newTask) {
        this.context = context;
        this.newTask = newTask;
    }

    public void pay(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
