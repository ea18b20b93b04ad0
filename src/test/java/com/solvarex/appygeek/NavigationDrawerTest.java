/*
 * Opens the home screen's navigation drawer with the Up button and taps its items one by one,
 * checking which screen or tab each leads to, first signed out and then after an account is synced
 * and stored. Drawer items are found by their tag, which holds the item's id, through a
 * depth-first search of the window's views.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.solvarex.appygeek.accounts.Account;
import com.solvarex.appygeek.accounts.AccountManager;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Tag;

/** The navigation drawer of the home screen. */
@Config(qualifiers = "fr-rFR")
public class NavigationDrawerTest extends ScreenJobSupport {

    /**
     * Depth-first in child order, so the first view whose tag equals the id wins; null when none
     * does.
     */
    private static View item(View view, int id) {
        if (Integer.valueOf(id).equals(view.getTag())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = item(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }

    /** Opens the drawer with the Up button and taps the item id; what that started. */
    private static Intent choose(HomeActivity home, int id) {
        home.onNavigateUp();
        item(home.getWindow().getDecorView(), id).performClick();
        // A condition that is true at once makes waitFor idle the main looper exactly once,
        // letting the tap's posted work run.
        waitFor(() -> true);
        return Shadows.shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void drawerItemsLeadToTheirScreens() throws Exception {
        returning(tag(101, "Football", 1), tag(105, "Économie", 1));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(home);
        home.onNavigateUp();
        View items = (View) item(home.getWindow().getDecorView(), R.id.settings).getParent();
        // The parent of the settings item holds every drawer row; the favorite topics sit between
        // Home and Saved news.
        assertEquals(List.of("Sign in", "Home", "Économie", "Football", "Saved news", "Catalog", "Settings"), texts(items));

        // The account item starts no screen but switches home to its fourth tab.
        assertNull(choose(home, R.id.account));
        assertEquals(3, home.getCurrentItem());

        while (InterstitialActivity.isCapping()); // the adverts' capping used up
        Intent advert = choose(home, 101);
        assertEquals(InterstitialActivity.class.getName(), advert.getComponent().getClassName());
        // Cancelling the advert opens nothing, while a RESULT_OK result below goes on to the
        // topic's flow.
        shadow.receiveResult(advert, Activity.RESULT_CANCELED, null); // back out of the advert
        assertNull(shadow.getNextStartedActivity());
        advert = choose(home, 101);
        shadow.receiveResult(advert, Activity.RESULT_OK, null);
        Intent flow = shadow.getNextStartedActivity();
        assertEquals(FlowActivity.class.getName(), flow.getComponent().getClassName());
        assertEquals(101, ((Tag) flow.getParcelableExtra("arg0")).id);

        // Saved news opens a flow on the tag with id -1002.
        assertEquals(-1002, ((Tag) choose(home, R.id.save).getParcelableExtra("arg0")).id);
        assertEquals(CatalogActivity.class.getName(), choose(home, R.id.catalog).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), choose(home, R.id.settings).getComponent().getClassName());

        // Signed in: the profile takes the place of the account item.
        Account claire = new Account();
        claire.provider = "MR";
        claire.email = "claire@example.com";
        claire.password = "secret";
        AccountManager.setAccount(app, API.syncAccount(app, claire));
        // Built anew so that the drawer is filled for the signed-in account.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onNavigateUp();
        items = (View) item(home.getWindow().getDecorView(), R.id.settings).getParent();
        assertEquals(List.of("Claire Martin", "Expert"), texts(items).subList(0, 2));
        assertNull(choose(home, R.id.profile));
        assertEquals(3, home.getCurrentItem());
        Intent edit = choose(home, R.id.edit);
        assertEquals(AccountActivity.Dialog.class.getName(), edit.getComponent().getClassName());
        assertEquals(2, edit.getIntExtra("arg0", 0));
    }
}
