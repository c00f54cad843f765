/*
 * Registers LocalCertificateKeyStoreSpi under the KeyStore type "LocalCertificateStore", so
 * KeyStore.getInstance with that name finds it once WahooApplication has added this provider.
 */
package me.bratalor.wahoovpn.logic;

import java.security.Provider;

/**
 * Security provider of the "LocalCertificateStore" KeyStore type, registered by WahooApplication.
 */
public class LocalCertificateKeyStoreProvider extends Provider {

    private static final String NAME = "LocalCertificateKeyStoreProvider";

    @SuppressWarnings("deprecation")
    public LocalCertificateKeyStoreProvider() {
        // This Provider constructor takes the version as a double and is deprecated, hence the
        // suppressed warning.
        super(NAME, 1.0, "KeyStore of the CA certificates that the app installed itself");
        put("KeyStore.LocalCertificateStore", LocalCertificateKeyStoreSpi.class.getName());
    }
}
