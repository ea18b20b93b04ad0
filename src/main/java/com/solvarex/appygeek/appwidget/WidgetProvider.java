/*
 * Base class for widget providers that records each widget's size in WidgetConfig before it passes
 * updates, resizes and deletions to the abstract onUpdate, onResize and onDelete. Sizes come
 * either from the platform's widget options, which are turned into cell counts and pixel sizes, or
 * from a launcher-specific resize broadcast that gives cell counts only. Subclasses can therefore
 * read xcells, ycells, width and height from WidgetConfig when their hooks run.
 */
package com.solvarex.appygeek.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.ext.util.Config;
import android.os.Bundle;

public abstract class WidgetProvider extends AppWidgetProvider
{
	@Override public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// Intents without an action are dropped rather than passed to the superclass.
		if(action != null)
		{
			// Samsung launcher resize broadcast
			if(action.equals("com.sec.android.widgetapp.APPWIDGET_RESIZE"))
			{
				// Missing extras give the invalid widget id and a 1 by 1 size. Only the cell
				// counts are stored, so width and height keep their earlier values.
				int appWidgetId = intent.getIntExtra("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
				int xcells = intent.getIntExtra("widgetspanx", 1);
				int ycells = intent.getIntExtra("widgetspany", 1);

				onAppWidgetSizeChanged(context, appWidgetId, xcells, ycells);
			}
			else
				super.onReceive(context, intent);
		}
	}

	@Override public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		for(int appWidgetId : appWidgetIds)
		{
			// Options are stored for every id before the abstract onUpdate runs, so it reads
			// current sizes; an id whose options are null keeps its previously stored values.
			Bundle options = getAppWidgetOptions(appWidgetManager, appWidgetId);

			if(options != null)
				setAppWidgetOptions(context, appWidgetId, options);
		}
		onUpdate(context, appWidgetIds); // WidgetConfig values are set
	}

	@Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
	{
		setAppWidgetOptions(context, appWidgetId, newOptions);
		onResize(context, appWidgetId);
	}

	public void onAppWidgetSizeChanged(Context context, int appWidgetId, int xcells, int ycells)
	{
		setAppWidgetSize(context, appWidgetId, xcells, ycells);
		onResize(context, appWidgetId);
	}

	@Override public void onDeleted(Context context, int[] appWidgetIds)
	{
		onDelete(context, appWidgetIds);
	}

	/* Methods */

	private static int cells(int size)
	{
		// Converts a dp size to cells by integer division: 146 gives 148 / 74 = 2, 145 gives 1,
		// and 0, the value a missing option yields, gives 0.
		return (size + 2) / 74;
	}

	protected abstract void onUpdate(Context context, int[] appWidgetIds);

	protected abstract void onResize(Context context, int appWidgetId);

	protected abstract void onDelete(Context context, int[] appWidgetIds);

	/* Helpers */

	private static Bundle getAppWidgetOptions(AppWidgetManager appWidgetManager, int appWidgetId)
	{
		// Any Error thrown by the call is swallowed and null is returned, so onUpdate skips
		// storing options for that id.
		Bundle result = null;

		try
		{
			result = appWidgetManager.getAppWidgetOptions(appWidgetId);
		}
		catch(Error e)
		{
		}
		return result;
	}

	private void setAppWidgetOptions(Context context, int appWidgetId, Bundle newOptions)
	{
		// Compute all four sizes
		int width, height;
		float density = context.getResources().getDisplayMetrics().density;

		// Landscape takes the max width and min height, and portrait takes the min width and max
		// height.
		if(Config.isLandscape(context))
		{
			width = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
			height = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		}
		else
		{
			width = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			height = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
		}

		// Cells come from the dp values, while width and height are dp times density, truncated:
		// 250 dp at density 2.0 gives xcells 3 and width 500.
		WidgetConfig.putInt(context, appWidgetId, ("xcells"), (cells(width)));
		WidgetConfig.putInt(context, appWidgetId, ("ycells"), (cells(height)));
		WidgetConfig.putInt(context, appWidgetId, ("width"), ((int) (width * density)));
		WidgetConfig.putInt(context, appWidgetId, "height", ((int) (height * density)));
	}

	private void setAppWidgetSize(Context context, int appWidgetId, int xcells, int ycells)
	{
		WidgetConfig.putInt(context, appWidgetId, ("xcells"), xcells);
		WidgetConfig.putInt(context, appWidgetId, ("ycells"), ycells);
	}
}
