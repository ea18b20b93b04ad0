/*
 * An IOException that carries the HTTP status, with a message such as "HTTP 404 Not Found", or
 * just "HTTP 404" when there is no reason phrase.
 */
package android.ext.net;

import java.io.IOException;

/**
 * A response with a status outside 2xx.
 */
public class HttpError extends IOException {

    private final int m_code;

    public HttpError(int code, String message) {
        super("HTTP " + code + (message != null ? " " + message : ""));
        m_code = code;
    }

    public int getErrorCode() {
        return m_code;
    }
}
