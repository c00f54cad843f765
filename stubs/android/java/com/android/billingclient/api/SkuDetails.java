// Stand-in for the Play Billing Library's SkuDetails: a product as the store lists it (see BillingClient).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String title;
    private final String price;
    private final String priceCurrencyCode;

    SkuDetails(String sku, String title, String price, String priceCurrencyCode) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
