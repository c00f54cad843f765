package pay.util;

import java.security.MessageDigest;

/**
 * The two sign forms of the pay requests: md5 gives the lower-case hex MD5 of the UTF-8 text, sign
 * the same digest in upper case.
 */
public class SignUtil {

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String sign(String text) {
        return md5(text).toUpperCase();
    }
}
