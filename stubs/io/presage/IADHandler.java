// Stand-in for the Presage SDK (not served by Maven Central): it serves no ad.
package io.presage;

public interface IADHandler {
    void onAdFound();
    void onAdNotFound();
    void onAdError(int code);
    void onAdDisplayed();
    void onAdClosed();
}
