package android.ext.webkit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Loads links in the WebView when shouldOpenUrlLocally says so (by default, when built with
 * openLocally true) and hands every other link to the app that views it.
 */
public class DefaultWebViewClient extends WebViewClient {

    private final boolean m_openLocally;

    public DefaultWebViewClient(boolean openLocally) {
        m_openLocally = openLocally;
    }

    public boolean shouldOpenUrlLocally(String url) {
        return m_openLocally;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        final Uri uri = Uri.parse(url);
        final boolean web = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
        if (web && shouldOpenUrlLocally(url)) {
            return false;
        }
        final Context context = view.getContext();
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // nothing handles it: the link does nothing
        }
        return true;
    }
}
