/*
 * Stores per-widget settings in the "widget" shared preferences file, adding "#" and the widget id
 * to each setting name so one file serves all widgets. Ints and a tag's id, name and region are
 * written with apply, so writes return before they reach disk. clear deletes all of one widget's
 * keys by matching that suffix. Every method is static and synchronized on the class.
 */
package com.solvarex.appygeek.appwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;

import com.solvarex.appygeek.cms.Tag;

public final class WidgetConfig
{
	private static String getKey(String key, int appWidgetId)
	{
		return key + "#" + appWidgetId;
	}

	/**
	 * The "#" keeps ids apart: for id 5, "tagId#5" matches, but "tagId#15" does not, since its
	 * last two characters are "15".
	 */
	private static boolean isKey(String key, int appWidgetId)
	{
		return key.endsWith("#" + appWidgetId);
	}

	/* Methods */

	public static synchronized void putInt(Context context, int appWidgetId, String which, int value)
	{
		SharedPreferences.Editor editor = Preferences.getSharedPreferences(context, "widget").edit();

		editor.putInt(getKey(which, appWidgetId), value);
		editor.apply();
	}

	public static synchronized int getInt(Context context, int appWidgetId, String which, int defValue)
	{
		SharedPreferences prefs = Preferences.getSharedPreferences(context, "widget");

		return prefs.getInt(getKey(which, appWidgetId), defValue);
	}

	public static synchronized void setTag(Context context, int appWidgetId, Tag tag)
	{
		SharedPreferences.Editor editor = Preferences.getSharedPreferences(context, "widget").edit();

		editor.putInt(getKey("tagId", appWidgetId), tag.id);
		editor.putString(getKey("tagName", appWidgetId), tag.name);
		editor.putInt(getKey("regionId", appWidgetId), tag.regionId);
		editor.apply();
	}

	public static synchronized Tag getTag(Context context, int appWidgetId)
	{
		SharedPreferences prefs = Preferences.getSharedPreferences(context, "widget");
		// Unset values fall back to id -1005, an empty name and region 0, and these defaults are
		// passed to Tag.makeTag.
		int id = prefs.getInt(getKey("tagId", appWidgetId), -1005);
		String name = prefs.getString(getKey("tagName", appWidgetId), "");
		int regionId = prefs.getInt(getKey("regionId", appWidgetId), 0);

		return Tag.makeTag(context, id, name, regionId, null);
	}

	public static synchronized void clear(Context context, int appWidgetId)
	{
		SharedPreferences prefs = Preferences.getSharedPreferences(context, "widget");
		SharedPreferences.Editor editor = prefs.edit();

		// Every stored key is scanned, so the cost grows with the settings of all widgets, not
		// just this one.
		for(String key : prefs.getAll().keySet())
			if(isKey(key, appWidgetId))
				editor.remove(key);
		editor.apply();
	}
}
