/*
 * Describes one purchasable VPN product with an id, a title, a price and a currency, read from
 * JSON by Gson through the keys named in @SerializedName. isInap carries no annotation, is set to
 * false by the constructor and changes only through setInap. VpnPurchaseAdapter reads it to decide
 * whether the title is shown as literal text or looked up as a string resource name.
 */
package me.bratalor.wahoovpn.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * POJO for VPN products
 */

public class VPNProduct implements Serializable {

    @SerializedName("productId")
    @Expose
    private String productId;
    @SerializedName("Title")
    @Expose
    private String Title;
    /**
     * PriceValue is a boxed Double and may be null; the adapter displays PriceText, not this
     * number.
     */
    @SerializedName("PriceValue")
    @Expose
    private Double PriceValue;
    @SerializedName("PriceText")
    @Expose
    private String PriceText;
    @SerializedName("currency")
    @Expose
    private String currency;
    /**
     * Not mapped from JSON, so an object built by Gson without running the constructor also reads
     * false here.
     */
    private boolean isInap;

    /**
     * constructor
     *
     * @param productId
     * @param title
     * @param priceValue
     * @param priceText
     * @param currency
     */
    public VPNProduct(String productId, String title, Double priceValue, String priceText, String currency) {
        this.productId = productId;
        Title = title;
        PriceValue = priceValue;
        PriceText = priceText;
        this.currency = currency;
        // Products start out as non in-app, so their titles are treated as resource names until
        // setInap(true) is called.
        this.isInap = false;
    }

    public String getProductId() {
        return productId;
    }
    public void setProductId(String productId) {
        this.productId = productId;
    }
    public String getTitle() {
        return Title;
    }
    public void setTitle(String title) {
        Title = title;
    }
    public Double getPriceValue() {
        return PriceValue;
    }
    public void setPriceValue(Double priceValue) {
        PriceValue = priceValue;
    }
    public String getPriceText() {
        return PriceText;
    }
    public void setPriceText(String priceText) {
        PriceText = priceText;
    }
    public String getCurrency() {
        return currency;
    }
    public void setCurrency(String currency) {
        this.currency = currency;
    }
    public boolean isInap() { return isInap; }
    public void setInap(boolean inap) { isInap = inap; }
}
