/*
 * Robolectric tests of the account flows against the stub BackendServer. Each test starts the main
 * screen, opens the account screen from its menu and from there the login or email-binding screen.
 * It then types into fields, taps buttons and checks toasts, texts and the backend's account
 * records. Helpers from MainScreenJobsTest and TestSupport start activities, wait for async work
 * and pass results back between screens.
 */
package me.bratalor.wahoovpn;

import static me.bratalor.wahoovpn.MainScreenJobsTest.*;
import static me.bratalor.wahoovpn.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import me.bratalor.wahoovpn.data.NAS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;

/** Account screen, log-in and email binding, each reached from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Reads a TextView's text as a String so assertEquals compares it with expected strings.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Picks the account entry of the main menu and returns the AccountActivity that it launched.
     */
    static AccountActivity openAccount(MainActivity main) {
        primary(main, R.string.menu_account);
        return launchStarted(main, AccountActivity.class);
    }

    static void type(android.app.Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** Taps {@code button}; then the toast {@code toast} shows, or with 0 the screen finishes. */
    static void submit(android.app.Activity a, int button, int toast) {
        // The count is taken before the click so that an earlier step's toast is not taken for
        // this one's.
        int shown = ShadowToast.shownToastCount();
        a.findViewById(button).performClick();
        // Either outcome ends the wait, and the assertions below tell which one happened.
        waitFor(() -> a.isFinishing() || ShadowToast.shownToastCount() > shown);
        // 0 stands for success, shown by the screen finishing instead of by a toast.
        if (toast == 0) assertTrue(a.isFinishing());
        else assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountScreenShowsTrialOrPaidDevicesAndExpiry() {
        // A new device gets a trial account in the stub, found again by the device's uuid.
        MainActivity main = startMain(backend());
        BackendServer.Account acc = backend().account(uuid(main));
        AccountActivity account = openAccount(main);
        assertEquals(acc.username, text(account, R.id.usernameTextView));
        assertEquals(acc.password, text(account, R.id.passwordTextView));
        assertEquals(main.getString(R.string.trialuser), text(account, R.id.usergroupTextView));
        assertEquals("1 " + main.getString(R.string.singledevice), text(account, R.id.simultaneousTextView));
        assertEquals(local(acc.expiration), text(account, R.id.expirydateTextView));
        assertEquals(main.getString(R.string.noexpiried), text(account, R.id.statusTextView));
        assertEquals(main.getString(R.string.prompt_bind_email), text(account, R.id.accountTextView));

        // After the stub's record changes, restore makes the main screen reload. The test waits
        // until row 1 shows the new expiry before reopening the account screen, so that screen
        // reads the new data.
        acc.groupname = "vip";
        acc.simultaneous = 3;
        // One day (86,400,000 ms) in the past, so the status must read expired.
        acc.expiration = new Date(System.currentTimeMillis() - 86400_000);
        primary(main, R.string.menu_restore);
        waitFor(() -> row(main, 1).equals(local(acc.expiration)));
        account = openAccount(main);
        assertEquals(main.getString(R.string.paiduser), text(account, R.id.usergroupTextView));
        assertEquals("3 " + main.getString(R.string.moredevices), text(account, R.id.simultaneousTextView));
        assertEquals(main.getString(R.string.expired), text(account, R.id.statusTextView));
    }

    @Test
    public void loginChecksInputAndHandsNewAccountToAccountAndMain() {
        // The account is added before the main screen starts, so the stub knows it at first
        // contact.
        BackendServer.Account paid = backend().addAccount("alice", "secret1");
        MainActivity main = startMain(backend());
        AccountActivity account = openAccount(main);
        account.findViewById(R.id.alterUserBtn).performClick();
        LoginActivity login = launchStarted(account, LoginActivity.class);

        // Empty fields fail on the username first, then a four-character password fails. The zero
        // loginUser count shows that both checks ran without a request.
        submit(login, R.id.sign_in_button, R.string.error_invalid_username);
        type(login, R.id.username, "alice");
        type(login, R.id.password, "abcd");
        submit(login, R.id.sign_in_button, R.string.error_invalid_password);
        assertEquals(0L, count(backend(), "loginUser"));

        type(login, R.id.password, "secret1");
        ((CheckBox) login.findViewById(R.id.rememberme)).setChecked(true);
        submit(login, R.id.sign_in_button, 0);
        // Hands login's result to the account screen, which then shows the new username.
        returnResult(account, login);
        assertEquals("alice", text(account, R.id.usernameTextView));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.login_success)));

        account.finish();
        returnResult(main, account);
        // The main screen shows the paid account's expiry, and every NAS entry is enabled.
        assertEquals(local(paid.expiration), row(main, 1));
        ListView nas = main.findViewById(R.id.nasList);
        for (int i = 0; i < nas.getCount(); i++) assertTrue(((NAS) nas.getItemAtPosition(i)).getEnabled());

        // Reopened from the same account screen, login comes up with the remembered fields filled
        // in.
        account.findViewById(R.id.alterUserBtn).performClick();
        LoginActivity again = launchStarted(account, LoginActivity.class);
        assertEquals("alice", text(again, R.id.username));
        assertEquals("secret1", text(again, R.id.password));
    }

    @Test
    public void threeWrongLoginsDisableTheButton() {
        backend().addAccount("alice", "secret1");
        MainActivity main = startMain(backend());
        AccountActivity account = openAccount(main);
        account.findViewById(R.id.alterUserBtn).performClick();
        LoginActivity login = launchStarted(account, LoginActivity.class);
        type(login, R.id.username, "alice");
        type(login, R.id.password, "wrong-password");
        // Each of three wrong attempts shows the error toast while the button is still enabled;
        // after the third the button is off and the screen stays open.
        for (int i = 0; i < 3; i++) {
            assertTrue(login.findViewById(R.id.sign_in_button).isEnabled());
            submit(login, R.id.sign_in_button, R.string.incorrect_usernamepassword);
        }
        assertFalse(login.isFinishing());
        assertFalse(login.findViewById(R.id.sign_in_button).isEnabled());
    }

    @Test
    public void bindEmailChecksInOrderAndReturnsConfigWithEmail() {
        MainActivity main = startMain(backend());
        BackendServer.Account acc = backend().account(uuid(main));
        AccountActivity account = openAccount(main);
        account.findViewById(R.id.accountTextView).performClick();
        UpdateEmailActivity bind = launchStarted(account, UpdateEmailActivity.class);

        // The checks run in a fixed order: email form, password length ("abcd" refused, "abcde"
        // passes), match, then the backend's check of the account password.
        type(bind, R.id.update_email, "alice.example.com");
        submit(bind, R.id.updateEmail_button, R.string.not_valide_email);
        type(bind, R.id.update_email, "alice@example.com");
        type(bind, R.id.password1, "abcd");
        submit(bind, R.id.updateEmail_button, R.string.not_valide_pwd);
        type(bind, R.id.password1, "abcde");
        type(bind, R.id.password2, "abcdf");
        submit(bind, R.id.updateEmail_button, R.string.pwd_notmatch);
        type(bind, R.id.password2, "abcde"); // not the account's password: refused
        // The backend refusal shows bind_wrong and leaves the stub's email empty.
        submit(bind, R.id.updateEmail_button, R.string.bind_wrong);
        assertEquals("", acc.email);

        // With the account's own password the bind succeeds, the screen finishes and the stub
        // record holds the new email.
        type(bind, R.id.password1, acc.password);
        type(bind, R.id.password2, acc.password);
        submit(bind, R.id.updateEmail_button, 0);
        assertEquals("alice@example.com", acc.email);
        returnResult(account, bind);
        // Back on the account screen, the bound email replaces the bind prompt.
        assertEquals("alice@example.com", text(account, R.id.accountTextView));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.update_email_success)));
    }
}
