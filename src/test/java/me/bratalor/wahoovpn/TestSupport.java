package me.bratalor.wahoovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.backend.BackendServer;

/** Shared steps of the app's tests: backend stand-in, start from the launcher, waiting, results. */
public final class TestSupport {

    private static BackendServer backend;
    private static Application backendOwner;
    private static final Map<Activity, Intent> startIntents = new WeakHashMap<>();

    private TestSupport() {
    }

    /** The backend stand-in of the running test (a new one for each test). */
    public static synchronized BackendServer backend() {
        Application app = RuntimeEnvironment.getApplication();
        if (backend == null || backendOwner != app) {
            if (backend != null) backend.stop();
            backend = BackendServer.start();
            backendOwner = app;
        }
        return backend;
    }

    /**
     * Points the app at {@code b}, launches MainActivity from the launcher intent and waits until
     * its first requests (server list, version check) are answered.
     */
    public static MainActivity startMain(BackendServer b) {
        final MainActivity main = launchMain(b);
        final android.content.SharedPreferences wahoo = main.getSharedPreferences("wahoo", Context.MODE_PRIVATE);
        waitFor(() -> wahoo.contains("rmbpay")
                && ((ListView) main.findViewById(R.id.nasList)).getAdapter().getCount() > 0);
        return main;
    }

    /** Points the app at {@code b} and launches MainActivity from the launcher intent, not waiting. */
    public static MainActivity launchMain(BackendServer b) {
        // the system binds the app's own services (VpnStateService) for real
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("wahoo", Context.MODE_PRIVATE).edit()
                .putString("api_base", b.baseUrl()).remove("rmbpay").commit();
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null)
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Runs the main looper and waits in short steps until {@code cond} holds (at most ~10 s). */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met within 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Builds and shows the activity that {@code from} started last; it must be a {@code cls}. */
    public static <T extends Activity> T launchStarted(Activity from, Class<T> cls) {
        ShadowActivity shadow = shadowOf(from);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        Intent intent = started != null ? started.intent : shadow.getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T child = Robolectric.buildActivity(cls, intent).setup().get();
        startIntents.put(child, intent);
        return child;
    }

    /** Delivers the result that {@code child} set to {@code from}'s onActivityResult. */
    public static void returnResult(Activity from, Activity child) {
        ShadowActivity c = shadowOf(child);
        Intent request = startIntents.get(child);
        assertNotNull("child was not started through launchStarted", request);
        shadowOf(from).receiveResult(request, c.getResultCode(), c.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
