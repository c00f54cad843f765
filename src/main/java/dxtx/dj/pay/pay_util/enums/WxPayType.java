/*
 * Tags a WxPaySyntonyBean with the WeChat channel that takes its order.
 */
package dxtx.dj.pay.pay_util.enums;

/**
 * 微信支付渠道
 */
public enum WxPayType {
    WxPay_HuiYuan,
    WxPay_WuiFuTong,
    WxPay_YouLuo,
    WxPay_APP
}
