/*
 * Drives paid upgrades end to end: the main screen's expiration row opens MultiPayActivity, a pay
 * button there opens the PayPal or Stripe product list, and a tap on a product runs that
 * provider's flow. PayPal's result is injected with receiveResult, and Stripe's token comes from a
 * test issuer set through Stripe.setTokenIssuer. After a success, returnsPaid passes the result
 * from the payment screen to MultiPayActivity and then to MainActivity. It then checks the backend
 * account, the success dialog, the main screen's expiration row and the server list. The sent and
 * count helpers read the JSON requests the backend server recorded to check what the app posted.
 */
package me.bratalor.wahoovpn;

import static me.bratalor.wahoovpn.MainScreenJobsTest.clickRow;
import static me.bratalor.wahoovpn.MainScreenJobsTest.count;
import static me.bratalor.wahoovpn.MainScreenJobsTest.local;
import static me.bratalor.wahoovpn.MainScreenJobsTest.row;
import static me.bratalor.wahoovpn.MainScreenJobsTest.uuid;
import static me.bratalor.wahoovpn.TestSupport.launchStarted;
import static me.bratalor.wahoovpn.TestSupport.returnResult;
import static me.bratalor.wahoovpn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.ArrayList;
import java.util.Calendar;

import me.bratalor.wahoovpn.data.NAS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;

