package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.ext.content.IntentUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;

/** The moods dialog rates a news at the CMS; a tap on the news' own mood takes it back. */
public class MoodsTest extends UserJobSupport {

    @Test
    public void aMoodRatesTheNewsAndTheSameMoodTakesTheRateBack() throws Exception {
        user();
        Tag baseball = Tag.makeTag(app, 301, "Baseball", 3, null);

        MoodsActivity moods = open(API.getNews(app, baseball, 3001, null));
        ViewGroup row = moodsRow();
        assertEquals(API.getMoods(app).size(), row.getChildCount());
        row.getChildAt(1).performClick();
        assertTrue(waitFor(moods::isFinishing));
        assertTrue(waitFor(() -> rates().startsWith("[0,1,0")));

        // Again: the news' mood stands out with its count; tapping it takes the rate back.
        MoodsActivity again = open(API.getNews(app, baseball, 3001, null));
        row = moodsRow();
        ViewGroup love = (ViewGroup) row.getChildAt(1);
        assertEquals("1", ((TextView) love.getChildAt(love.getChildCount() - 1)).getText().toString());
        assertEquals(1f, love.getAlpha(), 0);
        assertEquals(0.4f, row.getChildAt(0).getAlpha(), 0.001);
        love.performClick();
        assertTrue(waitFor(again::isFinishing));
        assertTrue(waitFor(() -> rates().startsWith("[0,0,0")));
    }

    private MoodsActivity open(News news) {
        Intent intent = new Intent(app, MoodsActivity.class);
        IntentUtils.putExtra(intent, "arg0", news);
        return Robolectric.buildActivity(MoodsActivity.class, intent).setup().get();
    }

    /** The row of moods of the moods dialog (a completion prompt may show over it). */
    private static ViewGroup moodsRow() {
        ViewGroup row = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && !(dialog instanceof AlertDialog))
                row = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return row;
    }

    /** The mood counts of news 3001 at the CMS stand-in. */
    private String rates() {
        try {
            return new JSONObject(cms("news", "news_id=3001")).getJSONArray("news").getJSONObject(0).getJSONArray("rates").toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
