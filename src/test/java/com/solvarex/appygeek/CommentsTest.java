/*
 * Opens news 1001 from the Football flow, waits until its comment count settles at four, then
 * drives its comment button. Offline the button only shows a toast; online it opens an
 * FbCommentsBox whose WebView loads the CMS comments page for that article. A comment is then
 * posted straight to the CMS and, once the box is dismissed, the news must show five comments and
 * the new text. The count is read again after every AsyncTask has finished, because the reader's
 * refresh of its flow runs in the background.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.ext.content.IntentUtils;
import android.ext.widget.ViewSlider;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.android.helpers.FbCommentsBox;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Item;
import com.solvarex.appygeek.cms.Tag;

/** A news shows its comment count from the CMS; its comments box takes a comment. */
public class CommentsTest extends UserJobSupport {

    @Test
    public void aCommentPostedInTheBoxShowsOnTheNews() throws Exception {
        user();
        API.getConfig(app, 1);
        Tag football = Tag.makeTag(app, 101, "Football", 1, null);
        Intent intent = new Intent(app, NewsActivity.class);
        // Opened from its flow, as a tap in the flow opens it: the reader's start refreshes that flow.
        Object[] args = { football, 1, new java.util.ArrayList<Item>(API.getFlow(app, football, 1, 0, 20, false)), 1001 };
        // The four values go in as arg0 to arg3 by position: the tag, the value 1, the flow list
        // and the id of the news to show.
        for (int i = 0; i < args.length; i++) IntentUtils.putExtra(intent, "arg" + i, args[i]);
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        ViewSlider slider = (ViewSlider) news.findViewById(R.id.slider);
        // The current page may not exist yet when polling starts, hence the null check before its
        // comment label is read.
        assertTrue(waitFor(() -> slider.getCurrentView() != null && "4 comments".equals(text(slider, R.id.comment))));
        // Once the reader's refresh of its flow is over, the fetched count stays.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waiting for no active pool task, then idling the main looper, lets any result the
        // refresh posted land before the count is read again.
        assertTrue(waitFor(() -> tasks.getActiveCount() == 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4 comments", text(slider, R.id.comment));
        View comment = slider.getCurrentView().findViewById(R.id.comment);
        assertEquals(View.VISIBLE, comment.getVisibility());

        // Offline: a message, no box.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the network info so it can be put back after the offline check.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        // The dialog count taken before the click proves that no box opened while offline.
        int dialogs = ShadowDialog.getShownDialogs().size();
        comment.performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        Shadows.shadowOf(cm).setActiveNetworkInfo(online);

        comment.performClick();
        // The latest dialog is the comments box only because the offline click opened none.
        FbCommentsBox box = (FbCommentsBox) ShadowDialog.getLatestDialog();
        assertTrue(box.isShowing());
        WebView page = webViewIn(box);
        // The URL last loaded in the box's WebView must target the comments page, with the article
        // id and the article's web link as href.
        Uri loaded = Uri.parse(Shadows.shadowOf(page).getLastLoadedUrl());
        assertEquals("/comments/box", loaded.getPath());
        assertEquals("1001", loaded.getQueryParameter("article_id"));
        assertTrue(loaded.getQueryParameter("href").contains("/Web/Article?articleid=1001"));

        // The person posts in the page (its form goes to the CMS), then closes the box.
        cms("comments/box", "article_id=1001&text=Belle+finale");
        box.dismiss();
        // The count is polled after dismissal, when the news must show the posted comment as its
        // fifth.
        assertTrue(waitFor(() -> "5 comments".equals(text(slider, R.id.comment))));
        assertEquals("Belle finale", text(slider, R.id.comments));
    }

    private static String text(ViewSlider slider, int id) {
        return ((TextView) slider.getCurrentView().findViewById(id)).getText().toString();
    }

    /**
     * Searches the dialog's decor view depth-first and returns the first WebView, or null when it
     * holds none.
     */
    private static WebView webViewIn(Dialog dialog) {
        return find(dialog.getWindow().getDecorView());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        // The instanceof test in the loop condition ends the loop at once for a plain View, so a
        // leaf that is not a WebView returns null.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
