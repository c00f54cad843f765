// Stand-in for the Stripe Android SDK's CardInputWidget (a payment service that is not rebuilt):
// three fields (card number, expiry MM/YY, CVC); getCard() gives a Card only once the number passes
// the Luhn check, the expiry is this month or later and the CVC has 3 or 4 digits.
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

import java.util.Calendar;

public class CardInputWidget extends LinearLayout {

    private final EditText numberView;
    private final EditText expiryView;
    private final EditText cvcView;

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Three plain fields and no card brand icon, unlike Stripe's widget, which shows the
        // detected brand beside the number.
        numberView = addField(context, "Card number", InputType.TYPE_CLASS_NUMBER, 3);
        expiryView = addField(context, "MM/YY", InputType.TYPE_CLASS_DATETIME, 1);
        cvcView = addField(context, "CVC", InputType.TYPE_CLASS_NUMBER, 1);
    }

    private EditText addField(Context context, String hint, int inputType, float weight) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setContentDescription(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    public Card getCard() {
        String number = numberView.getText().toString().replace(" ", "");
        String cvc = cvcView.getText().toString().trim();
        String[] expiry = expiryView.getText().toString().trim().split("/");
        // Any CVC of 3 or 4 digits passes with any number here, while Stripe's widget takes 4
        // digits only for American Express or unrecognized numbers.
        if (!number.matches("\\d{12,19}") || !luhn(number) || !cvc.matches("\\d{3,4}")
                || expiry.length != 2 || !expiry[0].matches("\\d{1,2}") || !expiry[1].matches("\\d{2}")) {
            return null;
        }
        int month = Integer.parseInt(expiry[0]);
        int year = 2000 + Integer.parseInt(expiry[1]);
        Calendar now = Calendar.getInstance();
        if (month < 1 || month > 12
                || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            return null;
        }
        return new Card(number, month, year, cvc);
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
