package com.solvarex.appygeek.advert;

import android.content.Context;
import android.ext.app.Activity;
import android.ext.location.LocationManager;
import android.ext.util.Log;
import android.location.Location;

import java.util.List;

/**
 * An abstract native advert loader
 */
public abstract class NativeAdLoader {
	/**
	 * getActivity casts this context, so loaders must be built with an Activity.
	 */
	private Context m_context;
	private int     m_id;
	private String  m_name;
	/**
	 * Both request overloads reset this, so getRequestTime always measures from the latest
	 * request.
	 */
	private long    m_start     = 0;

	/**
	 * Each request replaces the listener. Results of an earlier request still loading go to the
	 * newest one.
	 */
	private NativeAdListener m_listener = null;

	protected NativeAdLoader(Context context, int id, String name) {
		m_context = context;
		m_id = id;
		m_name = name;
	}

	/**
	 * Gets the application context
	 * @return The application context
	 */
	public Context getContext() {
		return m_context.getApplicationContext();
	}

	/**
	 * Gets the activity for the application
	 * @return The activity for the application
	 */
	public Activity getActivity() {
		return (Activity) m_context;
	}

	/**
	 * Gets the unique ID for the native advert provider
	 * @return The unique advert provider ID
	 */
	public int getId() {
		return m_id;
	}

	/**
	 * Gets the name of the native advert provider
	 * @return The name of the advert provider
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Gets the location of the device
	 * @return The device location
	 */
	public Location getLocation() {
		return LocationManager.getLocation(getContext());
	}

	/**
	 * Pre-fetches a number of native adverts and places them in the internal queue
	 * @param param1
	 * @param param2
	 * @param limit
	 * @param listener
	 */
	public void prefetch(final String param1, final String param2, final int limit, final NativeAdListener listener) {
		final NativeAds.Queue queue = NativeAds.getQueue(getId(), param1, param2);
		// Only the shortfall is loaded. With limit 5 and 2 unexpired ads queued, 3 are requested.
		// size() also drops expired ads first.
		int size = limit-queue.size();
		if (size>0) {
			// Ads go into the queue before the caller is told.
			request(param1, param2, size, new NativeAdListener() {
				public void onSuccess(NativeAdLoader loader, List<NativeAd> ads) {
					// Push the ads to the queue
					queue.push(ads);

					// Notify the listener if we have one
					if (listener!=null) listener.onSuccess(loader, ads);
				}
				public void onFailure(NativeAdLoader loader) {
					// Notify the listener if we have one
					if (listener!=null) listener.onFailure(loader);
				}
			});
		}
	}

	/**
	 * Requests one or more native adverts from the internal queue
	 * @param param1
	 * @param param2
	 * @param limit
	 * @return The native adverts taken from the queue
	 */
	public List<NativeAd> request(String param1, String param2, int limit) {
		// This only takes ads from the queue and never loads. It may return fewer than limit, or
		// an empty list.
		m_start = System.currentTimeMillis();
		NativeAds.Queue queue = NativeAds.getQueue(getId(), param1, param2);
		return queue.pop(limit);
	}

	/**
	 * Loads one or more native adverts from the advert provider
	 * @param param1
	 * @param param2
	 * @param limit
	 * @param listener
	 */
	public void request(final String param1, final String param2, final int limit, NativeAdListener listener) {
		m_start = System.currentTimeMillis();
		m_listener = listener;

		// Load the one or more native adverts (for the specified parameters)
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d("[AD] -> Loading " + limit + " native ads (" + getName() + " info1=" + param1 + " info2=" + param2 + ")");

					// Load the native ads from the provider
					load(param1, param2, limit);
				} catch (Throwable e) {
					// An exception thrown by load is reported as a failure, not passed on to the
					// caller.
					Log.e(e);

					// Notify the listener
					notifyFailure();
				}
			}
		});
	}

	// Load the one or more native adverts for the specified parameters
	protected abstract void load(String param1, String param2, int limit);

	/**
	 * Gets the amount of time that it took to get a response to the advert request
	 * @return The number of milliseconds that it took to get a response
	 */
	public int getRequestTime() {
		// Get the number of milliseconds that it took to fill the ad
		return (int) (System.currentTimeMillis()-m_start);
	}

	/**
	 * Notifies the listener that the advert(s) were loaded
	 * @param ads
	 */
	protected void notifySuccess(List<NativeAd> ads) {
		// Without a listener, the result is dropped.
		if (m_listener!=null) {
      Log.d("[AD] -> Received " + ads.size() + " native ads (" + getRequestTime() + "ms)");

      // Notify the listener
			m_listener.onSuccess(this, ads);
		}
	}

	/**
	 * Notifies the listener that the advert(s) failed to load
	 */
	protected void notifyFailure() {
		if (m_listener!=null) {
      Log.w("[AD] -> Received 0 native ads (" + getRequestTime() + "ms)");

      // Notify the listener
			m_listener.onFailure(this);
		}
	}
}