/** PayPal and Stripe purchases, from the main screen's expiration row through MultiPayActivity. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentsTest {

    /**
     * A fresh server and MainActivity are made for every test in setUp, so accounts and recorded
     * requests do not carry over between tests.
     */
    private BackendServer backend;
    private MainActivity main;
    /**
     * Set by open and read by returnsPaid, which needs this middle screen to pass the payment
     * result through to the main screen.
     */
    private MultiPayActivity multi;

    @Before
    public void setUp() {
        backend = TestSupport.backend();
        main = TestSupport.startMain(backend);
    }

    @After
    public void tearDown() {
        // Clearing the issuer makes later Stripe taps decline again, as stripePurchase expects
        // before it installs its own issuer.
        Stripe.setTokenIssuer(null);
    }

    private BackendServer.Account account() {
        // The backend keys accounts by the device's ANDROID_ID, which uuid reads from the
        // activity's settings.
        return backend.account(uuid(main));
    }

    /** Taps the expiration row, then {@code button} in MultiPayActivity; waits for the products. */
    private <T extends Activity> T open(int button, Class<T> cls, int list) {
        // Position 1 of the main list is the expiration row, and clicking it starts
        // MultiPayActivity.
        clickRow((ListView) main.findViewById(R.id.mainListView), 1);
        multi = launchStarted(main, MultiPayActivity.class);
        multi.findViewById(button).performClick();
        T screen = launchStarted(multi, cls);
        ListView products = screen.findViewById(list);
        // The product list is filled after a backend reply, so the adapter stays null until that
        // reply has been handled.
        waitFor(() -> products.getAdapter() != null);
        assertEquals(3, products.getCount());
        return screen;
    }

    private static AlertDialog tap(Activity screen, int list, int pos, boolean waitDialog) {
        // A new dialog is detected by identity: the wait ends only when the latest dialog is a
        // different object from the one seen before the tap.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        clickRow((ListView) screen.findViewById(list), pos);
        if (waitDialog) waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private JsonObject sent(String method) {
        JsonObject last = null;
        // The last matching request wins, so the method must have been sent at least once before
        // this is called.
        for (JsonObject r : backend.requests())
            if (method.equals(r.get("api_method").getAsString())) last = r;
        return last.getAsJsonObject("api_data");
    }

    /** Checks the success dialog, closes it, and follows the result back to the main screen. */
    private void returnsPaid(Activity screen) {
        // The payment screen sets RESULT_OK before the success dialog is dismissed, so the account
        // and dialog can be checked at this point.
        waitFor(() -> shadowOf(screen).getResultCode() == Activity.RESULT_OK);
        BackendServer.Account acc = account();
        assertEquals(BackendServer.PAID_GROUP, acc.groupname);
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.purchase_success) + local(acc.expiration), message(success));
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishes only after the positive button is clicked, so results are handed
        // back only once finishing is seen.
        waitFor(screen::isFinishing);
        returnResult(multi, screen);
        assertTrue(multi.isFinishing());
        returnResult(main, multi);
        assertEquals(local(acc.expiration), row(main, 1));
        ListView servers = main.findViewById(R.id.nasList);
        // After payment all four servers are enabled, including any that the trial greyed out.
        assertEquals(4, servers.getCount());
        for (int i = 0; i < servers.getCount(); i++)
            assertTrue(((NAS) servers.getItemAtPosition(i)).getEnabled());
    }

    /** Unpaid, PayPal's screen ends cancelled; paid (the test answers for PayPal), PaypalConfirm books it. */
    @Test
    public void paypalPurchase() {
        PaypalActivity paypal = open(R.id.pay_paypal, PaypalActivity.class, R.id.paypal_list);
        assertEquals(View.GONE, paypal.findViewById(R.id.paypal_list_empty).getVisibility());

        // Position 1 of the PayPal list is sent as vpn_3months.
        tap(paypal, R.id.paypal_list, 1, false);
        PaymentActivity screen = launchStarted(paypal, PaymentActivity.class);
        PayPalPayment payment = (PayPalPayment) screen.getIntent().getSerializableExtra(PaymentActivity.EXTRA_PAYMENT);
        ArrayList<View> cancel = new ArrayList<>();
        // PayPal's own screen has no id the test knows, so its cancel button is found by the
        // platform's cancel label.
        screen.getWindow().getDecorView().findViewsWithText(cancel, screen.getString(android.R.string.cancel),
                View.FIND_VIEWS_WITH_TEXT);
        cancel.get(0).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        returnResult(paypal, screen);
        assertFalse(paypal.isFinishing());
        // A cancelled payment sends no PaypalConfirm and leaves the account in the trial group.
        assertEquals(0, count(backend, "PaypalConfirm"));
        assertEquals(BackendServer.TRIAL_GROUP, account().groupname);

        PaymentConfirmation confirm = new PaymentConfirmation("live", payment, "PAY-TEST-1", "approved");
        // This replays a successful return on the same request intent, with a confirmation that
        // carries id PAY-TEST-1 and the payment PayPal was started with.
        shadowOf(paypal).receiveResult(screen.getIntent(), Activity.RESULT_OK,
                new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirm));
        returnsPaid(paypal);
        JsonObject data = sent("PaypalConfirm");
        assertEquals("vpn_3months", data.get("productId").getAsString());
        assertEquals("PAY-TEST-1", data.getAsJsonObject("confirm").get("id").getAsString());
        assertEquals(account().username, data.get("username").getAsString());
    }

    private static void type(Activity stripe, String field, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Fields inside the card widget are found by their content description, not by id.
        stripe.findViewById(R.id.card_input_widget).findViewsWithText(found, field,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((EditText) found.get(0)).setText(text);
    }

    private static void enterCard(Activity stripe) {
        type(stripe, "Card number", "4242 4242 4242 4242");
        // The expiry is December two years ahead, given as the last two digits of the year, so the
        // card stays valid whenever the test runs.
        type(stripe, "MM/YY", "12/" + (Calendar.getInstance().get(Calendar.YEAR) + 2) % 100);
        type(stripe, "CVC", "123");
    }

    /** Card and postcode are both required; unpaid, Stripe declines; paid (a test issuer), StripeConfirm books it. */
    @Test
    public void stripePurchase() {
        StripeActivity stripe = open(R.id.pay_stripe, StripeActivity.class, R.id.stripe_list);
        assertEquals(View.GONE, stripe.findViewById(R.id.progressBar).getVisibility());
        EditText postcode = stripe.findViewById(R.id.postcode);
        String cardError = stripe.getString(R.string.read_card_error);

        // A postcode alone is rejected with read_card_error.
        postcode.setText("10001");
        assertEquals(cardError, message(tap(stripe, R.id.stripe_list, 0, true)));
        enterCard(stripe);
        postcode.setText("");
        // A card without a postcode gets the same error, so both fields are required before
        // tokenizing.
        assertEquals(cardError, message(tap(stripe, R.id.stripe_list, 0, true)));

        postcode.setText("10001");
        // No issuer is set here, so tokenizing ends in this decline message; the spinner is hidden
        // again and no StripeConfirm is posted.
        assertEquals("Your card was declined.", message(tap(stripe, R.id.stripe_list, 0, true)));
        assertEquals(View.GONE, stripe.findViewById(R.id.progressBar).getVisibility());
        assertEquals(0, count(backend, "StripeConfirm"));

        Card[] tokenized = new Card[1];
        // The issuer records the card it receives, so the postcode typed into the screen can be
        // checked on the card that was tokenized.
        Stripe.setTokenIssuer((key, card) -> {
            tokenized[0] = card;
            return new Token("tok_test_1");
        });
        tap(stripe, R.id.stripe_list, 0, false);
        returnsPaid(stripe);
        assertEquals("10001", tokenized[0].getAddressZip());
        JsonObject data = sent("StripeConfirm");
        assertEquals("tok_test_1", data.get("Token").getAsString());
        // Position 0 of the Stripe list is vpn_1month, and its display name is sent along as
        // product.
        assertEquals("vpn_1month", data.get("productId").getAsString());
        assertEquals(stripe.getString(R.string.product_1month), data.get("product").getAsString());
    }

    /** A confirm that the backend refuses shows purchase_error and returns nothing, on both screens. */
    @Test
    public void refusedConfirmShowsPurchaseError() {
        // The app keeps the username it loaded at start, so its confirm carries a name the backend
        // account no longer has.
        account().username = "renamed-elsewhere";
        PaypalActivity paypal = open(R.id.pay_paypal, PaypalActivity.class, R.id.paypal_list);
        tap(paypal, R.id.paypal_list, 0, false);
        PaymentActivity screen = launchStarted(paypal, PaymentActivity.class);
        PayPalPayment payment = (PayPalPayment) screen.getIntent().getSerializableExtra(PaymentActivity.EXTRA_PAYMENT);
        shadowOf(paypal).receiveResult(screen.getIntent(), Activity.RESULT_OK, new Intent().putExtra(
                PaymentActivity.EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation("live", payment, "PAY-2", "approved")));
        String error = main.getString(R.string.purchase_error);
        // A refused confirm only shows a toast: the result stays RESULT_CANCELED and the PayPal
        // screen stays open.
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(paypal).getResultCode());
        assertFalse(paypal.isFinishing());

        // Clearing toasts makes the next wait need a new purchase_error toast, because the one
        // from PayPal has the same text.
        ShadowToast.reset();
        StripeActivity stripe = open(R.id.pay_stripe, StripeActivity.class, R.id.stripe_list);
        enterCard(stripe);
        ((EditText) stripe.findViewById(R.id.postcode)).setText("10001");
        Stripe.setTokenIssuer((key, card) -> new Token("tok_test_2"));
        tap(stripe, R.id.stripe_list, 0, false);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(stripe).getResultCode());
        // Neither refused confirm moves the account out of the trial group.
        assertEquals(BackendServer.TRIAL_GROUP, account().groupname);
    }
}
