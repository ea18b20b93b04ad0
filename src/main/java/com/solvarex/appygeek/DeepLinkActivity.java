/*
 * Handles incoming app links. Without intent data it finishes at once; otherwise, once
 * Disclaimer.show runs its callback, it parses the link's query parameters into a Tag and an
 * optional article id. A background task loads the article from Cache, falling back to API, and
 * builds the target with makeIntent, then startActivity decides whether to launch it directly or
 * through the transparent splash screen. The no-history flag is used as a marker passed between
 * those two methods. Static helpers build links in the app scheme and recognise web article URLs
 * so that a source parameter can be added to them.
 */
package com.solvarex.appygeek;

import android.content.Context;
import android.content.Intent;
import android.ext.app.Activity;
import android.ext.content.IntentUtils;
import android.ext.net.HttpUtils;
import android.ext.os.AsyncTask;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Cache;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.stats.Stats;
import com.solvarex.appygeek.widget.Disclaimer;

import java.util.ArrayList;

public class DeepLinkActivity extends Activity
{
	@Override
	protected void onCreate(Bundle state, Object[] args) {
		setContentView(R.layout.deeplink);
		
		if( getIntent().getData() == null ) {
			finish();
		} else {
			Disclaimer.show(this, new Runnable() {
				@Override
				public void run() {
					// The link is read from the intent again here, because it is known to be
					// non-null from the check above.
					startActivityFor(getIntent().getData().toString());
				}
			});
		}
	}
	
	// Counted among the running screens, as startActivity below expects.
	@Override
	protected void onStart() {
		super.onStart();
		Stats.onStartActivity(this, false);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Stats.onStopActivity(this);
	}
	
	private void startActivityFor(String url) {
		// Missing parameters fall back to tag id -1000, an empty name, region 0, article 0 and
		// source "browser". The tag id goes through API.getClientTagId before the Tag is built.
		int tagId = HttpUtils.getQueryParameter(url, "tagid", -1000);
		final String tagName = HttpUtils.getQueryParameter(url, "tagname", "");
		int regionId = HttpUtils.getQueryParameter(url, "regionid", 0);
		final Tag tag = Tag.makeTag(this, API.getClientTagId(tagId), tagName, regionId, null);
		
		final int newsId = HttpUtils.getQueryParameter(url, "articleid", 0);
		final String source = HttpUtils.getQueryParameter(url, "source", "browser");
		
		new AsyncTask<News>(this) {
			@Override
			protected void onPreExecute() {
				findViewById(R.id.progress).setVisibility(View.VISIBLE);
			}
			
			@Override
			protected void doInBackground() throws Exception {
				// An article id of 0 publishes null, and onProgressUpdate then opens the tag's
				// flow instead of an article.
				if( newsId != 0 ) {
					News news = Cache.getNews(DeepLinkActivity.this, tag, newsId);
					if( news == null ) {
						news = API.getNews(DeepLinkActivity.this, tag, newsId, source);
					}
					publishProgress(news);
				} else {
					publishProgress((News) null);
				}
			}
			
			@Override
			protected void onProgressUpdate(News news) {
				if( news != null ) {
					Intent intent = makeIntent(DeepLinkActivity.this, tag, news);
					// The flag marks this intent as coming from a deep link, and startActivity
					// removes it again before launching.
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					
					startActivity(DeepLinkActivity.this, intent, source);
				} else {
					Intent intent = makeIntent(DeepLinkActivity.this, tag, null);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					
					startActivity(DeepLinkActivity.this, intent, source);
				}
			}
			
			@Override
			protected void onPostExecute() {
				finish();
			}
		}.execute();
	}
	
