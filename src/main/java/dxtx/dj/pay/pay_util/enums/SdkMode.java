/*
 * Names the SDK's two modes, DEV and RELEASE.
 */
package dxtx.dj.pay.pay_util.enums;

public enum SdkMode {
    DEV,
    RELEASE
}
