/*
 * Wires a Teads inRead video into the web views that WebTextView creates, and limits how many
 * videos may start. The static block installs a factory so those web views are TeadsWebView
 * instances. attach builds one TeadsVideo per web view, keeps it in the view's tag and loads it;
 * detach resets it unless the video is fullscreen or its internal browser is open.
 * TeadsEventListener keeps those two flags and lowers the shared start counter on each video
 * start. That counter starts at zero, so isCapping reports skip until resetCapping has run.
 */
package com.solvarex.appygeek.advert;

import android.app.Activity;
import android.content.Context;
import android.ext.net.NetworkUtils;
import android.ext.text.StringUtils;
import android.ext.widget.WebTextView;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvarex.appygeek.R;
import com.solvarex.appygeek.cms.API;

import tv.teads.sdk.publisher.TeadsConfiguration;
import tv.teads.sdk.publisher.TeadsContainerType;
import tv.teads.sdk.publisher.TeadsError;
import tv.teads.sdk.publisher.TeadsObservableWebView;
import tv.teads.sdk.publisher.TeadsVideo;
import tv.teads.sdk.publisher.TeadsVideoEventListener;

public final class TeadsVideoAdvertView
{
	/**
	 * Registers the factory when the class is first initialized; the instanceof checks in attach
	 * and detach succeed only for web views that this factory produced.
	 */
	static
	{
		WebTextView.setWebViewFactory(new TeadsWebViewFactory());
	}

	private TeadsVideoAdvertView()
	{
	}

	/**
	 * Video starts left, shared by all web views. With teads_capping at 2, two starts bring it to
	 * 0 and isCapping then reports skip; any later start pushes it below zero, which the <= 0 test
	 * still treats as used up.
	 */
	private static int m_count = 0;

	/**
	 * True means skip: no starts left, or not on Wi-Fi.
	 */
	public static boolean isCapping()
	{
		if((m_count <= 0) || !NetworkUtils.isWifi())
		{
			Log.d("teads#TeadsVideoAdvertView", "skip()");
			return true;
		}
		else
		{
			return false;
		}
	}

	private static void updateCapping()
	{
		m_count--;
	}

	/**
	 * Reloads the allowance from the CMS value and drops whatever count was left.
	 */
	public static void resetCapping()
	{
		m_count = API.getInt("teads_capping");
	}

	/**
	 * Does nothing unless the first child is a TeadsWebView. Because the video is cached in the
	 * web view's tag, the first call builds and loads it, and later calls reload it only when it
	 * is neither loading nor loaded, as after detach has reset it. The WebTextView's context must
	 * be an Activity for the builder cast.
	 */
	public static void attach(WebTextView webview, String id)
	{
		if(webview.getChildAt(0) instanceof TeadsWebView)
		{
			TeadsWebView teadswebview = (TeadsWebView)webview.findViewById(R.id.teads_webview);
			TeadsVideo video = (TeadsVideo)teadswebview.getTag(R.id.teads_video);

			if(video == null)
			{
				TeadsConfiguration config = new TeadsConfiguration();
				// Matches the class that loadDataWithBaseURL adds to the first paragraph, so the
				// SDK finds the slot marked in the loaded HTML.
				config.webViewSelector = teadswebview.getSelector();
				config.disableChromeCustomTab = true;

				Log.d("teads#TeadsVideoAdvertView", "build()");
				video = new TeadsVideo.TeadsVideoBuilder((Activity)webview.getContext(), id)
					.viewGroup(teadswebview)
					.containerType(TeadsContainerType.inRead)
					.configuration(config)
					.webViewClient(teadswebview.getWebViewClient())
					.eventListener(teadswebview.getEventListener())
					.insertionParent(webview)
					.build();

				// Stored before load, so a repeated attach finds this video and does not build a
				// second one.
				teadswebview.setTag(R.id.teads_video, video);

				Log.d("teads#TeadsVideoAdvertView", "load()");
				video.load();
			}
			else
			{
				if(!video.isLoading() && !video.isLoaded())
				{
					Log.d("teads#TeadsVideoAdvertView", "load()");
					video.load();
				}
			}
		}
	}
	
	/**
	 * Leaves the video alone while TeadsEventListener reports it fullscreen or showing its
	 * internal browser, so leaving the view does not reset a video in either state.
	 */
	public static void detach(WebTextView webview)
	{
		if(webview.getChildAt(0) instanceof TeadsWebView)
		{
			TeadsWebView teadswebview = (TeadsWebView)webview.findViewById(R.id.teads_webview);
			TeadsVideo video = (TeadsVideo)teadswebview.getTag(R.id.teads_video);

			if(video != null)
			{
				if(!teadswebview.isFullScreen() && !teadswebview.isBrowserOpened())
				{
					Log.d("teads#TeadsVideoAdvertView", "reset()");
					video.reset();
				}
			}
		}
	}

	private static class TeadsWebViewFactory extends WebTextView.WebViewFactory
	{
		@Override
		public WebView createWebView(Context context)
		{
			WebView webview = new TeadsWebView(context);
			webview.setId(R.id.teads_webview);
			return webview;
		}

		@Override
		public void destroyWebView(WebView webview)
		{
			TeadsVideo video = (TeadsVideo)webview.getTag(R.id.teads_video);

			if(video != null)
			{
				Log.d("teads#TeadsVideoAdvertView", "reset()");
				video.reset();
			}

			webview.destroy();
		}
	}