	// ------------------------------------------------------------------------
	public static Intent makeIntent(Context context, Tag tag, News news) {
		Intent intent = null;
		if( news != null ) {
			// Photo galleries open GalleryActivity on a one-item flow at position 0. Other
			// galleries open VideoActivity with the article itself.
			if( tag.isGallery() ) {
				if( tag.isPhotos() ) {
					ArrayList<News> flow = new ArrayList<>();
					flow.add(news);
					
					intent = new Intent(context, GalleryActivity.class);
					intent.putExtra("arg0", tag);
					intent.putExtra("arg1", flow);
					intent.putExtra("arg2", 0);
					intent.setData(Uri.parse(IntentUtils.toUri(intent)));
				} else {
					intent = new Intent(context, VideoActivity.class);
					intent.putExtra("arg0", tag);
					intent.putExtra("arg1", 1);
					intent.putExtra("arg2", news);
					intent.setData(Uri.parse(IntentUtils.toUri(intent)));
				}
			} else {
				ArrayList<News> flow = new ArrayList<>();
				flow.add(news);
				
				// Tablets show the article inside FlowActivity and phones use NewsActivity. Tag id
				// -1006 selects mode 2 and every other tag selects mode 1.
				intent = new Intent(context, Config.isTablet(context) ? FlowActivity.class : NewsActivity.class);
				intent.putExtra("arg0", tag);
				intent.putExtra("arg1", tag.id == -1006 ? 2 : 1);
				intent.putExtra("arg2", flow);
				intent.putExtra("arg3", news.id);
				intent.setData(Uri.parse(IntentUtils.toUri(intent)));
			}
		} else {
			intent = new Intent(context, FlowActivity.class);
			intent.putExtra("arg0", tag);
			intent.putExtra("arg1", tag.id != -1006 ? 1 : 2);
			intent.setData(Uri.parse(IntentUtils.toUri(intent)));
		}
		return intent;
	}
	
	public static void startActivity(Context context, Intent intent, String source) {
		// the no-history flag marks an intent coming from the deep link activity
		boolean deeplink = (intent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0;
		// The marker is stripped so the launched screen is kept in history as usual.
		intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NO_HISTORY);
		
		int activityCount = Stats.getActivityCount();
		if( deeplink ) {
			// When called from the deep-link path, DeepLinkActivity is still counted after its
			// onStart, so it is subtracted. If it is the only screen running, the count drops from
			// 1 to 0 and the task is treated as not started.
			activityCount--;
		}
		
		boolean session = Stats.getIdleTime() >= Stats.getSessionTimeout();
		boolean started = activityCount > 0;
		
		int flags = 0;
		// When no other activity is running, the task is cleared (Android clears it only with
		// NEW_TASK).
		if( !started ) {
			flags |= Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		}
		// Starting an activity from a non-Activity context requires NEW_TASK on Android.
		if( !(context instanceof Activity) ) {
			flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
		}
		
		// When the idle time has reached the session timeout and nothing else is running, the
		// target is wrapped in the transparent splash screen together with its source and data.
		// Otherwise a session is recorded as opened now and the target starts directly.
		if( session && !started ) {
			Intent splashIntent = new Intent(context, SplashActivity.Transparent.class);
			splashIntent.addFlags(flags);
			splashIntent.putExtra("intent", intent);
			splashIntent.putExtra("source", source);
			splashIntent.setData(intent.getData());
			
			context.startActivity(splashIntent);
		} else {
			Stats.onOpenSession(context, System.currentTimeMillis(), source);
			
			intent.addFlags(flags);
			intent.putExtra("source", source);
			
			context.startActivity(intent);
		}
	}
	
	// ------------------------------------------------------------------------
	private static boolean matchHost(Context context, String url) {
		String domain = context.getString(R.string.app_domain);
		// A URL counts as a match when it fits either the current app domain or the old one.
		if( !HttpUtils.match(url, domain) ) {
			String old_domain = context.getString(R.string.old_app_domain);
			return HttpUtils.match(url, old_domain);
		}
		return true;
	}
	
	private static boolean matchPath(String url) {
		String path = Uri.parse(url).getPath();
		return path.startsWith("/Web/Article");
	}
	
	public static String getLink(Context context, Tag tag, News news, String source) {
		String scheme = context.getString(R.string.app_scheme);
		return scheme + "://" + (news != null ? "news" : "flow") + "?" +
				"regionid=" + tag.regionId + "&" +
				"articleid=" + (news != null ? news.id : 0) + "&" +
				"tagid=" + tag.id + "&" +
				"tagname=" + Uri.encode(tag.name) + "&" +
				"source=" + source;
	}
	
	public static boolean isLink(Context context, String url) {
		// A null URL returns false before any parsing. Otherwise both the host and the
		// /Web/Article path prefix must match.
		return	url != null &&
				matchHost(context, url) &&
				matchPath(url);
	}
	
	public static Uri getUri(Context context, Tag tag, News news, String source) {
		return Uri.parse(getLink(context, tag, news, source));
	}
	
	public static String withSource(Context context, String url, String source) {
		// Only URLs accepted by isLink get the source parameter; any other URL comes back
		// unchanged.
		return isLink(context, url) ? HttpUtils.addQueryParameter(url, "source", source) : url;
	}
}
