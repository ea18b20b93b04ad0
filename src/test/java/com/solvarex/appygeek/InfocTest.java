package com.solvarex.appygeek;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.cmcm.infoc.ReportHelper;
import com.solvarex.appygeek.advert.TestAdvertView;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.stats.Stats;

/** The infoc records of a visit to a flow (active, adtrace, apptime, readnum) reach the stand-in. */
public class InfocTest extends JobSupport {

    @Before
    public void returningReader() throws Exception {
        startedReader();
        // Over the whole JVM: Stats counts the started screens (those of earlier tests never
        // stopped), ReportHelper the news seen, and the Test network fails every 4th load.
        Field count = Stats.class.getDeclaredField("m_count");
        count.setAccessible(true);
        count.setInt(null, 0);
        ReportHelper.getInstance().reset();
        Field rnd = TestAdvertView.class.getDeclaredField("RND");
        rnd.setAccessible(true);
        rnd.setInt(null, 0);
    }

    /** The records the stand-in received, as "table data". */
    private List<String> records() throws Exception {
        List<String> records = new ArrayList<String>();
        try (InputStream in = new URL("http://localhost:" + port + "/infoc").openStream()) {
            JSONArray list = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("records");
            for (int i = 0; i < list.length(); i++)
                records.add(list.getJSONObject(i).getString("table") + " " + list.getJSONObject(i).getString("data"));
        }
        return records;
    }

    private static boolean has(List<String> records, String table, String field) {
        return records.stream().anyMatch(r -> r.startsWith(table + " ") && ("&" + r.substring(table.length() + 1) + "&").contains("&" + field + "&"));
    }

    @Test
    public void aVisitToAFlowIsReported() throws Exception {
        Tag football = Tag.makeTag(app, 101, "Football", 1, null);
        ActivityController<FlowActivity> controller = Robolectric.buildActivity(FlowActivity.class,
                new Intent(app, FlowActivity.class).putExtra("arg0", football)).setup();
        FlowActivity flow = controller.get();
        assertTrue(waitFor(() -> flow.m_flow.getCount() >= 3));
        // The three news (and any native ad) are shown, the banner loads; two seconds later the reader leaves the app.
        ListView list = (ListView) flow.findViewById(R.id.list);
        for (int i = 0; i < flow.m_flow.getCount(); i++) flow.m_flow.getAdapter().getView(i, null, list);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.pause().stop();

        assertTrue(waitFor(() -> {
            try {
                return has(records(), "newsrepublicsohu_readnum", "source=2");
            } catch (Exception e) {
                return false;
            }
        }));
        List<String> records = records();
        assertTrue(records.toString(), has(records, "newsrepublicsohu_active", "ctype=2"));
        // The banner loaded: status 2 (success) at position 2 (banner).
        assertTrue(records.toString(), has(records, "newsrepublicsohu_adtrace", "status=2") && has(records, "newsrepublicsohu_adtrace", "pos=2"));
        // Time in the app (feature 3) and in flows (feature 1).
        assertTrue(records.toString(), has(records, "newsrepublicsohu_apptime", "feature=3") && has(records, "newsrepublicsohu_apptime", "feature=1"));
        assertTrue(records.toString(), has(records, "newsrepublicsohu_readnum", "view=3"));
    }
}
