package app.pay.sdk.callback;

/**
 * Told when a payment no longer needs its progress dialog.
 */
public interface LoadingView {
    void onDone(Object data);
}
