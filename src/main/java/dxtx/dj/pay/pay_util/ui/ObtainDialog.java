package dxtx.dj.pay.pay_util.ui;

import android.app.Dialog;

/**
 * Hands the SDK's progress dialog to the caller.
 */
public interface ObtainDialog {
    void onDialogView(Dialog dialog);
}