	private static class TeadsWebView extends TeadsObservableWebView
	{
		/**
		 * Kept because getWebViewClient is overridden to return it; attach passes it to the video
		 * builder.
		 */
		private WebViewClient m_client;
		private TeadsVideoEventListener m_listener;

		private boolean m_fullscreen;
		private boolean m_browser;

		public TeadsWebView(Context context)
		{
			super(context);
			m_listener = new TeadsEventListener(this);
		}

		@Override
		public void setWebViewClient(WebViewClient client)
		{
			m_client = client;
			super.setWebViewClient(client);
		}

		@Override
		public WebViewClient getWebViewClient()
		{
			return m_client;
		}

		@Override
		public void loadDataWithBaseURL(String base, String data, String mime, String encoding, String url)
		{
			// New content replaces the page, so the existing video is reset and told about the
			// load before the HTML reaches the WebView.
			TeadsVideo video = (TeadsVideo)getTag(R.id.teads_video);

			if(video != null)
			{
				Log.d("teads#TeadsVideoAdvertView", "reset()");
				video.reset();

				Log.d("teads#TeadsVideoAdvertView", "webviewNotifyLoad()");
				video.webviewNotifyLoad();
			}

			// Mark the first paragraph as the video slot
			data = StringUtils.replace(data, 1, "<p>", "<p class=\"teads_video\">");

			// If the HTML has no <p>, nothing is marked and this warning is logged; the selector
			// then has no element to match.
			if(!data.contains("teads_video"))
			{
				Log.w("teads#TeadsVideoAdvertView", "No slot inserted");
			}

			Log.d("teads#TeadsVideoAdvertView", "loadDataWithBaseURL()");
			// The caller's base URL is ignored and a fixed one is used, so relative links in the
			// data resolve against that fixed URL.
			super.loadDataWithBaseURL("http://foo.bar/", data, mime, encoding, url);
		}

		public String getSelector()
		{
			return ".teads_video";
		}

		public void setFullScreen(boolean fullscreen)
		{
			m_fullscreen = fullscreen;
		}

		public boolean isFullScreen()
		{
			return m_fullscreen;
		}

		public void setBrowserOpened(boolean browser)
		{
			m_browser = browser;
		}

		public boolean isBrowserOpened()
		{
			return m_browser;
		}

		public TeadsVideoEventListener getEventListener()
		{
			return m_listener;
		}
	}

	/**
	 * Turns SDK callbacks into the start count and the two flags that detach reads.
	 */
	private static class TeadsEventListener extends SimpleTeadsVideoEventListener
	{
		private TeadsWebView m_webview;

		public TeadsEventListener(TeadsWebView webview)
		{
			m_webview = webview;
		}

		@Override
		public void teadsVideoDidStart()
		{
			TeadsVideoAdvertView.updateCapping();
		}

		@Override
		public void teadsVideoWillTakerOverFullScreen()
		{
			m_webview.setFullScreen(true);
		}

		@Override
		public void teadsVideoDidDismissFullscreen()
		{
			m_webview.setFullScreen(false);
		}

		@Override
		public void teadsVideoDidOpenInternalBrowser()
		{
			m_webview.setBrowserOpened(true);
		}

		@Override
		public void teadsVideoDidClickBrowserClose()
		{
			m_webview.setBrowserOpened(false);
		}
	}

	/**
	 * Gives every callback an empty body, so subclasses override only the ones they need.
	 */
	private static class SimpleTeadsVideoEventListener implements TeadsVideoEventListener
	{
		@Override
		public void teadsVideoWillLoad()
		{
		}

		@Override
		public void teadsVideoDidLoad()
		{
		}

		@Override
		public void teadsVideoDidFailLoading(TeadsError error)
		{
		}

		@Override
		public void teadsVideoDidStart()
		{
		}

		@Override
		public void teadsVideoWillStop()
		{
		}

		@Override
		public void teadsVideoDidStop()
		{
		}

		@Override
		public void teadsVideoDidResume()
		{
		}

		@Override
		public void teadsVideoDidPause()
		{
		}

		@Override
		public void teadsVideoDidMute()
		{
		}

		@Override
		public void teadsVideoDidUnmute()
		{
		}

		@Override
		public void teadsVideoDidOpenInternalBrowser()
		{
		}

		@Override
		public void teadsVideoDidClickBrowserClose()
		{
		}

		@Override
		public void teadsVideoWillTakerOverFullScreen()
		{
		}

		@Override
		public void teadsVideoDidTakeOverFullScreen()
		{
		}

		@Override
		public void teadsVideoWillDismissFullscreen()
		{
		}

		@Override
		public void teadsVideoDidDismissFullscreen()
		{
		}

		@Override
		public void teadsVideoSkipButtonTapped()
		{
		}

		@Override
		public void teadsVideoWillExpand()
		{
		}

		@Override
		public void teadsVideoDidExpand()
		{
		}

		@Override
		public void teadsVideoWillCollapse()
		{
		}

		@Override
		public void teadsVideoDidCollapse()
		{
		}

		@Override
		public void teadsVideoNoSlotAvailable()
		{
		}
	}
}
