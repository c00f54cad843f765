package pay.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * <br>
 * Used for showing a "please-wait" progress dialog that the back key cannot close.
 */
public class ProgressDialogHelper {

    private Context context;

    /**
     * @param context
     */
    public ProgressDialogHelper(Context context){
        this.context = context;
    }

    /**
     * @param title
     * @param message
     * @return Show the please-wait dialog
     */
    public Dialog showProgress(String title, String message) {
        ProgressDialog progressDialog = ProgressDialog.show(context, title, message);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_BACK);
            }
        });
        return progressDialog;
    }

    /**
     * @param dialog
     */
    public void dismissDialog(Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
