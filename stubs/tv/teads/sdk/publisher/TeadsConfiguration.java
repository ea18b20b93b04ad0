// Stand-in for the Teads inRead SDK (not served by Maven Central): it loads no video.
package tv.teads.sdk.publisher;

public class TeadsConfiguration {
    public String webViewSelector;
    public boolean disableChromeCustomTab;
}
