/*
 * Carries the fields of a payment order request and of its reply. Public fields are written
 * directly, while private ones go through accessors, and several private ones such as
 * agent_bill_id, agent_id and out_trade_no have a getter but no setter here. toXml turns a fixed
 * subset of the public fields into a dinpay request document, and toString prints a different
 * subset of ten fields.
 */
package dxtx.dj.pay.pay_util.bean;

import java.io.Serializable;

import pay.util.StringUtil;

public final class PayDetailBean implements Serializable {
    private String agent_bill_id;
    private String agent_bill_time;
    private String agent_id;
    private String appIds;
    private String appKeys;
    public String appid;
    private String BUSI_ID;
    private String bizcode;
    private String CHARGE_CODE;
    public String body;
    public String charset;
    private String code;
    public String data;
    /**
     * IsH5 is a boxed Integer with no setter in this class, so getIsH5 returns null until
     * something else writes the field.
     */
    private Integer IsH5;
    private String extend_param;
    private String goodsname;
    public String interface_version;
    private String key;
    public String merchant_code;
    private String nonce_str;
    public String notify_url;
    private String out_trade_no;
    /**
     * apptype, price and paymode are private and have no getter or setter in this class, so within
     * it they stay at 0, 0.0 and 0.
     */
    private int apptype;
    private String paytype;
    private String remark;
    public String order_amount;
    public String order_no;
    public String order_time;
    public String prepay_id;
    public String prepay_url;
    public String prepayid;
    public String pkg;
    public String mch_id;
    public String noncestr;
    public String timestamp;
    public String partnerid;
    public String wxapi;
    public String sign;
    public String status;
    public String sign_type;
    public String pay;
    /**
     * getPaytype and setPaytype read and write this public payType, not the private paytype. They
     * are separate fields, as are prepay_id and prepayid, and nonce_str and noncestr.
     */
    public String payType;
    private double price;
    private int paymode;
    public String extra_return_param;
    public String product_name;
    public String product_num;
    public String product_code;
    public String product_desc;
    public String version;
    public String token_id;
    public String redo_flag;
    public String services;
    public String money;
    /**
     * This field is read by getPayMentType; that getter's name is spelled differently from the
     * field it returns.
     */
    public String PaymentType;
    public String sign_token;
    public String SubType;

    public String getAgent_bill_id() {
        return this.agent_bill_id;
    }

    public String getAgent_bill_time() {
        return this.agent_bill_time;
    }

    public String getAgent_id() {
        return this.agent_id;
    }

    public String getAppIds() {
        return this.appIds;
    }

    public String getAppKeys() {
        return this.appKeys;
    }

    public String getAppid() {
        return this.appid;
    }

    public String getBUSI_ID() {
        return this.BUSI_ID;
    }

    public String getBizcode() {
        return this.bizcode;
    }

    public String getCHARGE_CODE() {
        return this.CHARGE_CODE;
    }

    public String getCode() {
        return this.code;
    }

    public String getData() {
        return this.data;
    }

    public Integer getIsH5() {
        return this.IsH5;
    }

    public String getKey() {
        return this.key;
    }

    public String getMch_id() {
        return this.mch_id;
    }

    public String getNonce_str() {
        return this.nonce_str;
    }

    public String getNoncestr() {
        return this.noncestr;
    }

    public String getOut_trade_no() {
        return this.out_trade_no;
    }

    public String getPartnerid() {
        return this.partnerid;
    }

    public String getPay() {
        return this.pay;
    }

    /**
     * The name uses PayMent, but the method returns the field PaymentType.
     */
    public String getPayMentType() {
        return this.PaymentType;
    }

    public String getPaytype() {
        return this.payType;
    }

    public String getPkg() {
        return this.pkg;
    }

    public String getPrepay_id() {
        return this.prepay_id;
    }

    public String getPrepayid() {
        return this.prepayid;
    }

    public String getRemark() {
        return this.remark;
    }

    public String getSign() {
        return this.sign;
    }

    public String getSubType() {
        return this.SubType;
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public String getVersion() {
        return this.version;
    }

    public void setAppIds(String appIds) {
        this.appIds = appIds;
    }

    public void setAppKeys(String appKeys) {
        this.appKeys = appKeys;
    }

    public void setBizcode(String bizcode) {
        this.bizcode = bizcode;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setPaytype(String paytype) {
        this.payType = paytype;
    }

    @Override
    public String toString() {
        // Prints token_id, services, sign, status, charset, version, sign_type, payType, pay and
        // PaymentType; order fields such as order_no and order_amount are left out.
        return "PayDetailBean{token_id='" + this.token_id + '\'' + ", services='" + this.services + '\'' + ", sign='" + this.sign + '\'' + ", status='" + this.status + '\'' + ", charset='" + this.charset + '\'' + ", version='" + this.version + '\'' + ", sign_type='" + this.sign_type + '\'' + ", payType='" + this.payType + '\'' + ", pay='" + this.pay + '\'' + ", PaymentType='" + this.PaymentType + '\'' + '}';
    }

    /**
     * Values go into the markup as they stand, with no character escaping applied.
     */
    public String toXml() {
        // Optional fields that StringUtil.isEmpty reports empty are set to "" on this bean itself,
        // so calling toXml changes its state. Other fields such as merchant_code and sign are
        // inserted as they stand, and a null one appears as the text null.
        if (StringUtil.isEmpty(this.redo_flag)) {
            // Once set to "", the field no longer holds null, so any later read of redo_flag by
            // other code sees "" rather than null; the same holds for the five fields below.
            this.redo_flag = "";
        }

        if (StringUtil.isEmpty(this.product_code)) {
            this.product_code = "";
        }

        if (StringUtil.isEmpty(this.product_num)) {
            this.product_num = "";
        }

        if (StringUtil.isEmpty(this.product_desc)) {
            this.product_desc = "";
        }

        if (StringUtil.isEmpty(this.extra_return_param)) {
            this.extra_return_param = "";
        }

        if (StringUtil.isEmpty(this.extend_param)) {
            this.extend_param = "";
        }

        // Element order is fixed: five header fields (merchant_code, notify_url,
        // interface_version, sign_type, sign) sit under request, then ten order fields sit inside
        // trade. For example, with order_no set to A1 and redo_flag null, trade begins
        // <trade><order_no>A1</order_no> and later carries an empty <redo_flag></redo_flag>.
        String out = "<?xml version=\"1.0\" encoding=\"utf-8\"?><dinpay>" + "<request>" + "<merchant_code>" + this.merchant_code + "</merchant_code>" + "<notify_url>" + this.notify_url + "</notify_url>" + "<interface_version>" + this.interface_version + "</interface_version>" + "<sign_type>" + this.sign_type + "</sign_type>" + "<sign>" + this.sign + "</sign>" + "<trade>" + "<order_no>" + this.order_no + "</order_no>" + "<order_time>" + this.order_time + "</order_time>" + "<order_amount>" + this.order_amount + "</order_amount>" + "<product_name>" + this.product_name + "</product_name>" + "<redo_flag>" + this.redo_flag + "</redo_flag>" + "<product_code>" + this.product_code + "</product_code>" + "<product_num>" + this.product_num + "</product_num>" + "<product_desc>" + this.product_desc + "</product_desc>" + "<extra_return_param>" + this.extra_return_param + "</extra_return_param>" + "<extend_param>" + this.extend_param + "</extend_param>" + "</trade>" + "</request>" + "</dinpay>";
        return out;
    }
}
