/*
 * Robolectric shadow of WebView that stores the latest loadDataWithBaseURL page in the static html
 * field, kept across tests until overwritten, and then loads it as usual.
 */
package testsupport;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps the page Functions.onPrint hands to its WebView. */
@Implements(WebView.class)
public class PrintedPage extends ShadowWebView {
    public static String html;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        html = data;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
