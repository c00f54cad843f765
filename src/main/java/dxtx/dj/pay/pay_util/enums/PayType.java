/*
 * OrderBean and PayBean each store one of these constants.
 */
package dxtx.dj.pay.pay_util.enums;

/**
 * 支付方式
 */
public enum PayType {
    PAY_ZFB,
    PAY_WX,
    PAY_WX_APP,
    PAY_UNION,
    PAY_CASHIER,
    PAY_ERROR
}
