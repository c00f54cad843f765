package me.bratalor.wahoovpn;

import static me.bratalor.wahoovpn.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import charon.daemon.Charon;
import me.bratalor.wahoovpn.data.VpnProfile;
import me.bratalor.wahoovpn.logic.CharonVpnService;
import me.bratalor.wahoovpn.logic.TrustedCertificateManager;
import stubs.backend.BackendServer;

/** VPN jobs from MainActivity's start: connect, disconnect, CA certificate, device measurements. */
@RunWith(RobolectricTestRunner.class)
public class VpnJobsTest {

    private Application app;
    private BackendServer backend;
    private MainActivity main;
    private Button button;
    private final List<String> texts = new ArrayList<>();
    private ServiceController<CharonVpnService> vpn;

    @Before
    public void setUp() {
        // a new process: nothing loaded, no daemon yet
        TrustedCertificateManager.getInstance().reset();
        // Cleared so that a test can only read a daemon its own connect created, not the previous
        // test's.
        Charon.last = null;
        app = RuntimeEnvironment.getApplication();
        backend = TestSupport.backend();
        main = TestSupport.startMain(backend);
        button = main.findViewById(R.id.connect_btn);
        // Records each text the button takes, in order, so tests can assert the whole sequence,
        // such as connecting and then disconnect.
        button.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        // the first start installs the backend's CA certificate
        waitFor(() -> !TrustedCertificateManager.getInstance().load().getAllCACertificates().isEmpty());
    }

    /** Plays the system: hands each start of CharonVpnService to the one running instance. */
    private void runVpnService() {
        Intent intent;
        // Drains every queued service start; starts of services other than CharonVpnService are
        // skipped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!CharonVpnService.class.getName().equals(intent.getComponent().getClassName())) continue;
            // Built only on the first start, so later starts, such as the one a disconnect sends,
            // reach the same instance as the system would deliver them to a running service.
            if (vpn == null) vpn = Robolectric.buildService(CharonVpnService.class, intent).create();
            vpn.withIntent(intent).startCommand(0, 1);
        }
    }

    private void click(int endText) {
        // Cleared first so the wait and the assertions see only the texts this click causes.
        texts.clear();
        button.performClick();
        runVpnService();
        // Texts shown before the end text stay in the list for the caller to check.
        waitFor(() -> texts.contains(main.getString(endText)));
    }

    /** Connect, allowing the VPN when the system asks. */
    private void connect(int endText) {
        texts.clear();
        button.performClick();
        // The activity started for a result stands for the system's VPN permission request;
        // answering RESULT_OK plays the user allowing it. If nothing was started for a result, ask
        // is null and the next line throws.
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
        runVpnService();
        waitFor(() -> texts.contains(main.getString(endText)));
    }

    private String uuid() {
        // The Android ID is the key under which the backend keeps this device's account.
        return Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static KeyStore store() throws Exception {
        // Opens the key store where the first start put the backend's CA certificate; tests read
        // it and change it directly.
        KeyStore store = KeyStore.getInstance("LocalCertificateStore");
        store.load(null, null);
        return store;
    }

    @Test
    public void connectChosenServer() {
        assertEquals(main.getString(R.string.btn_connect), button.getText().toString());
        ListView nasList = main.findViewById(R.id.nasList);
        nasList.performItemClick(null, 1, 1); // jp_tokyo, a trial server

        connect(R.string.btn_disconnect);

        assertEquals(List.of(main.getString(R.string.state_connecting), main.getString(R.string.btn_disconnect)), texts);
        assertTrue(Charon.last.isUp());
        VpnProfile profile = Charon.last.profile;
        BackendServer.Account account = backend.account(uuid());
        // The gateway address and remote id are the ones the backend gives for the chosen server.
        assertEquals("127.0.0.2", profile.getGateway());
        assertEquals("jp_tokyo.gateway.example", profile.getRemoteId());
        assertEquals(account.username, profile.getUsername());
        assertEquals(account.password, profile.getPassword());
    }

    @Test
    public void disconnect() {
        connect(R.string.btn_disconnect);

        click(R.string.btn_connect);

        assertEquals(List.of(main.getString(R.string.state_disconnecting), main.getString(R.string.btn_connect)), texts);
        assertFalse(Charon.last.isUp());
    }

    @Test
    public void caCertificateInstalledAtFirstStart() throws Exception {
        Certificate served;
        try (InputStream in = getClass().getResourceAsStream("/caCert.pem")) {
            served = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        KeyStore store = store();
        // The store holds exactly one entry: the certificate the backend serves.
        assertEquals(1, store.size());
        String alias = store.getCertificateAlias(served);
        assertEquals(served, store.getCertificate(alias));
        assertEquals(Collections.singleton(served), new java.util.HashSet<>(
                TrustedCertificateManager.getInstance().load().getAllCACertificates().values()));
    }

    @Test
    public void deviceMeasurementsReachTheDaemon() {
        connect(R.string.btn_disconnect);

        List<byte[]> got = Charon.last.measurements;
        // One measurement per collector, in order. In the first, 0x00 0x2B 0x79 is vendor 11129 in
        // three bytes, 0 0 is the two-byte product id, and the name follows with no length byte.
        assertEquals(2, got.size());
        // Product Information: vendor Google (PEN 11129), product id 0, name
        assertArrayEquals(bytes(new byte[]{0x00, 0x2b, 0x79, 0, 0}, "Android"), got.get(0));
        // String Version: lengths and the release, the build, no configuration version
        String release = Build.VERSION.RELEASE;
        // Each version string is preceded by one length byte, so a release "14" encodes as 0x02
        // '1' '4'; the trailing 0 is the empty configuration version.
        String display = Build.DISPLAY;
        assertArrayEquals(bytes(new byte[]{(byte) release.length()}, release,
                new byte[]{(byte) display.length()}, display, new byte[]{0}), got.get(1));
    }

    @Test
    public void connectFailsWithoutTrustedCaCertificate() throws Exception {
        KeyStore store = store();
        // Deleting the only entry and resetting the manager makes it reload an empty set, so the
        // daemon gets no CA certificate and Charon.initiate leaves the connection down.
        store.deleteEntry(store.aliases().nextElement());
        TrustedCertificateManager.getInstance().reset();

        connect(R.string.btn_connect);

        // The button shows connecting and then falls back to the connect text when the connection
        // fails.
        assertEquals(List.of(main.getString(R.string.state_connecting), main.getString(R.string.btn_connect)), texts);
        assertFalse(Charon.last.isUp());
    }

    /**
     * Joins the parts in order: Strings as UTF-8 bytes, any other part cast to byte[]. For
     * example, bytes(new byte[]{2}, "14") gives {2, '1', '4'}.
     */
    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            byte[] b = part instanceof String ? ((String) part).getBytes(StandardCharsets.UTF_8) : (byte[]) part;
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }
}
