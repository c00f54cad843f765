package me.bratalor.wahoovpn.logic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Bound service that holds the state of the VPN connection and tells its listeners, on the main
 * thread, of every change.
 */
public class VpnStateService extends Service {

    private final Set<VpnStateListener> mListeners = new HashSet<>();
    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private State mState = State.DISABLED;

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
    }

    public interface VpnStateListener {
        public void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerListener(VpnStateListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        mListeners.remove(listener);
    }

    public State getState() {
        return mState;
    }

    /**
     * Take the connection down: CharonVpnService does it when it gets the disconnect action.
     */
    public void disconnect() {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, CharonVpnService.class);
        intent.setAction(CharonVpnService.DISCONNECT_ACTION);
        context.startService(intent);
    }

    /**
     * Set the state from any thread; the listeners hear of it on the main thread.
     */
    void setState(final State state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mState = state;
                for (VpnStateListener listener : mListeners) {
                    listener.stateChanged();
                }
            }
        });
    }
}
