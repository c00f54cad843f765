/*
 * Serializable holder for one cashier order. The constructor fills seven order fields, while
 * appIds, appKeys and bizcode start null and change only through their setters. Fields with public
 * access can also be written directly, without going through a setter.
 */
package dxtx.dj.pay.pay_util.bean;

import java.io.Serializable;

public final class CashierBean implements Serializable {
    private String appIds;
    private String appKeys;
    public int apptype;
    private String bizcode;
    public String code;
    public String goodsname;
    public int paymode;
    public String paytype;
    /**
     * price is a boxed Double, so it may be null; getPrice then returns null, and unboxing that
     * value to a double throws NullPointerException.
     */
    public Double price;
    public String sign;

    /**
     * Arguments are stored as given, with no checks, so a null code or sign is kept as null.
     */
    public CashierBean(String code, Double price, String sign,
                       String goodsname, int apptype, int paymode, String paytype) {
        this.code = code;
        this.price = price;
        this.sign = sign;
        this.goodsname = goodsname;
        this.apptype = apptype;
        this.paymode = paymode;
        this.paytype = paytype;
    }

    public String getAppIds() {
        return this.appIds;
    }

    public String getAppKeys() {
        return this.appKeys;
    }

    public int getApptype() {
        return this.apptype;
    }

    public String getBizcode() {
        return this.bizcode;
    }

    public String getCode() {
        return this.code;
    }

    public String getGoodsname() {
        return this.goodsname;
    }

    public int getPaymode() {
        return this.paymode;
    }

    public String getPaytype() {
        return this.paytype;
    }

    public Double getPrice() {
        return this.price;
    }

    public String getSign() {
        return this.sign;
    }

    public void setAppIds(String appIds) {
        this.appIds = appIds;
    }

    public void setAppKeys(String appKeys) {
        this.appKeys = appKeys;
    }

    public void setApptype(int apptype) {
        this.apptype = apptype;
    }

    public void setBizcode(String bizcode) {
        this.bizcode = bizcode;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setGoodsname(String goodsname) {
        this.goodsname = goodsname;
    }

    public void setPaymode(int paymode) {
        this.paymode = paymode;
    }

    public void setPaytype(String paytype) {
        this.paytype = paytype;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    @Override
    public String toString() {
        // The summary lists seven fields and leaves out appIds, appKeys and bizcode. It wraps
        // price in quotes even though price is a number, and a null value prints as null.
        return "CashierBean{code='" + this.code + '\'' + ", price='" + this.price + '\'' + ", sign='" + this.sign + '\'' + ", goodsname='" + this.goodsname + '\'' + ", apptype=" + this.apptype + ", paymode=" + this.paymode + ", paytype='" + this.paytype + '\'' + '}';
    }
}
