// Stand-in for the Teads inRead SDK (not served by Maven Central): it loads no video.
package tv.teads.sdk.publisher;

import android.content.Context;
import android.webkit.WebView;

public class TeadsObservableWebView extends WebView {
    public TeadsObservableWebView(Context context) {
        super(context);
    }
}
