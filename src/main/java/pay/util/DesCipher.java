/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, producing URL-encoded
 * text. encrypt(String) takes UTF-8 bytes, enciphers them, then Base64-encodes and URL-encodes the
 * result; decrypt(String) undoes those steps in reverse order. Each instance holds only a key and
 * the fixed IV, and a new Cipher is obtained on every call, so calls share no cipher state.
 * Failures surface as RuntimeException.
 */
package pay.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES/CBC cipher with Base64 and URL encoding of the cipher text.
 */
public class DesCipher  {

    private static final String DEFAULT_KEY = CharShifter.decode(new char[]{
    });

    private static final byte[] iv = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final String[] keys = {DEFAULT_KEY};
    private IvParameterSpec ivSpec;
    private Key key;

    public DesCipher() {
        this(DEFAULT_KEY);
    }

    public DesCipher(String key) {
        ivSpec = new IvParameterSpec(iv);
        setKey(key);
    }

    private byte[] encrypt(byte plainBytes[]) {
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            // Mode 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, key, ivSpec);
            return cipher.doFinal(plainBytes);
        } catch (Exception e) {
            throw new RuntimeException("Error initializing SqlMap class. Cause: " + e);
        }
    }

    private byte[] decrypt(byte encryptedBytes[]) {
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, key, ivSpec);
            return cipher.doFinal(encryptedBytes);
        } catch (Exception e) {
            throw new RuntimeException("Error initializing SqlMap class. Cause: " + e);
        }
    }

    public String encrypt(String str) {
        try {
            String base64 = Base64.encodeToString(encrypt(str.getBytes("UTF8")), Base64.DEFAULT);
            try {
                base64 = base64.replace("\r\n", "");
                // URL encoding turns the Base64 characters '+', '/' and '=' into %2B, %2F and %3D.
                // decrypt's URLDecoder restores them before Base64 decoding.
                base64 = URLEncoder.encode(base64, "UTF-8");
            } catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
            return base64;
        } catch (Exception e) {
            throw new RuntimeException("Error initializing SqlMap class. Cause: " + e);
        }
    }

    public String decrypt(String str) {
        try {
            // A wrong key, corrupt text or bad padding throws inside decrypt(byte[]) and comes out
            // as RuntimeException.
            byte[] result = decrypt(Base64.decode(URLDecoder.decode(str, "UTF-8"), Base64.DEFAULT));
            return new String(result, "UTF8");
        } catch (Exception e) {
            throw new RuntimeException("Error initializing SqlMap class. Cause: " + e);
        }
    }

    public void setKey(String keyText) {
        // Key bytes use the platform default charset, while message text uses UTF-8.
        key = new SecretKeySpec(keyText.getBytes(), "DES");
    }
}
