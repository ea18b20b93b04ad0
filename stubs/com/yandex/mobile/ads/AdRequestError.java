// Stand-in for Yandex Mobile Ads (not served by Maven Central): it loads nothing.
package com.yandex.mobile.ads;

public class AdRequestError {
    private final String m_description;

    public AdRequestError(String description) {
        m_description = description;
    }

    public String getDescription() {
        return m_description;
    }
}
