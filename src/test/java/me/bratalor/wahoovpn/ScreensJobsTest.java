/*
 * Exercises the other screens MainActivity leads to: in-app purchase through a BillingClient whose
 * static checkout hook the tests set, sharing the invitation text, and scanning a QR code that
 * holds a username and password split at the first colon. Each screen is built from the intent its
 * parent started, through launchStarted, and its result is fed back with returnResult. The tests
 * then check the backend's account, the backend call counts, and the expiration MainActivity shows
 * in row 1 of its list.
 */
package me.bratalor.wahoovpn;

import static me.bratalor.wahoovpn.MainScreenJobsTest.count;
import static me.bratalor.wahoovpn.MainScreenJobsTest.local;
import static me.bratalor.wahoovpn.MainScreenJobsTest.primary;
import static me.bratalor.wahoovpn.MainScreenJobsTest.row;
import static me.bratalor.wahoovpn.MainScreenJobsTest.uuid;
import static me.bratalor.wahoovpn.TestSupport.launchStarted;
import static me.bratalor.wahoovpn.TestSupport.returnResult;
import static me.bratalor.wahoovpn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;

import java.util.List;

import me.bratalor.wahoovpn.data.NAS;
import me.bratalor.wahoovpn.data.VPNProduct;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;

/** In-app purchase, share and scan-QR jobs from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest {

    private BackendServer backend;
    private MainActivity main;

    @Before
    public void setUp() {
        // The backend must exist before startMain, which points the app at it and waits for the
        // first fetches.
        backend = TestSupport.backend();
        main = TestSupport.startMain(backend);
    }

    @After
    public void tearDown() {
        // checkout is static, so it is cleared here or the next test would start with a paying
        // store.
        BillingClient.checkout = null;
    }

    /** The store's answer in a test: the product is paid. */
    private static List<Purchase> paid(BillingFlowParams params) {
        // Builds one purchase whose productId echoes the SKU the flow asked for; JSONException is
        // checked, so it is rethrown as a test failure.
        try {
            return List.of(new Purchase(new JSONObject().put("orderId", "GPA.1")
                    .put("productId", params.getSku()).put("purchaseToken", "token-1").toString(), "sig"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private BackendServer.Account account() {
        return backend.account(uuid(main));
    }

    /**
     * Every row must be enabled and there must be exactly four rows, so an empty list gives false.
     */
    private boolean allServersEnabled() {
        ListAdapter nas = ((ListView) main.findViewById(R.id.nasList)).getAdapter();
        for (int i = 0; i < nas.getCount(); i++) {
            if (!((NAS) nas.getItem(i)).getEnabled()) return false;
        }
        return nas.getCount() == 4;
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static ListView productList(PurchaseActivity purchase) {
        ListView list = purchase.findViewById(R.id.purchase_list);
        // Waits for the adapter only, not for any items in it.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private <T extends Activity> T openFromMenu(int menu, Class<T> cls) {
        primary(main, menu);
        return launchStarted(main, cls);
    }

    @Test
    public void inAppPurchase() {
        // Kept to show at the end that the shown expiration changed.
        String before = row(main, 1);
        ((ListView) main.findViewById(R.id.mainListView)).performItemClick(null, 1, 1);
        MultiPayActivity multi = launchStarted(main, MultiPayActivity.class);
        multi.findViewById(R.id.pay_inapp).performClick();
        PurchaseActivity purchase = launchStarted(multi, PurchaseActivity.class);

        ListView list = productList(purchase);
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(((VPNProduct) list.getAdapter().getItem(0)).isInap());
        // the row shows the store's title, and its currency and price
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("VPN time, 1 month", ((TextView) first.findViewById(R.id.vpn_product)).getText().toString());
        assertEquals("USD 4.99", ((TextView) first.findViewById(R.id.vpn_price)).getText().toString());

        // the store stand-in answers unpaid: a message, and nothing is booked or returned
        list.performItemClick(null, 0, 0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(purchase.getString(R.string.purchase_error), dialogMessage());
        assertEquals(0, count(backend, "CreatePaid"));
        assertEquals(BackendServer.TRIAL_GROUP, account().groupname);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());

        BillingClient.checkout = ScreensJobsTest::paid;
        list.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(purchase).getResultCode() == Activity.RESULT_OK);
        // The expected row text is the backend's new expiration, formatted by local.
        String expected = local(account().expiration);
        assertEquals(purchase.getString(R.string.purchase_success) + expected, dialogMessage());
        // OK finishes the purchase screen. Its result then finishes MultiPayActivity, whose own
        // result makes MainActivity refresh.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(purchase::isFinishing);
        returnResult(multi, purchase);
        assertTrue(multi.isFinishing());
        returnResult(main, multi);

        assertEquals(BackendServer.PAID_GROUP, account().groupname);
        assertNotEquals(before, expected);
        assertEquals(expected, row(main, 1));
        // In the paid group all four servers are enabled.
        assertTrue(allServersEnabled());
    }

    @Test
    public void refusedConfirmationReturnsNothing() {
        // a disabled server opens the purchase screen directly
        ((ListView) main.findViewById(R.id.nasList)).performItemClick(null, 2, 2);
        PurchaseActivity purchase = launchStarted(main, PurchaseActivity.class);
        // The store returns a purchase for a different SKU. CreatePaid is called once, but the
        // account stays on trial, a toast replaces the dialog, and the screen stays open.
        BillingClient.checkout = params -> paid(BillingFlowParams.newBuilder().setSku("unknown").build());
        productList(purchase).performItemClick(null, 0, 0);

        waitFor(() -> purchase.getString(R.string.purchase_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, count(backend, "CreatePaid"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
        assertFalse(purchase.isFinishing());
        assertEquals(BackendServer.TRIAL_GROUP, account().groupname);
    }

    @Test
    public void shareInvitation() {
        String before = row(main, 1);
        ShareActivity share = openFromMenu(R.string.menu_share, ShareActivity.class);
        String invitation = account().invitation;
        assertEquals(invitation, ((TextView) share.findViewById(R.id.invitation)).getText().toString());

        share.findViewById(R.id.share_button).performClick();
        // The share button opens a chooser that wraps a SEND intent with the invitation as its
        // text.
        ShadowActivity.IntentForResult sheet = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, sheet.intent.getAction());
        Intent send = sheet.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(invitation, send.getStringExtra(Intent.EXTRA_TEXT));
        // Even a cancelled chooser finishes the screen, and main then shows an expiration
        // different from before.
        shadowOf(share).receiveResult(sheet.intent, Activity.RESULT_CANCELED, null);

        waitFor(share::isFinishing);
        returnResult(main, share);
        String expected = local(account().expiration);
        assertNotEquals(before, expected);
        assertEquals(expected, row(main, 1));
    }

    /**
     * Opens the scan screen, checks that it asks for the ZXing scan action, and answers with text
     * as SCAN_RESULT, or as cancelled when text is null.
     */
    private ScanQRActivity scan(String text) {
        ScanQRActivity scan = openFromMenu(R.string.menu_scanqr, ScanQRActivity.class);
        ShadowActivity.IntentForResult scanner = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scanner.intent.getAction());
        shadowOf(scan).receiveResult(scanner.intent, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", text));
        waitFor(scan::isFinishing);
        return scan;
    }

    @Test
    public void scanQr() {
        // The password contains a colon, so the scanned text splits at the first one: "scanned"
        // and "secret:42".
        BackendServer.Account other = backend.addAccount("scanned", "secret:42");
        ScanQRActivity scan = scan("scanned:secret:42");
        returnResult(main, scan);

        assertEquals("scanned", account().username);
        assertEquals(local(other.expiration), row(main, 1));
        assertTrue(allServersEnabled());

        // Text that does not parse as an account gives the scan_no_account toast and a cancelled
        // result.
        ScanQRActivity refused = scan("just some text");
        assertEquals(main.getString(R.string.scan_no_account), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
    }

    @Test
    public void scanAfterFailedFirstFetchShowsScannedAccount() {
        // a first start again, while the backend is down: the screen has no account
        main.getPreferences(Activity.MODE_PRIVATE).edit().clear().commit();
        backend.down = true;
        main = TestSupport.launchMain(backend);
        waitFor(() -> count(backend, "GetVPNInfo") == 2 && count(backend, "GetVersion") == 2);
        backend.down = false;

        BackendServer.Account other = backend.addAccount("scanned", "secret:42");
        returnResult(main, scan("scanned:secret:42"));
        // Row 1 shows the scanned account even though the screen had no account before.
        assertEquals(local(other.expiration), row(main, 1));
    }

    @Test
    public void scanWithoutLoginReturnsNothing() {
        String username = account().username;
        ScanQRActivity wrong = scan("nobody:password");
        // Wrong credentials give this toast and a cancelled result.
        assertEquals(main.getString(R.string.incorrect_usernamepassword), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wrong).getResultCode());

        ScanQRActivity cancelled = scan(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        // Only the wrong scan logged in; the cancelled scan sent no login, and the account did not
        // change.
        assertEquals(1, count(backend, "loginUser"));
        assertEquals(username, account().username);
    }
}
