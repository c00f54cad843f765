/*
 * Stand-in for the WeChat open SDK's BaseReq: a request that IWXAPI.sendReq hands to WeChat.
 */
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {

    /** The command type, one of ConstantsAPI's. */
    public abstract int getType();

    /** Writes the request's fields into a bundle, as it travels to WeChat. */
    public abstract void toBundle(Bundle bundle);
}
