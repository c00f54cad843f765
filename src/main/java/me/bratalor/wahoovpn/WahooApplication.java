package me.bratalor.wahoovpn;

import android.app.Application;
import android.content.Context;

import java.security.Security;

import me.bratalor.wahoovpn.logic.LocalCertificateKeyStoreProvider;

/**
 * The app: registers the provider of the "LocalCertificateStore" KeyStore at start and
 * gives that KeyStore the app's context.
 */
public class WahooApplication extends Application {

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        Security.addProvider(new LocalCertificateKeyStoreProvider());
    }

    public static Context getContext() {
        return mContext;
    }
}
