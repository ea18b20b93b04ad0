// Stand-in for the Facebook Audience Network SDK (not served by Maven Central): it loads nothing.
package com.facebook.ads;

public class AdError {
    private final String m_message;

    public AdError(int code, String message) {
        m_message = message;
    }

    public String getErrorMessage() {
        return m_message;
    }
}
