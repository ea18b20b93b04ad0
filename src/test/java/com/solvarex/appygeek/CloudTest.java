/*
 * Opens CloudActivity for a tag and then for a single news, each passed as the arg0 extra, and
 * checks the words, font sizes and tap targets of the cloud it shows. A signed-in user and region
 * 1's config are set up before any cloud is built. The tag cloud fills after a background load, so
 * its text is awaited before its spans are read.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import android.content.Intent;
import android.ext.content.IntentUtils;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;

/** The tag cloud of a tag (the tags of its latest news) and of a news (its tags). */
public class CloudTest extends UserJobSupport {

    @Test
    public void cloudOfATagAndOfANewsOpensTheFlowOfATappedTag() throws Exception {
        user();
        API.getConfig(app, 1);
        // Élections: its news carry Politique twice and Résultats once; the tag itself stays out.
        Tag elections = Tag.makeTag(app, 110, "Élections", 1, null);
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class, args(elections)).setup().get();
        TextView text = (TextView) cloud.findViewById(R.id.cloud);
        // The cloud text arrives after a background load, so it is polled until it is non-empty.
        assertTrue(waitFor(() -> text.getText().length() > 0));
        assertEquals("Politique   Résultats   ", text.getText().toString());
        Spanned spanned = (Spanned) text.getText();
        AbsoluteSizeSpan[] sizes = spanned.getSpans(0, spanned.length(), AbsoluteSizeSpan.class);
        // Size follows frequency: Politique, carried twice, gets the 32 span and Résultats,
        // carried once, the 14 span.
        assertEquals(32, sizes[0].getSize());
        assertEquals(14, sizes[1].getSize());

        // The second clickable span is Résultats; tapping it must start the flow of that tag,
        // whose id is 111.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[1].onClick(text);
        Intent flow = Shadows.shadowOf(cloud).getNextStartedActivity();
        assertEquals(FlowActivity.class.getName(), flow.getComponent().getClassName());
        assertEquals(111, ((Tag) IntentUtils.getIntentExtra(flow, "arg0", Tag.class.getClassLoader())).id);

        // A news: each of its tags once.
        News news = API.getNews(app, elections, 1009, null);
        CloudActivity newsCloud = Robolectric.buildActivity(CloudActivity.class, args(news)).setup().get();
        // Words are split on runs of spaces because the cloud separates them with several, as the
        // three spaces above show.
        String[] names = ((TextView) newsCloud.findViewById(R.id.cloud)).getText().toString().split(" +");
        assertArrayEquals(new String[] { "Élections", "Résultats", "Politique" }, names);
    }

    /**
     * Wraps arg, a Tag or a News here, as the arg0 extra, leaving the choice of extra type to
     * IntentUtils.putExtra.
     */
    private Intent args(Object arg) {
        Intent intent = new Intent(app, CloudActivity.class);
        IntentUtils.putExtra(intent, "arg0", arg);
        return intent;
    }
}
