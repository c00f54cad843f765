// Stand-in for the Stripe Android SDK's TokenCallback (a payment service that is not rebuilt):
// the answer to Stripe.createToken.
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {
    void onError(Exception error);

    void onSuccess(Token token);
}
