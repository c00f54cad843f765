package pay.util;

import android.text.TextUtils;

import java.util.Map;

/**
 * An Alipay pay result: resultStatus, result and memo, read from the SDK's result map or from its
 * result string such as "resultStatus={9000};memo={};result={...}".
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        // The result part may itself hold ';', so only a ';' before a known key splits.
        for (String part : rawResult.split(";(?=(resultStatus|result|memo)=)")) {
            int start = part.indexOf("={");
            int end = part.lastIndexOf("}");
            if (start < 0 || end < start) {
                continue;
            }
            String key = part.substring(0, start);
            String value = part.substring(start + 2, end);
            if (key.equals("resultStatus")) {
                resultStatus = value;
            } else if (key.equals("result")) {
                result = value;
            } else if (key.equals("memo")) {
                memo = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
