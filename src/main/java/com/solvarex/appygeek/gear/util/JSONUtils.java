package com.solvarex.appygeek.gear.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils
{
	/**
	 * JSONObject.put that logs instead of throwing (a null key or a NaN/infinite number).
	 */
	public static void put(JSONObject o, String key, Object value)
	{
		try
		{
			o.put(key, value);
		}
		catch (JSONException e)
		{
			Log.e(e);
		}
	}
}
