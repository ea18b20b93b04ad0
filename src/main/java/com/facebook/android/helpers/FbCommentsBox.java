/*
 * The settings must be set before the dialog is first shown, because onCreate reads them once to
 * build the page url; later changes do not reach a page already loaded.
 */
package com.facebook.android.helpers;

import android.app.Dialog;
import android.content.Context;
import android.ext.webkit.DefaultWebViewClient;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

/**
 * The comments page of a news in a WebView. The page at the given url shows the comments plugin;
 * the settings are passed to it as query parameters.
 */
public class FbCommentsBox extends Dialog
{
	private final String m_pageUrl;
	private String m_appId;
	private String m_url;
	private int m_width;
	private int m_numPosts;
	private boolean m_mobile;

	public FbCommentsBox(Context context, String pageUrl)
	{
		super(context);
		m_pageUrl = pageUrl;
	}

	public void setApplicationId(String appId)	{ m_appId = appId; }
	public void setUrl(String url)				{ m_url = url; }
	public void setWidth(int width)				{ m_width = width; }
	public void setNumPosts(int numPosts)		{ m_numPosts = numPosts; }
	public void setMobile(boolean mobile)		{ m_mobile = mobile; }

	@Override
	protected void onCreate(Bundle state)
	{
		super.onCreate(state);
		// Must come before setContentView, or the window throws when the feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new DefaultWebViewClient(true));
		setContentView(webView);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Joins with '&' when the page url already has a query, so "page?x=1" becomes
		// "page?x=1&app_id=...".
		String url = m_pageUrl + (m_pageUrl.contains("?") ? "&" : "?");
		url += "app_id=" + Uri.encode(m_appId);
		url += "&href=" + Uri.encode(m_url);
		// Text values are encoded; the numbers and the boolean are appended as Java prints them,
		// e.g. mobile=true.
		url += "&width=" + m_width;
		url += "&numposts=" + m_numPosts;
		url += "&mobile=" + m_mobile;
		webView.loadUrl(url);
	}
}
