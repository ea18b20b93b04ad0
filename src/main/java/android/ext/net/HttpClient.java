/*
 * Sends GET or form POST requests through HttpURLConnection behind a process-wide on/off switch.
 * setEnabled(context, true) installs the HttpCache and sets the flag that doPost checks before it
 * opens any connection. doPost applies timeouts and headers, writes the encoded form body if there
 * is one, and returns the connection wrapped as an HttpConnection only for a 2xx status. On any
 * IOException, including the HttpError it throws itself, the connection is disconnected before the
 * exception is rethrown, so callers only ever hold successful connections.
 */
package android.ext.net;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * HTTP over HttpURLConnection. Requests are refused until setEnabled(context, true), which also
 * installs the response cache.
 */
public class HttpClient {

    /**
     * In milliseconds: 30 seconds each for connecting and for reading.
     */
    private static final int TIMEOUT = 30000;

    /**
     * volatile, so a change made on one thread is seen by requests running on worker threads.
     */
    private static volatile boolean s_enabled = false;

    public static void setEnabled(Context context, boolean enabled) {
        if (enabled) {
            // The cache is installed before the flag is set, so a request that sees the flag
            // enabled finds the cache in place.
            HttpCache.install(context);
        }
        s_enabled = enabled;
    }

    /**
     * POSTs the form url-encoded, or GETs the url when form is null. A status outside 2xx throws
     * an HttpError.
     */
    public static HttpConnection doPost(Context context, Properties headers, String url, Properties form) throws IOException {
        if (!s_enabled) {
            throw new IOException("Network access is disabled");
        }
        HttpURLConnection cnx = (HttpURLConnection) new URL(url).openConnection();
        try {
            cnx.setConnectTimeout(TIMEOUT);
            cnx.setReadTimeout(TIMEOUT);
            if (headers != null) {
                for (String name : headers.stringPropertyNames()) {
                    cnx.setRequestProperty(name, headers.getProperty(name));
                }
            }
            if (form != null) {
                // The body is encoded first so its exact byte length is known for fixed-length
                // streaming, which sends a Content-Length instead of buffering the body.
                byte[] body = HttpUtils.getForm(form).getBytes("UTF-8");
                cnx.setRequestMethod("POST");
                cnx.setDoOutput(true);
                cnx.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                cnx.setFixedLengthStreamingMode(body.length);
                OutputStream out = cnx.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            // getResponseCode sends the request, a GET when no form was written, and reads the
            // status line.
            int code = cnx.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new HttpError(code, cnx.getResponseMessage());
            }
            return new HttpConnection(cnx);
        } catch (IOException e) {
            cnx.disconnect();
            throw e;
        }
    }
}
