/*
 * Plays a news video full screen after checking that the news is a video and choosing a player.
 * onCreate sets up either a WebView added in front of the layout or the layout's VideoView, then
 * marks the news read, records stats and may open an interstitial. onPause saves the VideoView
 * position in m_position, and onResume seeks back to it before starting. The static m_count, set
 * by resetCapping and consumed by isCapping, decides how many interstitials are skipped.
 */
package com.solvarex.appygeek;

import android.ext.os.ParcelableReference;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;
import android.widget.VideoView;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Advert;
import com.solvarex.appygeek.cms.Media;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.stats.Stats;

import java.util.ArrayList;

/**
 * Plays the video of a news full screen: a direct video stream in a VideoView, anything else (or
 * every video when the "webview" setting is on) in a WebView. A video interstitial may come
 * first, unless capped.
 */
public class VideoActivity extends BaseActivity {

	/**
	 * Count of upcoming video interstitials to skip, shared across instances.
	 */
	private static int m_count = 0;

	private News m_news;
	private VideoView m_video;
	private WebView m_webview;
	private int m_position;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args) {
		// args holds the tag, an Integer index and the news, in that order; any other order fails
		// with ClassCastException.
		Tag tag = (Tag)args[0];
		int index = (Integer)args[1];
		m_news = (News)args[2];

		setWindowFullscreen(true);
		setKeepScreenOn(true);
		setContentView(R.layout.video);

		// Returning here leaves m_video and m_webview null, so the lifecycle methods skip them,
		// and no read or stats are recorded.
		if (!m_news.isVideo()) {
			showErrorMessage(getString(android.R.string.VideoView_error_text_unknown), true);
			return;
		}

		Media media = m_news.medias.get(0);
		String url = media.link != null ? media.link : media.url;

		final View progress = findViewById(R.id.progress);
		progress.setVisibility(View.VISIBLE);

		// For example, a content type of video/mp4 plays in the VideoView, while text/html goes to
		// the web view.
		if (shouldUseWebView() || !media.contentType.startsWith("video")) {
			m_webview = new WebView(this);
			m_webview.setBackgroundColor(Color.BLACK);
			m_webview.getSettings().setJavaScriptEnabled(true);
			m_webview.getSettings().setDomStorageEnabled(true);
			m_webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
			m_webview.setWebChromeClient(new WebChromeClient());
			m_webview.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					progress.setVisibility(View.GONE);
				}
			});

			// The web view takes the place of the video view.
			findViewById(R.id.video).setVisibility(View.GONE);
			((ViewGroup)progress.getParent()).addView(m_webview, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			m_webview.loadUrl(url);
		}
		else {
			m_video = (VideoView)findViewById(R.id.video);
			m_video.setMediaController(new MediaController(this));
			m_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					progress.setVisibility(View.GONE);
				}
			});
			m_video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					Stats.onVideoCompleted(m_news, false);
					finish();
				}
			});
			m_video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer player, int what, int extra) {
					progress.setVisibility(View.GONE);
					showErrorMessage(getString(android.R.string.VideoView_error_text_unknown), true);
					// Returning true marks the error as handled, so the completion listener does
					// not run and no completion stat is sent.
					return true;
				}
			});
			m_video.setVideoURI(Uri.parse(url));
		}

		readNews(m_news, tag);
		Stats.onOpenVideo(m_news, tag, index, false);

		// The interstitial opens over this screen; the video starts once it is closed.
		if (savedInstanceState == null && !isPremium() && !isCapping()) {
			// Reached only on a fresh start for a non-premium user; because && stops early,
			// premium users and restored instances use up no skip.
			ArrayList<Advert> adverts = API.getAdverts(this, "VideoInterstitial", tag);
			if (adverts.size() > 0)
				startActivity(InterstitialActivity.class, new ParcelableReference(this, adverts));
		}
	}

	@Override
	protected void onResume(boolean restart) {
		super.onResume(restart);

		if (m_video != null) {
			// m_position is 0 on the first resume, so playback starts at the beginning; after a
			// pause it continues where onPause left it.
			m_video.seekTo(m_position);
			m_video.start();
		}
		if (m_webview != null)
			m_webview.onResume();
	}

	@Override
	protected void onPause() {
		if (m_video != null) {
			m_position = m_video.getCurrentPosition();
			m_video.pause();
		}
		if (m_webview != null)
			m_webview.onPause();

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (m_video != null)
			m_video.stopPlayback();
		if (m_webview != null)
			m_webview.destroy();

		super.onDestroy();
	}

	/**
	 * Each call uses up one skip.
	 */
	private static boolean isCapping() {
		// With video_capping 3, resetCapping sets 2: the next two calls return true and the third
		// returns false, leaving 0 until the next reset.
		if (m_count > 0) {
			m_count--;
			return true;
		}
		return false;
	}

	/**
	 * A capping of 0 or less gives a negative count, which isCapping treats like 0.
	 */
	public static void resetCapping() {
		// A capping of 1 gives 0, so no interstitial is skipped.
		m_count = API.getInt("video_capping") - 1;
	}
}
