/*
 * A WebView activity that follows links in place, titles the window with the page title, and keeps
 * its history across recreation through the saved state. When a redirect prefix is given, the
 * WebView client checks every URL that is loaded or started against it. The first match hands the
 * URL back as the result and closes the activity.
 */
package com.solvarex.appygeek.widget;

import android.content.Intent;
import android.ext.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The in-app browser: shows the url of extra "browser.intent.extra.URL". With a
 * "browser.intent.extra.REDIRECT" url, reaching a page that starts with it finishes with
 * RESULT_OK and that page's url as the result data.
 */
public class InternalBrowser extends Activity
{
    private WebView m_webview;
    private String m_redirect;

    @Override
    protected void onCreate(Bundle state, Object... args)
    {
        m_redirect = getIntent().getStringExtra("browser.intent.extra.REDIRECT");

        m_webview = new WebView(this);
        m_webview.getSettings().setJavaScriptEnabled(true);
        m_webview.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true for a redirect keeps the WebView from loading it, since the
                // activity is closing with it.
                return isRedirect(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // Redirect pages are not passed on, because isRedirect has already finished the
                // activity.
                if (!isRedirect(url))
                    super.onPageStarted(view, url, favicon);
            }
        });
        m_webview.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onReceivedTitle(WebView view, String title)
            {
                setTitle(title);
            }
        });
        setContentView(m_webview);

        // After a recreation the saved history and page come back instead of reloading the first
        // url.
        if (state != null)
            m_webview.restoreState(state);
        else
            m_webview.loadUrl(getIntent().getStringExtra("browser.intent.extra.URL"));
    }

    private boolean isRedirect(String url)
    {
        if (m_redirect == null || url == null || !url.startsWith(m_redirect))
            return false;
        // Both callbacks can see the same url, so the result is set and finish called only once.
        if (!isFinishing())
        {
            setResult(RESULT_OK, new Intent().setData(Uri.parse(url)));
            finish();
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        m_webview.saveState(state);
    }

    @Override
    public void onBackPressed()
    {
        // Back walks the page history first and leaves only from the first page.
        if (m_webview.canGoBack())
            m_webview.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        m_webview.destroy();
        super.onDestroy();
    }
}
