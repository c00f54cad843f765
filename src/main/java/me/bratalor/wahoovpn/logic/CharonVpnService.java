/*
 * Runs the IKEv2 connection as an Android VpnService. onStartCommand queues work on a single
 * background thread: a "vpnProfile" extra starts a connection, and DISCONNECT_ACTION stops one.
 * Each step reports its state to VpnStateService through a binding made in onCreate; state updates
 * wait until that binding first connects. Only the executor thread touches the running Charon
 * daemon, so starts and stops never overlap.
 */
package me.bratalor.wahoovpn.logic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;
import android.util.Log;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import charon.daemon.Charon;
import me.bratalor.wahoovpn.MainActivity;
import me.bratalor.wahoovpn.data.VpnProfile;
import me.bratalor.wahoovpn.logic.imc.collectors.Collector;
import me.bratalor.wahoovpn.logic.imc.collectors.ProductInformationCollector;
import me.bratalor.wahoovpn.logic.imc.collectors.StringVersionCollector;

/**
 * The VPN service: hands the profile that it is started with ("vpnProfile" extra) to the IKEv2
 * daemon and reports the state of the connection to VpnStateService; the DISCONNECT_ACTION takes
 * the connection down.
 */
public class CharonVpnService extends VpnService {

    private static final String TAG = CharonVpnService.class.getSimpleName();
    public static final String DISCONNECT_ACTION = "me.bratalor.wahoovpn.logic.CharonVpnService.DISCONNECT";

    /* connections are set up and taken down one after the other, off the main thread */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Released once, on the first connection to VpnStateService; setState blocks on it so that no
     * state change is reported before the binding exists.
     */
    private final CountDownLatch mServiceBound = new CountDownLatch(1);
    /**
     * Written on the main thread by the ServiceConnection callbacks and read on the executor
     * thread, so volatile makes the latest value visible there.
     */
    private volatile VpnStateService mService;
    private Charon mDaemon;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((VpnStateService.LocalBinder) service).getService();
            mServiceBound.countDown();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, VpnStateService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without a profile is ignored, and nothing is queued.
        if (intent != null) {
            if (DISCONNECT_ACTION.equals(intent.getAction())) {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        stopConnection();
                    }
                });
            } else {
                final VpnProfile profile = (VpnProfile) intent.getSerializableExtra("vpnProfile");
                if (profile != null) {
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            startConnection(profile);
                        }
                    });
                }
            }
        }
        // If the system kills the service, it is not restarted on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Queued start or stop tasks still run, but nothing new is accepted; the binding to the
        // state service is then released.
        mExecutor.shutdown();
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    private void startConnection(VpnProfile profile) {
        // Starting over an active connection first tears it down, so the states go DISCONNECTING,
        // DISABLED, then CONNECTING.
        if (mDaemon != null) {
            stopConnection();
        }
        setState(VpnStateService.State.CONNECTING);
        // The CA certificates are loaded anew for every connection, so certificates installed
        // since the last one are included.
        Collection<X509Certificate> caCerts =
                TrustedCertificateManager.getInstance().load().getAllCACertificates().values();
        List<Collector> collectors = new ArrayList<>();
        // The product-information and version collectors are passed to the daemon only when
        // MainActivity.USE_BYOD is set; otherwise the list stays empty.
        if (MainActivity.USE_BYOD) {
            collectors.add(new ProductInformationCollector());
            collectors.add(new StringVersionCollector());
        }
        Charon daemon = new Charon(profile, caCerts, collectors);
        // mDaemon is kept only for a connection that came up, so stopConnection's null check skips
        // terminate after a failed start.
        if (daemon.initiate()) {
            mDaemon = daemon;
            setState(VpnStateService.State.CONNECTED);
        } else {
            Log.d(TAG, "Connection to " + profile.getGateway() + " failed");
            setState(VpnStateService.State.DISABLED);
        }
    }

    private void stopConnection() {
        // DISABLED is reported even when no daemon was running, so a disconnect request always
        // ends in that state.
        setState(VpnStateService.State.DISCONNECTING);
        if (mDaemon != null) {
            mDaemon.terminate();
            mDaemon = null;
        }
        setState(VpnStateService.State.DISABLED);
    }

    private void setState(VpnStateService.State state) {
        try {
            // On interrupt, the update is dropped and the thread's interrupt flag is restored.
            // Once the latch is open, a later unbinding makes mService null, and updates are then
            // skipped.
            mServiceBound.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        VpnStateService service = mService;
        if (service != null) {
            service.setState(state);
        }
    }
}
