/*
 * Ties one order's pay type and details to the PayBack that receives its result. All three fields
 * are set in the constructor and have no setters.
 */
package dxtx.dj.pay.pay_util.bean;

import dxtx.dj.pay.pay_util.enums.PayType;
import dxtx.dj.pay.pay_util.ui.PayBack;

/**
 * An order's pay type and details with the PayBack that hears its result.
 */
public class PayBean {
    private PayType payType;
    private PayDetailBean payDetailBean;
    private PayBack payBack;

    public PayBean(PayType payType, PayDetailBean payDetailBean, PayBack payBack) {
        this.payType = payType;
        this.payDetailBean = payDetailBean;
        this.payBack = payBack;
    }

    public PayType getPayType() {
        return payType;
    }

    public PayDetailBean getPayDetailBean() {
        return payDetailBean;
    }

    public PayBack getPayBack() {
        return payBack;
    }
}
