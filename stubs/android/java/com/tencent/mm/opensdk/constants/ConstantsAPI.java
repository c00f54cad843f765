/*
 * Stand-in for the WeChat open SDK's ConstantsAPI (the SDK is not rebuilt): the one command type
 * that the app reads.
 */
package com.tencent.mm.opensdk.constants;

public final class ConstantsAPI {
    public static final int COMMAND_PAY_BY_WX = 5;

    private ConstantsAPI() {
    }
}
