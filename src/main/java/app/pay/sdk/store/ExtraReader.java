package app.pay.sdk.store;

/**
 * Reads the pay details that the gateway sends in an answer's ExtraData.
 */
public class ExtraReader {

    /**
     * @return extraData, or fallback when the answer carried none
     */
    public static String read(String extraData, String fallback) {
        if (extraData == null || extraData.trim().length() == 0) {
            return fallback;
        }
        return extraData;
    }
}
