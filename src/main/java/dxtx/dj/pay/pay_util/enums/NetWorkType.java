package dxtx.dj.pay.pay_util.enums;

/**
 * Network type names as NetworkChecker.getTypeName gives them.
 */
public enum NetWorkType {
    NONE,
    WIFI,
    MOBILE,
    ETHERNET,
    OTHER
}
