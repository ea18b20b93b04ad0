// Stand-in for the Teads inRead SDK (not served by Maven Central): it loads no video.
package tv.teads.sdk.publisher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

/**
 * Answers every load with a failure, posted on the main looper; it is never loading nor loaded.
 */
public class TeadsVideo {
    private final TeadsVideoEventListener m_listener;

    private TeadsVideo(TeadsVideoEventListener listener) {
        m_listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (m_listener != null) m_listener.teadsVideoDidFailLoading(new TeadsError());
            }
        });
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isLoaded() {
        return false;
    }

    public void reset() {
    }

    public void webviewNotifyLoad() {
    }

    public static class TeadsVideoBuilder {
        private TeadsVideoEventListener m_listener;

        public TeadsVideoBuilder(Activity activity, String pid) {
        }

        /**
         * The builder keeps only the listener and drops the view group, container type,
         * configuration, web view client and insertion parent, which the real SDK uses to place
         * its video.
         */
        public TeadsVideoBuilder viewGroup(ViewGroup group) {
            return this;
        }

        public TeadsVideoBuilder containerType(TeadsContainerType type) {
            return this;
        }

        public TeadsVideoBuilder configuration(TeadsConfiguration configuration) {
            return this;
        }

        public TeadsVideoBuilder webViewClient(WebViewClient client) {
            return this;
        }

        public TeadsVideoBuilder eventListener(TeadsVideoEventListener listener) {
            m_listener = listener;
            return this;
        }

        public TeadsVideoBuilder insertionParent(ViewGroup parent) {
            return this;
        }

        public TeadsVideo build() {
            return new TeadsVideo(m_listener);
        }
    }
}
