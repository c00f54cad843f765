/*
 * Makes the app's own CA certificates look like a java.security.KeyStore. Each certificate is a
 * DER file in files/certificates, and its alias is "local:" plus the file name, which is the
 * SHA-256 hex of its encoding. Every lookup goes straight to storage: fileOf maps an alias to a
 * file, and an alias without the prefix counts as absent. Key entries are refused, and load keeps
 * nothing in memory.
 */
package me.bratalor.wahoovpn.logic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import me.bratalor.wahoovpn.WahooApplication;

/**
 * KeyStore of type "LocalCertificateStore": keeps certificates (no keys) as DER files in the app's
 * own storage. The alias of a certificate is picked by the store, from the certificate's hash.
 */
public class LocalCertificateKeyStoreSpi extends KeyStoreSpi {

    private static final String ALIAS_PREFIX = "local:";
    /**
     * Resolved when the store is built, so WahooApplication.onCreate must already have set the
     * context.
     */
    private final File mDir = new File(WahooApplication.getContext().getFilesDir(), "certificates");

    @Override
    public Key engineGetKey(String alias, char[] password) {
        // No private keys are ever held, so a key or chain lookup always finds nothing.
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        File file = fileOf(alias);
        // Covers both an alias without the "local:" prefix and one whose file doesn't exist. An
        // unreadable or malformed file is printed and treated as absent.
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (IOException | CertificateException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        File file = fileOf(alias);
        // The file's last-modified time is used, so storing the same certificate again moves its
        // creation date forward.
        return file != null && file.isFile() ? new Date(file.lastModified()) : null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        // Both key-entry setters refuse, keeping the store certificate-only.
        throw new KeyStoreException("only certificates are stored");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("only certificates are stored");
    }

    /**
     * Store the certificate; the given alias is ignored, the store picks it.
     */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        // The file name comes from the certificate's own bytes, so storing the same certificate
        // twice overwrites one file instead of adding a second entry.
        try {
            byte[] encoded = cert.getEncoded();
            mDir.mkdirs();
            // Errors in encoding or writing are rethrown as KeyStoreException, the type the
            // KeyStore API expects.
            try (OutputStream out = new FileOutputStream(new File(mDir, hash(encoded)))) {
                out.write(encoded);
            }
        } catch (CertificateException | IOException e) {
            throw new KeyStoreException(e);
        }
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        File file = fileOf(alias);
        // Deleting an alias that isn't there does nothing; an exception is thrown only if an
        // existing file can't be removed.
        if (file != null && file.isFile() && !file.delete()) {
            throw new KeyStoreException("can't delete " + alias);
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        List<String> aliases = new ArrayList<>();
        // list() returns null when the directory has not been created yet, which here gives an
        // empty enumeration rather than an error.
        String[] names = mDir.list();
        if (names != null) {
            for (String name : names) {
                aliases.add(ALIAS_PREFIX + name);
            }
        }
        return Collections.enumeration(aliases);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        File file = fileOf(alias);
        return file != null && file.isFile();
    }

    @Override
    public int engineSize() {
        // Counts every file in the directory, matching what engineAliases reports.
        String[] names = mDir.list();
        return names == null ? 0 : names.length;
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return engineContainsAlias(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        try {
            // Finds the alias by recomputing the hash rather than searching, and returns it only
            // if that file exists.
            String alias = ALIAS_PREFIX + hash(cert.getEncoded());
            return engineContainsAlias(alias) ? alias : null;
        } catch (CertificateException e) {
            return null;
        }
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        // Entries are written as soon as they are set, so there is nothing to write to a stream.
        throw new UnsupportedOperationException("the entries are stored as they are set");
    }

    /**
     * KeyStore still requires load (for example with null arguments) before use, even though this
     * method reads nothing.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) {
        /* the entries are read from storage when asked for */
    }

    private File fileOf(String alias) {
        // The prefix is stripped to get the file name, so "local:abc" maps to certificates/abc.
        if (alias == null || !alias.startsWith(ALIAS_PREFIX)) {
            return null;
        }
        return new File(mDir, alias.substring(ALIAS_PREFIX.length()));
    }

    private static String hash(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                // %02x on a Byte gives the unsigned value, so -1 becomes "ff"; the 32 digest bytes
                // always yield 64 lowercase hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
