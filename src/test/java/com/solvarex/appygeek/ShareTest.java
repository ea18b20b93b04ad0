/*
 * Checks the share screen. With no app that takes shared text it shows a toast and finishes; after
 * two targets are registered in the package manager it shows a bottom sheet of them, and a pick
 * sends an ACTION_SEND intent to that package and finishes. args packs the screen's extras by
 * position, first a news alone, then news, image index and fullscreen flag. target registers each
 * receiving activity, and pick finds the sheet, taps the labelled entry, waits for the sheet to
 * close and returns the started intent. The no-target case must run before target is called.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.ext.content.IntentUtils;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;

/** The bottom sheet of share targets, for a news and for an image of the gallery. */
public class ShareTest extends UserJobSupport {

    @Test
    public void aPickedTargetGetsTheNewsLink() throws Exception {
        user();
        News news = API.getNews(app, Tag.makeTag(app, 301, "Baseball", 3, null), 3001, null);

        // No app to share with: a toast, and the screen closes.
        ShareActivity none = Robolectric.buildActivity(ShareActivity.class, args(news)).setup().get();
        // Nothing in the package manager accepts ACTION_SEND yet.
        assertEquals("No application found for this action.", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());

        // Registered only after the empty case, which needed no match at all.
        target("com.example.mail", "Mail");
        target("com.example.chat", "Chat");

        // From a news: [news].
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, args(news)).setup().get();
        Intent sent = pick(share, "Chat");
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.chat", sent.getComponent().getPackageName());
        // Title and share link are joined by a newline.
        assertEquals(news.title + "\n" + news.shareLink, sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.isFinishing());

        // From the gallery: [news, image index, fullscreen].
        ShareActivity image = Robolectric.buildActivity(ShareActivity.class, args(news, 0, true)).setup().get();
        sent = pick(image, "Mail");
        assertEquals("com.example.mail", sent.getComponent().getPackageName());
        // From the gallery the title goes in as the subject.
        assertEquals(news.title, sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(image.isFinishing());
    }

    private Intent args(Object... args) {
        Intent intent = new Intent(app, ShareActivity.class);
        // Keys follow the argument index: args(news, 0, true) puts news under arg0, 0 under arg1
        // and true under arg2.
        for (int i = 0; i < args.length; i++) IntentUtils.putExtra(intent, "arg" + i, args[i]);
        return intent;
    }

    /** An app on the device that takes shared text. */
    private void target(String packageName, String label) {
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        // nonLocalizedLabel is the label the sheet shows and pick matches on.
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // Implicit intents sent through startActivity resolve only to filters with
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The literal type always parses, so the checked exception is turned into an assertion
            // error.
            throw new AssertionError(e);
        }
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Taps the sheet's entry of that label; returns what the share screen started. */
    private Intent pick(ShareActivity share, String label) {
        // The sheet (a completion prompt may show over it).
        Dialog sheet = null;
        // Keeps the last showing dialog that is not an AlertDialog, so a prompt over the sheet is
        // skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && !(dialog instanceof AlertDialog)) sheet = dialog;
        AdapterView<?> grid = (AdapterView<?>) sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            android.view.View entry = grid.getAdapter().getView(i, null, grid);
            // Every entry with that label is clicked, as the loop does not stop at the first.
            if (label.equals(((TextView) entry.findViewById(com.cocosw.bottomsheet.R.id.bs_list_title)).getText().toString()))
                grid.performItemClick(entry, i, grid.getAdapter().getItemId(i));
        }
        // Copied into an effectively final local for the lambda.
        Dialog shown = sheet;
        // The share starts as the sheet closes; the waitFor result is ignored, and the started
        // intent is read either way.
        waitFor(() -> !shown.isShowing());
        return Shadows.shadowOf(share).getNextStartedActivity();
    }
}
