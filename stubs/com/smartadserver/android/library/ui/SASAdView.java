// Stand-in for the Smart AdServer display SDK (not served by Maven Central): it loads nothing.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.smartadserver.android.library.model.SASAdElement;

/**
 * Answers every load with a failure, posted on the main looper; its state never changes.
 */
public abstract class SASAdView extends View {
    private AdResponseHandler m_handler;

    public SASAdView(Context context) {
        super(context);
    }

    public void setExpandPolicy(int policy) {
    }

    public void addStateChangeListener(OnStateChangeListener listener) {
    }

    public void removeStateChangeListener(OnStateChangeListener listener) {
    }

    public void setLocation(Location location) {
    }

    /**
     * Every argument except the handler is ignored, including the timeout, and no request is made,
     * whereas the real SDK fetches an ad from its server using them.
     */
    public void loadAd(int siteId, String pageId, int formatId, boolean master, String target, AdResponseHandler handler, int timeout) {
        m_handler = handler;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (m_handler != null) m_handler.adLoadingFailed(new Exception("No ad"));
            }
        });
    }

    public void onDestroy() {
        m_handler = null;
    }

    public interface AdResponseHandler {
        void adLoadingCompleted(SASAdElement element);
        void adLoadingFailed(Exception e);
    }

    public interface OnStateChangeListener {
        void onStateChanged(StateChangeEvent event);
    }

    public static class StateChangeEvent {
        private final int m_type;

        public StateChangeEvent(int type) {
            m_type = type;
        }

        public int getType() {
            return m_type;
        }
    }
}
