package android.ext.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * An open, successful response of HttpClient. The caller reads the body and disconnects.
 */
public class HttpConnection {

    private final HttpURLConnection m_cnx;

    HttpConnection(HttpURLConnection cnx) {
        m_cnx = cnx;
    }

    public InputStream getInputStream() throws IOException {
        return m_cnx.getInputStream();
    }

    public String getContentType() {
        return m_cnx.getContentType();
    }

    public void disconnect() {
        m_cnx.disconnect();
    }
}
