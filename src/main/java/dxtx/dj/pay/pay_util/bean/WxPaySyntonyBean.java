package dxtx.dj.pay.pay_util.bean;

import dxtx.dj.pay.pay_util.enums.WxPayType;

/**
 * A WeChat order on its way to WxPaySyntonyActivity: the pay details and the channel that takes
 * them. It travels as JSON in the "Data" extra.
 */
public class WxPaySyntonyBean {
    private PayDetailBean payDetailBean;
    private WxPayType wxPayType;

    public WxPaySyntonyBean(PayDetailBean payDetailBean, WxPayType wxPayType) {
        this.payDetailBean = payDetailBean;
        this.wxPayType = wxPayType;
    }

    public PayDetailBean getPayDetailBean() {
        return this.payDetailBean;
    }
}
