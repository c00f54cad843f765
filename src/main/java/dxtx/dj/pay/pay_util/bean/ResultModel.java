/*
 * Carries a payment outcome: an error code, a message, optional extra data and the PayType, along
 * with the app id, key and bizcode. The two-argument constructor fills only ErrorCode and Message,
 * and every other field stays null.
 */
package dxtx.dj.pay.pay_util.bean;

import dxtx.dj.pay.pay_util.enums.PayType;

import java.io.Serializable;

/*
 * 返回的数据
 */
public class ResultModel implements Serializable {
    public String ExtraData;
    /**
     * As a primitive int, ErrorCode is 0 after the no-argument constructor, so a model that was
     * never given a code looks the same as one given 0.
     */
    public int ErrorCode;
    public String Message;
    private String appId;
    private String appKey;
    private String bizcode;
    public PayType mPayType;

    public ResultModel() {

    }

    public ResultModel(int result, String msg) {
        this.ErrorCode = result;
        this.Message = msg;
    }


    public String getAppId() {
        return this.appId;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public String getBizcode() {
        return this.bizcode;
    }

    public int getErrorCode() {
        return this.ErrorCode;
    }

    public String getExtraData() {
        return this.ExtraData;
    }

    public String getMessage() {
        return this.Message;
    }

    public PayType getPayType() {
        return this.mPayType;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setBizcode(String bizcode) {
        this.bizcode = bizcode;
    }

    public void setPayType(PayType payType) {
        this.mPayType = payType;
    }

    @Override
    public String toString() {
        // The summary labels ErrorCode as result and ExtraData as data, and it omits appId, appKey
        // and bizcode.
        return "ResultModel{result='" + this.ErrorCode + '\'' + ", message='" + this.Message + '\'' + ", data=" + this.ExtraData + ", mPayType=" + this.mPayType + '}';
    }
}
