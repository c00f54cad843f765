/*
 * Keeps a map from alias to X.509 certificate for the whole process, read lazily from the
 * "LocalCertificateStore" KeyStore. Callers get the single instance from getInstance, call load(),
 * which returns the instance so calls can chain, and then read a copy of the map with
 * getAllCACertificates. reset() makes the next load() read the store again. The three instance
 * methods synchronize on the instance, so a load and a reset never interleave.
 */
package me.bratalor.wahoovpn.logic;

import android.util.Log;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the trusted CA certificates, loaded from the "LocalCertificateStore" KeyStore.
 */
public class TrustedCertificateManager {

    private static final String TAG = TrustedCertificateManager.class.getSimpleName();
    private static final TrustedCertificateManager INSTANCE = new TrustedCertificateManager();

    /**
     * reset and load swap in a new map rather than clearing this one in place.
     */
    private Map<String, X509Certificate> mCACerts = new HashMap<>();
    /**
     * Set after any load attempt, a failed one too, so only reset() brings about another read.
     */
    private boolean mLoaded;

    private TrustedCertificateManager() {
    }

    public static TrustedCertificateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Forget the loaded certificates, the next load() reads the KeyStore again.
     */
    public synchronized void reset() {
        mCACerts = new HashMap<>();
        mLoaded = false;
    }

    /**
     * Load the certificates, unless they are loaded already.
     */
    public synchronized TrustedCertificateManager load() {
        if (!mLoaded) {
            Map<String, X509Certificate> certs = new HashMap<>();
            try {
                KeyStore store = KeyStore.getInstance("LocalCertificateStore");
                // A null stream and password initialize the store without the caller supplying any
                // data.
                store.load(null, null);
                Enumeration<String> aliases = store.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    Certificate cert = store.getCertificate(alias);
                    // Entries that are not X.509 certificates, and aliases with no certificate
                    // (null fails instanceof), are left out.
                    if (cert instanceof X509Certificate) {
                        certs.put(alias, (X509Certificate) cert);
                    }
                }
            } catch (Exception e) {
                // An exception ends the loop, but certificates read before it are still installed
                // below and the failed read is not retried until reset().
                Log.d(TAG, "Loading certificates failed: " + e);
            }
            mCACerts = certs;
            mLoaded = true;
        }
        return this;
    }

    /**
     * The loaded CA certificates by alias.
     */
    public synchronized Map<String, X509Certificate> getAllCACertificates() {
        // The caller gets a copy, so changing it leaves the manager's map unchanged.
        return new HashMap<>(mCACerts);
    }
}
