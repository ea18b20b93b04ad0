/*
 * Bound service that does the work behind IRemoteService. Each binder method builds a ServiceTask
 * that runs the lookup on a background thread and reports on the main thread through the given
 * callback, tagged with the caller's requestId. Results leave as Bundles, lists of Bundles or
 * Bitmaps. A thrown exception, a null article or a null image ends as onThrowException with a
 * message. The private helpers read preferences and the database and flatten Tag and News objects
 * into Bundles whose keys become the JSON fields seen by the peer.
 */
package com.solvarex.appygeek.gear;

import android.app.Service;
import android.content.Intent;
import android.ext.graphics.BitmapFactory;
import android.ext.preference.Preferences;
import android.ext.util.LocaleUtils;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.solvarex.appygeek.DeepLinkActivity;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Provider;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.db.Database;

import java.util.ArrayList;
import java.util.Collections;

public class RemoteService extends Service
{
	private final IRemoteService.Stub m_binder = new IRemoteService.Stub()
	{
		@Override
		public void getConfig(final int requestId, String applicationId, int width, int height, final IRemoteServiceCallback callback)
		{
			new ServiceTask<Bundle>()
			{
				@Override
				protected Bundle getResult() throws Exception
				{
					Bundle config = new Bundle();
					// Concatenating with an empty string turns the numeric ids into text, so they
					// share the String type of the other entries.
					config.putString("PackageId", "" + API.getPackageId());
					config.putString("RegionId", "" + API.getRegionId());
					// A missing preference is stored as null.
					config.putString("NewsService", getPreference("NewsService"));
					config.putString("ImageService", getPreference("ImageService"));
					config.putString("Filter", getFilter());
					return config;
				}

				@Override
				protected void onResult(Bundle config) throws Exception
				{
					callback.onConfigReceived(requestId, config);
				}

				@Override
				protected void onError(Exception e) throws Exception
				{
					callback.onThrowException(requestId, e.getMessage());
				}
			}.execute();
		}

		@Override
		public void getHome(final int requestId, final IRemoteServiceCallback callback)
		{
			new ServiceTask<ArrayList<Tag>>()
			{
				@Override
				protected ArrayList<Tag> getResult() throws Exception
				{
					ArrayList<Tag> tags = Database.loadFavorites(RemoteService.this);
					Collections.sort(tags, Tag.ORDER_BY_NAME);
					// Qualifying fake favorites are inserted at the front in loaded order, ahead
					// of the name-sorted favorites; aggregate and sorted ones are skipped. E.g.
					// sorted [B, C] and fakes [X, Y] give [X, Y, B, C].
					int i = 0;
					for (Tag tag : Database.loadFakeFavorites(RemoteService.this))
						if (!tag.isAggregate() && !tag.isSorted())
							tags.add(i++, tag);
					return tags;
				}

				@Override
				protected void onResult(ArrayList<Tag> tags) throws Exception
				{
					callback.onHomeReceived(requestId, toBundleList(tags));
				}

				@Override
				protected void onError(Exception e) throws Exception
				{
					callback.onThrowException(requestId, e.getMessage());
				}
			}.execute();
		}

		@Override
		public void getFlow(final int requestId, int tagId, String tagName, final int size, final IRemoteServiceCallback callback)
		{
			// A zero tagId falls back to the fixed id -1005; any other id is mapped through
			// API.getClientTagId. The tag is built on the binder thread before the task starts.
			final Tag tag = Tag.makeTag(RemoteService.this, tagId != 0 ? API.getClientTagId(tagId) : -1005, tagName, 0, null);
			new ServiceTask<ArrayList<News>>()
			{
				@Override
				protected ArrayList<News> getResult() throws Exception
				{
					return API.getFlow(RemoteService.this, tag, 1, 0, size, false, "gear");
				}

				@Override
				protected void onResult(ArrayList<News> flow) throws Exception
				{
					callback.onFlowReceived(requestId, toBundleList(tag, flow));
				}

				@Override
				protected void onError(Exception e) throws Exception
				{
					callback.onThrowException(requestId, e.getMessage());
				}
			}.execute();
		}

		@Override
		public void getNews(final int requestId, int tagId, String tagName, final int newsId, final IRemoteServiceCallback callback)
		{
			// Same mapping as getFlow, but the zero-id fallback here is -1000.
			final Tag tag = Tag.makeTag(RemoteService.this, tagId != 0 ? API.getClientTagId(tagId) : -1000, tagName, 0, null);
			new ServiceTask<News>()
			{
				@Override
				protected News getResult() throws Exception
				{
					return API.getNews(RemoteService.this, tag, newsId, "gear");
				}

				@Override
				protected void onResult(News news) throws Exception
				{
					// A null article is reported as an error rather than sent as an empty result.
					if (news != null)
						callback.onNewsReceived(requestId, toBundle(tag, news));
					else
						callback.onThrowException(requestId, "Article not found");
				}

				@Override
				protected void onError(Exception e) throws Exception
				{
					callback.onThrowException(requestId, e.getMessage());
				}
			}.execute();
		}

		@Override
		public void getProviderIcon(final int requestId, final int provId, final int size, final IRemoteServiceCallback callback)
		{
			new ServiceTask<Bitmap>()
			{
				@Override
				protected Bitmap getResult() throws Exception
				{
					return API.getProviderIcon(RemoteService.this, provId, size);
				}

				@Override
				protected void onResult(Bitmap bmp) throws Exception
				{
					if (bmp != null)
						callback.onProviderIconReceived(requestId, bmp);
					else
						callback.onThrowException(requestId, "Could not decode image");
				}

				@Override
				protected void onError(Exception e) throws Exception
				{
					callback.onThrowException(requestId, e.getMessage());
				}
			}.execute();
		}

		@Override
		public void getImage(final int requestId, final String url, final int width, final int height, final IRemoteServiceCallback callback)
		{
			new ServiceTask<Bitmap>()
			{
				@Override
				protected Bitmap getResult() throws Exception
				{
					// With neither dimension given, the image is decoded straight from the URL.
					// Otherwise API.getImage is used, passing 10 when both dimensions are set and
					// 9 when only one is.
					if (width == -1 && height == -1)
						return new BitmapFactory.HttpDecoder().decodeUrl(RemoteService.this, url);
					return API.getImage(RemoteService.this, url, width, height, width != -1 && height != -1 ? 10 : 9);
				}

				@Override
				protected void onResult(Bitmap bmp) throws Exception
				{
					if (bmp != null)
						callback.onImageReceived(requestId, bmp);
					else
						callback.onThrowException(requestId, "Could not decode image");
				}

				@Override
				protected void onError(Exception e) throws Exception
				{
					callback.onThrowException(requestId, e.getMessage());
				}
			}.execute();
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return m_binder;
	}

	private String getPreference(String key)
	{
		// Reads the preference file named "config"; an absent key yields null.
		return Preferences.getSharedPreferences(this, "config").getString(key, null);
	}

	private String getFilter()
	{
		// Joins the ids of providers whose filter flag is set with commas, e.g. ids 3 and 7 give
		// "3,7"; an empty string means none are set.
		StringBuffer buf = new StringBuffer();
		for (Provider provider : Database.loadFilter(this))
			if (provider.filter)
			{
				if (buf.length() > 0)
					buf.append(',');
				buf.append(provider.id);
			}
		return buf.toString();
	}

	private String getUri(Tag tag, News news)
	{
		return DeepLinkActivity.getLink(this, tag, news, "gear");
	}

	private String getLocale(Tag tag, News news)
	{
		return LocaleUtils.toString(API.getLocale(tag, news));
	}

	private Bundle toBundle(Tag tag)
	{
		Bundle b = new Bundle();
		// The internal tag id is mapped with API.getTagId before it is sent out.
		b.putInt("id", API.getTagId(tag.id));
		b.putString("name", tag.name);
		return b;
	}

	private ArrayList<Bundle> toBundleList(ArrayList<Tag> tags)
	{
		ArrayList<Bundle> results = new ArrayList<Bundle>();
		for (Tag tag : tags)
			results.add(toBundle(tag));
		return results;
	}

	private Bundle toBundle(Tag tag, News news)
	{
		Bundle b = new Bundle();
		b.putInt("id", news.id);
		b.putInt("type", news.type);
		b.putInt("provId", news.provId);
		b.putString("provName", news.provName);
		b.putString("provIcon", news.provIcon);
		b.putString("title", news.title);
		b.putLong("pubDate", news.pubDate);
		b.putString("desc", news.desc);
		if (news.copyright != null)
			b.putString("copyright", news.copyright);
		if (news.medias.size() > 0)
			b.putString("imageUrl", news.medias.get(0).url);
		// The link is a deep link built for the "gear" source, and the locale is derived from both
		// tag and news.
		b.putString("link", getUri(tag, news));
		b.putString("locale", getLocale(tag, news));
		return b;
	}

	private ArrayList<Bundle> toBundleList(Tag tag, ArrayList<News> flow)
	{
		ArrayList<Bundle> results = new ArrayList<Bundle>();
		for (News news : flow)
			results.add(toBundle(tag, news));
		return results;
	}

	/**
	 * The result type is Object so doInBackground can return either the value or the caught
	 * Exception; onPostExecute tells them apart on the main thread and calls onResult or onError.
	 */
	private static abstract class ServiceTask<T> extends AsyncTask<Void, Void, Object>
	{
		@Override
		protected Object doInBackground(Void... unused)
		{
			Object result;
			try
			{
				result = getResult();
			}
			catch (Exception e)
			{
				result = e;
				Log.e(e);
			}
			return result;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void onPostExecute(Object result)
		{
			try
			{
				// Any Exception instance is routed to onError, including one getResult returned as
				// a value.
				if (result instanceof Exception)
					onError((Exception) result);
				else
					onResult((T) result);
			}
			catch (Exception e)
			{
				// Failures inside the callbacks, such as a RemoteException when the caller is
				// gone, are only logged.
				Log.e(e);
			}
		}

		protected abstract T getResult() throws Exception;

		protected abstract void onResult(T result) throws Exception;

		protected abstract void onError(Exception e) throws Exception;
	}
}
