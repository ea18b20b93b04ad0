/*
 * Shows an Outbrain recommendation widget in a JavaScript-enabled WebView, built from a widget id
 * in param1 and a page URL in param2. Link clicks go to the external browser instead of loading
 * inside the ad. The static m_url is shared by every instance and stops the same page URL from
 * being loaded twice in a row.
 */
package com.solvarex.appygeek.advert;

import android.content.Context;
import android.ext.net.HttpUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.market.Market;
import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.R;

public class OutbrainAffiliationView extends AffiliationView {
	private static String m_url = null;

	private WebView m_adview;

	public OutbrainAffiliationView(Context context) {
		super(context, 53, "Outbrain");

		// Create the advert view
		m_adview = new WebView(context);

		WebSettings settings = m_adview.getSettings();
		settings.setJavaScriptEnabled(true);

		// Override the WebViewClient class to open link in browser
		m_adview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				BaseActivity.openBrowser(getContext(), url, null);
				// Returning true stops the WebView from navigating itself once the browser has
				// been opened.
				return true;
			}
		});
	}

	public static void getDefaultParams(String[] params, int type) {
		params[0] = (!AdvertView.isTablet() ? "MB_2" : "MB_4");
		params[1] = null;
	}

	@Override
	protected View getView() {
		return m_adview;
	}

	private String getAppName() {
		Context context = getContext();
		return context.getString(R.string.app_name).replace(" ",  "");
	}

	private String getAdvertisingId() {
		String advertisingId = Market.getAdvertisingId(getContext());
		return (advertisingId!=null ? advertisingId : "");
	}

	@Override
	protected void load(String param1, String param2) {
		// A null page URL, or the same one as the last successful load, reports failure without
		// touching the WebView.
		if (param2!=null && !param2.equals(m_url)) {
			// Get the widget ID and the page URL
			String widgetId = param1;
			String url = param2;

			// Find the first '/' after the URL (http[s]://...), else the host ends at the query
			// or at the end
			int p = url.indexOf('/', "https://".length());
			// Searching from index 8 skips the scheme's slashes. With no path the host ends at '?'
			// or at the end, and srcUrl becomes that prefix, '/', and the regionid query value, or
			// 0 when it is absent.
			if (p == -1) p = url.indexOf('?') != -1 ? url.indexOf('?') : url.length();

			int regionId = HttpUtils.getQueryParameter(url, "regionid", 0);

			String srcUrl = url.substring(0, p) + "/" + regionId;

			String html = String.format("" +
				"<body style=\"margin: 0; padding: 0;\">" +
				  // Outbrain Data Attributes
				  "<div class=\"OUTBRAIN\" data-src=\"%s\" data-widget-id=\"%s\" data-ob-template=\"%s\" data-ob-user-id=\"%s\" data-ob-srcUrl=\"%s\"></div>" +

				  // Outbrain Script
				  "<script type=\"text/javascript\" async=\"async\" src=\"http://widgets.outbrain.com/outbrain.js\"></script>" +
				"</body>",
				param2, widgetId, getAppName(), getAdvertisingId(), srcUrl);

			m_adview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

			// Success is reported as soon as the HTML is handed over, before the widget has
			// rendered.
			notifySuccess();

			m_url = param2;
		} else {
			notifyFailure();
		}
	}
}
