/*
 * WxPayDispatcher implements this and forwards each call to the caller's instance.
 */
package dxtx.dj.pay.pay_util.ui;

/**
 * 支付结果回调
 */
public interface PayBack {
    void success();

    void failure(int code, String msg);
}
