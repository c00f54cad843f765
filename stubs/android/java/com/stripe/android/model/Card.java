// Stand-in for the Stripe Android SDK's Card model (a payment service that is not rebuilt):
// the card details that CardInputWidget reads and Stripe.createToken tokenizes.
package com.stripe.android.model;

public class Card {

    private final String number;
    private final int expMonth;
    private final int expYear;
    private final String cvc;
    private String addressZip;

    public Card(String number, int expMonth, int expYear, String cvc) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    public String getAddressZip() {
        return addressZip;
    }

    public void setAddressZip(String addressZip) {
        this.addressZip = addressZip;
    }
}
