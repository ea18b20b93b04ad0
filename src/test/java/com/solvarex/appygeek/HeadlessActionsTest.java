/*
 * Starts ServiceActivity with positional extras, the first naming the action, and checks what each
 * action leaves behind. favorite stores tag 301 locally and on the CMS and finishes at once;
 * notifs stays open until its dialog is accepted, then turns on notifications for tag 302; save
 * stores a news locally and finishes. Local and CMS writes happen in the background, so they are
 * polled.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.ext.content.IntentUtils;
import android.os.Looper;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.db.Database;
import com.solvarex.appygeek.notifs.Notifications;

/** ServiceActivity runs the action its first argument names (favorite, notifs, save), then finishes. */
public class HeadlessActionsTest extends UserDataSupport {

    private ServiceActivity run(Object... args) {
        Intent intent = new Intent(app, ServiceActivity.class);
        // Each argument becomes arg0, arg1 and so on, in call order.
        for (int i = 0; i < args.length; i++) IntentUtils.putExtra(intent, "arg" + i, args[i]);
        return Robolectric.buildActivity(ServiceActivity.class, intent).setup().get();
    }

    /** The shown dialog with that title (the profile-completion dialog comes on top of it). */
    private static AlertDialog dialog(String title) {
        // Searches every shown dialog by title instead of taking the latest, since another dialog
        // may sit on top.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && title.equals(String.valueOf(Shadows.shadowOf((AlertDialog) dialog).getTitle()))) return (AlertDialog) dialog;
        throw new AssertionError("no dialog " + title);
    }

    /** The news of the CMS's "all my topics" flow, made of the favorites it was sent. */
    private ArrayList<Integer> cmsMyTopics() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        try {
            for (News news : API.getFlow(app, Tag.makeTag(app, -1001, null, 0, null), 1, 0, 50, false)) ids.add(news.id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Ids keep the CMS's order; the check below involves one id only.
        return ids;
    }

    @Test
    public void favoriteNotificationsAndSave() throws Exception {
        ServiceActivity favorite = run("favorite", "301", "Baseball");
        assertTrue(favorite.isFinishing());
        assertEquals(app.getString(R.string.favorite_added), ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> Database.loadFavorites(app).size() == 1));
        assertEquals(301, Database.loadFavorites(app).get(0).id);
        assertTrue(waitFor(() -> cmsMyTopics().equals(Arrays.asList(3001))));

        // Notifications of a topic are turned on once the user agrees.
        ServiceActivity notifs = run("notifs", "302", "Elections");
        // Still running, because it waits for the user's answer in the dialog.
        assertFalse(notifs.isFinishing());
        dialog(app.getString(R.string.tuto_notifs_title)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive click posted, after which the activity has finished.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifs.isFinishing());
        assertTrue(Notifications.isNotificationsEnabled(app, 302));

        // Takes the first news of tag -1000's flow, read five at most, as the one to save.
        News news = API.getFlow(app, Tag.makeTag(app, -1000, null, 0, null), 1, 0, 5, false).get(0);
        assertTrue(run("save", news).isFinishing());
        assertEquals(app.getString(R.string.news_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> Database.loadNews(app).size() == 1));
        assertEquals(news.id, Database.loadNews(app).get(0).id);
    }
}
