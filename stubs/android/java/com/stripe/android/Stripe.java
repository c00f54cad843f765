// Stand-in for the Stripe Android SDK's Stripe client (a payment service that is not rebuilt):
// createToken hands the card to a token issuer and calls back on the main thread. Its own issuer
// declines every card; only a test installs one that issues tokens.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class Stripe {

    /** Turns a card into a token, or throws the reason why it can't. */
    public interface TokenIssuer {
        Token createToken(String publishableKey, Card card) throws Exception;
    }

    private static final TokenIssuer DECLINING = new TokenIssuer() {
        @Override
        public Token createToken(String publishableKey, Card card) throws Exception {
            throw new Exception("Your card was declined.");
        }
    };

    private static TokenIssuer tokenIssuer = DECLINING;

    /** For tests only; null puts back the declining issuer. */
    public static void setTokenIssuer(TokenIssuer issuer) {
        tokenIssuer = issuer == null ? DECLINING : issuer;
    }

    private final String publishableKey;

    public Stripe(Context context, String publishableKey) {
        this.publishableKey = publishableKey;
    }

    public void createToken(final Card card, final TokenCallback callback) {
        final TokenIssuer issuer = tokenIssuer;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Token token;
                try {
                    token = issuer.createToken(publishableKey, card);
                } catch (Exception e) {
                    callback.onError(e);
                    return;
                }
                callback.onSuccess(token);
            }
        });
    }
}
