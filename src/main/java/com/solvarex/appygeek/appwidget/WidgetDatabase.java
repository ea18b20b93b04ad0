/*
 * Loads, caches, replaces and deletes per-widget news lists, keyed by widget id in a static
 * SparseArray and stored in a private file named from the id. loadFlow reads the file only on a
 * cache miss and parses it with Parser. saveFlow and removeFlow update the cache first and then
 * the file. All public methods synchronize on the class, so cache and file changes from different
 * callers don't interleave.
 */
package com.solvarex.appygeek.appwidget;

import android.content.Context;
import android.ext.io.FileUtils;
import android.util.SparseArray;

import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Parser;
import com.solvarex.appygeek.cms.Writer;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Caches each widget's news list in memory, backed by one file per widget id (the flow as Writer writes it).
 */
public final class WidgetDatabase
{
	private static final SparseArray<ArrayList<News>>
		FLOWS = new SparseArray<>();

	/* Methods */

	public static synchronized ArrayList<News> loadFlow(Context context, int appWidgetId) throws Exception
	{
		// The cached list itself is returned, so callers share it with later loadFlow calls for
		// the same id.
		ArrayList<News> flow = FLOWS.get(appWidgetId);

		if(flow == null)
			try
			{
				flow = _readFlow(context, appWidgetId);
				FLOWS.put(appWidgetId, flow);
			}
			catch(FileNotFoundException e)
			{
				// No file yet means an empty list, which is cached but not written; any other read
				// error propagates and leaves no cache entry.
				flow = new ArrayList<>();
				FLOWS.put(appWidgetId, flow);
			}
		return flow;
	}

	public static synchronized void saveFlow(Context context, int appWidgetId, ArrayList<News> flow) throws Exception
	{
		// The cache is updated before writing, so if the write throws, later loads still return
		// this list even though the file may not match it.
		FLOWS.put(appWidgetId, flow);
		_writeFlow(context, appWidgetId, flow);
	}

	public static synchronized void removeFlow(Context context, int appWidgetId) throws Exception
	{
		FLOWS.remove(appWidgetId);
		_deleteFlow(context, appWidgetId);
	}

	/* Helpers */

	private static String getFileName(int appWidgetId)
	{
		// Widget 7 maps to "widget-7.xml"; reading, writing and deleting all use this name.
		return "widget-" + appWidgetId + ".xml";
	}

	private static ArrayList<News> _readFlow(Context context, int appWidgetId) throws Exception
	{
		InputStream in = FileUtils.openSyncedFileInput(context, getFileName(appWidgetId));
		try
		{
			return Parser.parseFlow(in, null);
		}
		finally
		{
			// Closed in finally so the stream is released even when parsing throws.
			in.close();
		}
	}

	private static void _writeFlow(Context context, int appWidgetId, ArrayList<News> flow) throws Exception
	{
		OutputStream out = FileUtils.openSyncedFileOutput(context, getFileName(appWidgetId), Context.MODE_PRIVATE);
		try
		{
			Writer.writeFlow(out, flow);
		}
		finally
		{
			out.close();
		}
	}

	private static void _deleteFlow(Context context, int appWidgetId) throws Exception
	{
		// The boolean result is ignored, so removing a widget that never saved a flow raises no
		// error.
		context.deleteFile(getFileName(appWidgetId));
	}
}
