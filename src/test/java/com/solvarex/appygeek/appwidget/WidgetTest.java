/*
 * Exercises WidgetProvider through a test subclass that logs each onUpdate, onResize and onDelete
 * call with the size WidgetConfig holds for that widget. Two widgets are bound on a portrait xhdpi
 * screen. The provider then receives update, Samsung resize, options-changed, an extra-less resize
 * and delete broadcasts, and the test compares the logged sizes. Next it checks WidgetConfig's
 * per-widget tag and its default. It then checks that WidgetDatabase keeps a flow on disk,
 * emptying the FLOWS cache so that loadFlow must read it back. Clearing widget 7's config and flow
 * resets its size and tag, and the file widget-7.xml must be gone.
 */
package com.solvarex.appygeek.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.ext.net.HttpClient;
import android.os.Bundle;
import android.util.SparseArray;

import com.solvarex.appygeek.JobSupport;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;

/** The home-screen widget base keeps each widget's size, tag and flow. */
@Config(qualifiers = "port-xhdpi")
public class WidgetTest extends JobSupport {

    /** A widget of the app as a concrete provider would be (none is in the app): it notes what the base hands on. */
    public static class Provider extends WidgetProvider {
        /**
         * Calls in the order the base hands them on; the test compares the whole list.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onUpdate(Context context, int[] ids) {
            for (int id : ids) calls.add("update " + id + " " + size(context, id));
        }

        @Override
        protected void onResize(Context context, int id) {
            calls.add("resize " + id + " " + size(context, id));
        }

        @Override
        protected void onDelete(Context context, int[] ids) {
            for (int id : ids) calls.add("delete " + id);
        }

        /**
         * Formats xcells x ycells and width x height from WidgetConfig, with -1 for any key not
         * stored; a cleared widget gives -1x-1 -1x-1.
         */
        static String size(Context context, int id) {
            return WidgetConfig.getInt(context, id, "xcells", -1) + "x" + WidgetConfig.getInt(context, id, "ycells", -1)
                    + " " + WidgetConfig.getInt(context, id, "width", -1) + "x" + WidgetConfig.getInt(context, id, "height", -1);
        }
    }

    /**
     * The four OPTION_APPWIDGET size bounds in dp, as a launcher passes them when binding or
     * resizing a widget.
     */
    private static Bundle options(int minWidth, int maxWidth, int minHeight, int maxHeight) {
        Bundle b = new Bundle();
        b.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        b.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxWidth);
        b.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
        b.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
        return b;
    }

    @Test
    public void widgetsKeepTheirSizeTagAndFlow() throws Exception {
        // The launcher places two widgets (sizes in dp; portrait takes min width and max height).
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ComponentName cn = new ComponentName(app, Provider.class);
        // Robolectric's AppWidgetManager refuses to bind unless this is allowed, and
        // bindAppWidgetIdIfAllowed would then return false.
        Shadows.shadowOf(manager).setAllowedToBindAppWidgets(true);
        // Widget 7: in portrait the min width of 146 dp and the max height of 146 dp become
        // 292x292 px at 2 px per dp on xhdpi, logged with 2x2 cells.
        manager.bindAppWidgetIdIfAllowed(7, cn, options(146, 160, 130, 146));
        // Widget 8: 294 dp wide and 72 dp high become 588x144 px, logged with 4x1 cells.
        manager.bindAppWidgetIdIfAllowed(8, cn, options(294, 320, 60, 72));

        // The system's broadcasts, and a Samsung resize without its extras.
        Provider provider = new Provider();
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7, 8}));
        // This resize carries only the cell spans, so widget 7 logs 4x3 while its pixel size stays
        // 292x292.
        provider.onReceive(app, new Intent("com.sec.android.widgetapp.APPWIDGET_RESIZE").putExtra("widgetId", 7).putExtra("widgetspanx", 4).putExtra("widgetspany", 3));
        // New options for widget 8: a min width of 220 dp and a max height of 146 dp become
        // 440x292 px and 3x2 cells.
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options(220, 240, 100, 146)));
        // Without widgetId the resize still reaches onResize, for id 0 with 1x1 cells and no
        // stored pixel size.
        provider.onReceive(app, new Intent("com.sec.android.widgetapp.APPWIDGET_RESIZE"));
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8));
        assertEquals(Arrays.asList("update 7 2x2 292x292", "update 8 4x1 588x144", "resize 7 4x3 292x292", "resize 8 3x2 440x292",
                "resize 0 1x1 -1x-1", "delete 8"), provider.calls);

        // Widget 7 follows Football; widget 8 keeps the default tag.
        WidgetConfig.setTag(app, 7, Tag.makeTag(101, "Football", 1, null));
        Tag football = WidgetConfig.getTag(app, 7);
        assertEquals(101, football.id);
        assertEquals("Football", football.name);
        assertEquals(1, football.regionId);
        // A widget with no tag set reads the default tag id -1005.
        assertEquals(-1005, WidgetConfig.getTag(app, 8).id);

        // Widget 7's flow from the CMS, kept on disk and read back as after a restart.
        HttpClient.setEnabled(app, true);
        API.getSession(app, "test");
        // Three news are fetched so that each can be compared field by field after the round trip
        // through the disk.
        ArrayList<News> flow = API.getFlow(app, football, 1, 0, 3, false);
        assertEquals(3, flow.size());
        WidgetDatabase.saveFlow(app, 7, flow);
        // Emptying the static FLOWS cache by reflection makes loadFlow read what saveFlow wrote
        // instead of the kept list.
        Field flows = WidgetDatabase.class.getDeclaredField("FLOWS");
        flows.setAccessible(true);
        ((SparseArray<?>) flows.get(null)).clear();
        ArrayList<News> read = WidgetDatabase.loadFlow(app, 7);
        assertEquals(3, read.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(flow.get(i).id, read.get(i).id);
            assertEquals(flow.get(i).title, read.get(i).title);
            // The first media URL is compared as well, so nested media must survive the save too.
            assertEquals(flow.get(i).medias.get(0).url, read.get(i).medias.get(0).url);
        }
        // A widget with no saved flow loads an empty list, not null.
        assertTrue(WidgetDatabase.loadFlow(app, 8).isEmpty());

        // Removing widget 7 drops its settings and its flow.
        WidgetConfig.clear(app, 7);
        WidgetDatabase.removeFlow(app, 7);
        // After clear, every size key falls back to -1.
        assertEquals("-1x-1 -1x-1", Provider.size(app, 7));
        assertEquals(-1005, WidgetConfig.getTag(app, 7).id);
        assertTrue(!app.getFileStreamPath("widget-7.xml").exists());
    }
}
