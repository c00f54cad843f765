/*
 * Stand-in for the WeChat open SDK's BaseResp: WeChat's answer to a request, as handleIntent
 * reads it (errCode 0 is success, -1 an error, -2 the user cancelled).
 */
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {
    public int errCode;
    private final int type;

    public BaseResp(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
