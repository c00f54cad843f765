package pay.sdk.core.util;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Loads a pay page in a WebView set up for it (pay pages need JavaScript and DOM storage).
 */
public class WebViewHelper {

    public static void loadUrl(WebView webView, String url) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.loadUrl(url);
    }
}
