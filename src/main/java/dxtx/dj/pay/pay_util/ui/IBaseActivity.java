package dxtx.dj.pay.pay_util.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Base of the SDK's screens: mContext is the screen itself.
 */
public class IBaseActivity extends Activity {
    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }
}
