package com.solvarex.appygeek.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.ext.util.IntArray;
import android.util.SparseArray;

/**
 * Debug screen's test networks: for each advert type, a network id that replaces the server's
 * choice, with that network's default (demo) params. 0 keeps the server's choice.
 */
public final class AdvertTest {
	/**
	 * Advert.getType codes: interstitial, banner, medium rectangle, native, in-article.
	 */
	private static final int[] TYPES = { 0, 1, 2, 256, 1024 };

	private AdvertTest() {
	}

	private static SharedPreferences getPreferences(Context context) {
		return Preferences.getSharedPreferences(context, "advert_test");
	}

	public static boolean hasTestIds(Context context) {
		for (int type : TYPES) {
			if (getTestId(context, type)!=0) return true;
		}
		return false;
	}

	public static int[] getAvailableTypes() {
		return TYPES;
	}

	public static String getTypeName(int type) {
		switch (type) {
			case 0:    return "Interstitial";
			case 1:    return "Banner";
			case 2:    return "Medium rectangle";
			case 256:  return "Native";
			case 1024: return "In-article";
			default:   return "Type " + type;
		}
	}

	/**
	 * The networks that serve a type, without the fake one (0, the "Default" row).
	 */
	public static int[] getAvailableIds(int type) {
		if (type==256) return NativeAds.getAvailableIds();

		SparseArray<Class> classes = (type==1024) ? AdvertView.AFFILIATIONS : AdvertView.ADVERTS;
		int[] ids = new int[classes.size()];
		int count = 0;
		for (int i=0; i<classes.size(); i++) {
			int id = classes.keyAt(i);
			// Presage serves interstitials only
			if (id>0 && (type==0 || classes.valueAt(i)!=PresageAdvertView.class)) ids[count++] = id;
		}
		return IntArray.trim(ids, count);
	}

	/**
	 * The network's name from its class: "SmartAdvertView" gives "Smart", id 1 gives "AdMob".
	 */
	public static String getName(int id) {
		Class clazz = AdvertView.ADVERTS.get(id, AdvertView.AFFILIATIONS.get(id));
		if (clazz==null) return NativeAds.getName(id);
		return clazz.getSimpleName().replace("AdvertView", "").replace("AffiliationView", "");
	}

	public static int getTestId(Context context, int type) {
		return getPreferences(context).getInt(String.valueOf(type), 0);
	}

	public static void setTestId(Context context, int type, int id) {
		getPreferences(context).edit().putInt(String.valueOf(type), id).apply();
	}
}
