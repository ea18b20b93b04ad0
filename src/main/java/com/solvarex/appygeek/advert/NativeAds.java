package com.solvarex.appygeek.advert;

import android.content.Context;
import android.ext.app.Activity;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.util.SparseArray;

import com.solvarex.appygeek.cms.API;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Native Advert utility class
 */
public final class NativeAds {
	/**
	 * Maps provider ids to loader classes. Id 0 is the fake loader and is skipped by
	 * getAvailableIds.
	 */
	private static final SparseArray<Class> CLASSES = new SparseArray();
	private static final HashMap<String,Queue> QUEUES = new HashMap();

	static {
		CLASSES.put(46,           FacebookNativeAdLoader.class);
		CLASSES.put(1,            GoogleNativeAdLoader.AdMob.class);
		CLASSES.put(40,           GoogleNativeAdLoader.DoubleClick.class);
		CLASSES.put(51,           YahooNativeAdLoader.class);
		CLASSES.put(56,           CheetahNativeAdLoader.class);
		CLASSES.put(17,           MoPubNativeAdLoader.class);
		CLASSES.put(57,           YandexNativeAdLoader.class);

		CLASSES.put(0,            FakeNativeAdLoader.class);
		CLASSES.put(99,           TestNativeAdLoader.class);
	}

	/**
	 * Gets the ids of the registered loader classes (excluding the fake loader)
	 * @return An array of class IDs
	 */
	static int[] getAvailableIds() {
		int[] ids = new int[CLASSES.size()];
		int count = 0;
		for (int i=0; i<ids.length; i++) {
			int id = CLASSES.keyAt(i);
			if (id>0) ids[count++] = id;
		}
		return IntArray.trim(ids, count);
	}

	/**
	 * Gets the name of the native ad loader class
	 * @param id
	 * @return
	 */
	static String getName(int id) {
		Class clazz = CLASSES.get(id);
		// "FacebookNativeAdLoader" becomes "Facebook", and the nested "AdMob" stays "AdMob". An
		// unknown id throws NullPointerException.
		return clazz.getSimpleName().replace("NativeAdLoader",  "");
	}

	/**
	 * Build a native advert loader using its ID
	 * @param activity
	 * @param id
	 * @return A native advert loader
	 */
	public static NativeAdLoader createNativeAdLoader(Activity activity, int id) {
		try {
			Class clazz = CLASSES.get(id);
			if (clazz!=null) {
				// Each loader class needs a public constructor taking a Context.
				Constructor constructor = clazz.getConstructor(Context.class);
				return (NativeAdLoader) constructor.newInstance(activity);
			} else {
				throw new RuntimeException("Unknown advert ID " + id);
			}
		} catch (Throwable e) {
			Log.e(e);
		}
		// Any failure, including an unknown id, gives a fake loader, never null.
		return new FakeNativeAdLoader(activity);
	}

	/**
	 * Gets the default params for the type of ad loader
	 * @param id
	 * @return The default params
	 */
	public static String[] getDefaultParams(Context context, int id) {
		String[] params = new String[2];
		try {
			Class clazz = CLASSES.get(id);
			if (clazz!=null) {
				// Get the native ad loader params
				Method method = clazz.getMethod("getDefaultParams", String[].class);
				method.invoke(null, new Object[] {params});
			} else {
				throw new RuntimeException("Unknown advert ID " + id);
			}
		} catch (Throwable e) {
			Log.e(e);
			FakeNativeAdLoader.getDefaultParams(params);
		}
		return params;
	}

	/**
	 * Get the positions of the native adverts
	 * @param last
	 * @param size
	 * @return
	 */
	public static int[] getPositions(int last, int size) {
		// The parameter is the last position already used (0 means from the top), not the
		// configured first position.
		int first = API.getInt("nativeads_first");
		int interval = API.getInt("nativeads_interval");

		// Get the number of positions, counted from the configured first one from the top
		int[] positions = new int[ ((size-(last==0 ? first : last))/(interval+1)) + 1 ];
		for (int i=0; i<positions.length; i++) {
			if (last==0) {
				// Starting from the top, the first advert goes to the configured first position
				last = first;
			} else {
				last += (interval + 1);
			}

			positions[i] = last;
		}
		return positions;
	}

	/**
	 * Get a native ad queue
	 * @return
	 */
	static Queue getQueue(int id, String param1, String param2) {
		synchronized (QUEUES) {
			// Null params become the text "null" in the key.
			String key = id + "|" + param1 + "|" + param2;
			Queue queue = QUEUES.get(key);
			if (queue==null) {
				queue = new Queue();
				QUEUES.put(key, queue);
			}
			return queue;
		}
	}

	public static void clear() {
		synchronized (QUEUES) {
			QUEUES.clear();
		}
	}

	/**
	 * First-in first-out. Expired ads are removed only when size() or pop() runs.
	 */
	static class Queue {
		private LinkedList<NativeAd> m_queue = new LinkedList();

		public Queue() {
		}

		public synchronized int size() {
			for (Iterator<NativeAd> i=m_queue.iterator(); i.hasNext(); ) {
				NativeAd ad = i.next();
				if (ad.isExpired()) i.remove();
			}
			return m_queue.size();
		}

		public synchronized void push(List<NativeAd> ads) {
			m_queue.addAll(ads);
		}

		public synchronized List<NativeAd> pop(int limit) {
			ArrayList<NativeAd> ads = new ArrayList();
			// Expired ads are thrown away without counting toward limit.
			while (ads.size()<limit && !m_queue.isEmpty()) {
				NativeAd ad = m_queue.removeFirst();
				if (!ad.isExpired()) ads.add(ad);
			}
			return ads;
		}
	}
}
