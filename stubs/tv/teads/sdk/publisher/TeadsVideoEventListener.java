// Stand-in for the Teads inRead SDK (not served by Maven Central): it loads no video.
package tv.teads.sdk.publisher;

/**
 * Callbacks for inRead video load, playback, sound, browser, fullscreen, expand and collapse
 * events.
 */
public interface TeadsVideoEventListener {
    void teadsVideoWillLoad();
    void teadsVideoDidLoad();
    void teadsVideoDidFailLoading(TeadsError error);
    void teadsVideoDidStart();
    void teadsVideoWillStop();
    void teadsVideoDidStop();
    void teadsVideoDidResume();
    void teadsVideoDidPause();
    void teadsVideoDidMute();
    void teadsVideoDidUnmute();
    void teadsVideoDidOpenInternalBrowser();
    void teadsVideoDidClickBrowserClose();
    void teadsVideoWillTakerOverFullScreen();
    void teadsVideoDidTakeOverFullScreen();
    void teadsVideoWillDismissFullscreen();
    void teadsVideoDidDismissFullscreen();
    void teadsVideoSkipButtonTapped();
    void teadsVideoWillExpand();
    void teadsVideoDidExpand();
    void teadsVideoWillCollapse();
    void teadsVideoDidCollapse();
    void teadsVideoNoSlotAvailable();
}
