/*
 * Lets a WebView fetch some resources through HttpURLConnection. While PacketZoomClient reports a
 * valid session and the URL matches a whitelist, the request is replayed with the same method and
 * headers, and the response stream is handed back to the WebView. Otherwise null is returned, and
 * the WebView loads the resource itself.
 */
package com.packetzoom.speed;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class PZWebViewClient extends WebViewClient {

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d("WebView", "onPageStarted");
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

        try {
            if(PacketZoomClient.isSessionValid() &&
                    PacketZoomClient.matchesAnyWhiteList(request.getUrl().toString())){
                HttpURLConnection c = (HttpURLConnection) new URL(request.getUrl().toString()).openConnection();
                c.setRequestMethod(request.getMethod());
                for (Map.Entry<String, String> entry : request.getRequestHeaders().entrySet()) {
                    c.setRequestProperty(entry.getKey(), entry.getValue());
                }

                // Reading a header sends the request, so the method and headers must be set before
                // this line. For "text/html; charset=ISO-8859-1", the MIME type is "text/html" and
                // the charset is ISO-8859-1. UTF-8 is used when no charset is given.
                String contentType = c.getHeaderField("Content-Type");
                String charset = "UTF-8";
                String mime = null;
                if (contentType != null) {
                    String[] values = contentType.split(";");

                    mime = values[0];
                    for (String value : values) {
                        value = value.trim();

                        if (value.toLowerCase().startsWith("charset=")) {
                            charset = value.substring("charset=".length());
                        }
                    }
                }

                return new WebResourceResponse(mime, charset, c.getInputStream());
            }
            return null;

        } catch (MalformedURLException ex) {

        } catch (IOException e) {

        }
        // After an I/O or URL error, null is returned, so the WebView falls back to loading the
        // resource normally.
        return null;
    }
}
