/*
 * Receives a request's outcome: a failure code and message, or the response body.
 */
package app.net.http;

/**
 * 服务器请求回调
 */
public interface ResponseCallback {
    void onFailure(int code, String msg);
    void onSuccess(String res);
}
