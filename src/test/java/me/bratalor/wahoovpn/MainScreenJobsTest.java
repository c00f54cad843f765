/*
 * Runs each main-screen job from a fresh launch of MainActivity against the test backend server,
 * checking the rows, the server list, toasts, dialogs and the activities started. Its static
 * helpers read a main-list row, look up strings by resource name, format dates as the screen shows
 * them, click list rows, and open the primary menu from the action bar title. CardPaymentsTest
 * imports several of them. The ANDROID_ID read by uuid is the key the backend uses for the
 * device's account. Other tests also use count, which reads the server's recorded JSON requests
 * and counts those with a given api_method.
 */
package me.bratalor.wahoovpn;

import static me.bratalor.wahoovpn.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import me.bratalor.wahoovpn.data.Item;
import me.bratalor.wahoovpn.data.PrimaryMenu;
import me.bratalor.wahoovpn.logic.TrustedCertificateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;

/** Jobs of the main screen, each from the launcher start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    static String row(MainActivity main, int pos) {
        ListView list = main.findViewById(R.id.mainListView);
        // The row view is built from the adapter rather than read from the laid-out children, so
        // it works even when the row is off screen.
        View v = list.getAdapter().getView(pos, null, list);
        return ((TextView) v.findViewById(R.id.value)).getText().toString();
    }

    static String label(Context c, String name) {
        // Resolves a string by resource name, such as us_west, because the tests know the server
        // names and not their ids.
        return c.getString(c.getResources().getIdentifier(name, "string", c.getPackageName()));
    }

    static String local(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(d);
    }

    static void clickRow(ListView list, int pos) {
        // performItemClick needs the child view, whose index is the adapter position minus the
        // first visible position; a row that is not laid out is built from the adapter.
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        if (row == null) row = list.getAdapter().getView(pos, null, list);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        // Idling the main looper runs work the click posted, such as starting an activity, before
        // the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the primary menu from the title and taps the entry labelled {@code menu}. */
    static void primary(MainActivity main, int menu) {
        View title = main.findViewById(main.getResources().getIdentifier("action_bar_title", "id", "android"));
        ListView list = main.findViewById(R.id.primary_menu);
        // Each click on the title toggles the menu, so two tries are enough to open it whether it
        // started open or closed.
        for (int i = 0; i < 2 && !list.isShown(); i++) title.performClick(); // the title toggles
        assertTrue(list.isShown());
        for (int i = 0; i < list.getCount(); i++)
            if (((PrimaryMenu) list.getItemAtPosition(i)).getMenu() == menu) {
                clickRow(list, i);
                return;
            }
        fail("no menu entry");
    }

    static String uuid(MainActivity main) {
        return Settings.Secure.getString(main.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static long count(BackendServer b, String method) {
        return b.requests().stream().filter(r -> method.equals(r.get("api_method").getAsString())).count();
    }

    @Test
    public void firstStartRegistersTrialAndFillsTheScreen() {
        MainActivity main = startMain(backend());
        BackendServer.Account acc = backend().account(uuid(main));
        assertEquals(label(main, "us_west"), row(main, 0));
        // Row 0 shows the chosen server and row 1 shows the account's expiration, in the format
        // local produces.
        assertEquals(local(acc.expiration), row(main, 1));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.free_trial)));
        assertFalse(ShadowToast.showedToast(main.getString(R.string.update_promt)));
        assertEquals(4, ((ListView) main.findViewById(R.id.nasList)).getCount());
        // After the first start the saved WahooConfig holds the registered trial account.
        assertTrue(main.getPreferences(Context.MODE_PRIVATE).getString("WahooConfig", "").contains(acc.username));
    }

    @Test
    public void laterStartReadsSavedConfigAndRefreshesServers() {
        MainActivity first = startMain(backend());
        String expiration = row(first, 1);
        MainActivity later = startMain(backend());
        // Both starts together are expected to record one GetVPNInfo and one GetNas.
        assertEquals(1L, count(backend(), "GetVPNInfo"));
        assertEquals(1L, count(backend(), "GetNas"));
        assertEquals(expiration, row(later, 1));
        assertEquals(label(later, "us_west"), row(later, 0));
        assertEquals(4, ((ListView) later.findViewById(R.id.nasList)).getCount());
    }

    @Test
    public void newerVersionPromptsAndRmbpayDecidesAlipay() {
        // A backend version of 76 brings up the update toast, and rmbpay false disables the Alipay
        // button in MultiPayActivity.
        backend().version = 76;
        backend().rmbpay = false;
        MainActivity main = startMain(backend());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.update_promt)));
        clickRow((ListView) main.findViewById(R.id.mainListView), 1);
        MultiPayActivity pay = launchStarted(main, MultiPayActivity.class);
        assertFalse(((Button) pay.findViewById(R.id.pay_alipay)).isEnabled());
    }

    @Test
    public void chooseServerEnabledOrBuyDisabled() {
        MainActivity main = startMain(backend());
        clickRow((ListView) main.findViewById(R.id.mainListView), 0);
        ListView nas = main.findViewById(R.id.nasList);
        // Tapping the server row shows the list, and its four children exist only after layout, so
        // the test waits for them.
        waitFor(() -> nas.isShown() && nas.getChildCount() == 4);
        clickRow(nas, 1);
        assertEquals(label(main, "jp_tokyo"), row(main, 0));
        // The chosen row gets the checkmark drawable, the choice is saved in WahooConfig, and the
        // list is hidden again.
        CheckedTextView chosen = nas.getChildAt(1).findViewById(R.id.nas);
        assertEquals(R.drawable.checkmark, shadowOf(chosen.getCheckMarkDrawable()).getCreatedFromResId());
        assertTrue(main.getPreferences(Context.MODE_PRIVATE).getString("WahooConfig", "").contains("\"remotehost\":\"jp_tokyo\""));
        assertFalse(nas.isShown());

        // A server outside the trial starts PurchaseActivity instead of being chosen.
        clickRow(nas, 2); // hk_central: not in the trial
        assertEquals(PurchaseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restoreRefetchesAccountAndReinstallsCertificate() throws Exception {
        MainActivity main = startMain(backend());
        TrustedCertificateManager certs = TrustedCertificateManager.getInstance();
        // The certificate from the first start must be installed before it is deleted, or the
        // reinstall below could not be told apart from the first install.
        waitFor(() -> !certs.load().getAllCACertificates().isEmpty());
        KeyStore store = KeyStore.getInstance("LocalCertificateStore");
        store.load(null, null);
        for (String alias : Collections.list(store.aliases())) store.deleteEntry(alias);
        // After every entry is removed from the local store and the manager is reset, a non-empty
        // certificate list can only come from the restore.
        certs.reset();
        // 40L keeps the product in long: 40 × 86,400,000 ms is 3,456,000,000, more than an int can
        // hold.
        backend().account(uuid(main)).expiration = new Date(System.currentTimeMillis() + 40L * 86400_000);

        primary(main, R.string.menu_restore);
        waitFor(() -> row(main, 1).equals(local(backend().account(uuid(main)).expiration))
                && !certs.load().getAllCACertificates().isEmpty());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.restore_success)));
        X509Certificate ca = certs.getAllCACertificates().values().iterator().next();
        assertTrue(ca.getSubjectX500Principal().getName().contains("Wahoo Test Root CA"));
    }

    @Test
    public void expiredAccountAsksToPurchaseOnConnect() {
        MainActivity main = startMain(backend());
        // One hour in the past, so the restore brings back an account whose row item reports
        // getExpired.
        backend().account(uuid(main)).expiration = new Date(System.currentTimeMillis() - 3600_000);
        primary(main, R.string.menu_restore);
        waitFor(() -> ((Item) ((ListView) main.findViewById(R.id.mainListView))
                .getItemAtPosition(1)).getExpired());

        main.findViewById(R.id.connect_btn).performClick();
        // An expired account gets the ask_purchase dialog when connect is tapped, and its positive
        // button starts PurchaseActivity.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.ask_purchase), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutWechatResetsBackendAddress() {
        MainActivity main = startMain(backend());
        primary(main, R.string.menu_contact);
        AboutActivity about = launchStarted(main, AboutActivity.class);
        about.findViewById(R.id.wechat).performClick();
        // The WeChat entry on the About screen removes the stored api_base, so ApiClient no longer
        // points at the test server.
        assertFalse(main.getSharedPreferences("wahoo", Context.MODE_PRIVATE).contains("api_base"));
        assertNotEquals(backend().baseUrl(), ApiClient.getBaseUrl());
    }

    @Test
    public void rateOpensStorePageOfThePackage() {
        MainActivity main = startMain(backend());
        primary(main, R.string.menu_rate);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent carries the app's package name as its id query parameter.
        assertEquals("me.bratalor.wahoovpn", store.getData().getQueryParameter("id"));
    }
}
