package pay.util;

public class StringUtil {

    /**
     * @return True if txt is null or has no characters
     */
    public static boolean isEmpty(String txt) {
        return txt == null || txt.length() == 0;
    }
}
