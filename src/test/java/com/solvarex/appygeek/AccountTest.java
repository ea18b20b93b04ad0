/*
 * Drives the account screen end to end under a French locale against the app's API. It covers
 * signing in through the sign-in dialog, following another profile, and reading profile tabs, plus
 * the completion steps and activity rows that open tag screens, and profile deep links. The
 * helpers build intents with positional extras arg0, arg1 and so on, run the main looper, and walk
 * view trees to find fields and row texts. waitFor wraps each check whose result depends on work
 * finishing later, and logIn signs in where a test needs an account.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.ext.content.IntentUtils;
import android.ext.widget.ViewSlider;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvarex.appygeek.accounts.Account;
import com.solvarex.appygeek.accounts.AccountManager;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Activity_;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;

/** The app's own account ("MR"): log in, follow someone, and the profiles that show it. */
@Config(qualifiers = "fr-rFR")
public class AccountTest extends UserDataSupport {

    /**
     * Each value goes in an extra named by its position, so intent(account, 0) sets arg0 to the
     * account and arg1 to 0.
     */
    private static Intent intent(Object... args) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AccountActivity.class);
        for (int i = 0; i < args.length; i++) IntentUtils.putExtra(intent, "arg" + i, args[i]);
        return intent;
    }

    private static AccountActivity start(Intent intent) {
        // setup takes the activity through create, start and resume, so its views exist on return.
        return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
    }

    private static void idle() {
        // Runs the main looper's queued tasks, such as a dialog shown after a click.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the values into the sign-in form's fields, in order, and presses OK. */
    private static void fillSignIn(String... values) {
        List<EditText> fields = new ArrayList<EditText>();
        // Fields are gathered depth first from the dialog's decor view, so the values fill them in
        // layout order: email, then password.
        collect(latestDialog().getWindow().getDecorView(), EditText.class, fields);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> void collect(View view, Class<T> cls, List<T> found) {
        // A view that matches is not searched further; only non-matching groups are walked into.
        if (cls.isInstance(view)) found.add((T) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), cls, found);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The list of the profile's tab page. */
    private static ListView tab(AccountActivity profile, int page) {
        // Each tab is a page of the slider, looked up by index, and its list has the id list.
        return (ListView) ((ViewSlider) profile.findViewById(R.id.slider)).getViewAt(page).findViewById(R.id.list);
    }

    /** The names of the tab's rows (accounts, tags) or its message. */
    private static ArrayList<String> rows(ListView list) {
        ArrayList<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<TextView> texts = new ArrayList<TextView>();
            // Each row is inflated fresh, with no recycled view, and its first TextView in
            // depth-first order is taken as the row's name.
            collect(list.getAdapter().getView(i, null, list), TextView.class, texts);
            rows.add(texts.get(0).getText().toString());
        }
        return rows;
    }

    private void logIn(String email, String password) {
        AccountActivity register = start(intent());
        // connect opens the sign-in dialog; idle lets it show before fillSignIn looks for it.
        register.findViewById(R.id.connect).performClick();
        idle();
        fillSignIn(email, password);
    }

    @Test
    public void logInFollowAndSeeItOnTheProfiles() throws Exception {
        // Nobody signed in: the register screen. A wrong password is refused.
        AccountActivity register = start(intent());
        // The visible create button marks the register screen shown to someone not signed in.
        assertEquals(View.VISIBLE, register.findViewById(R.id.create).getVisibility());
        register.findViewById(R.id.connect).performClick();
        idle();
        fillSignIn("luc@example.com", "wrong");
        // The progress dialog goes, the server's answer comes.
        assertTrue(waitFor(() -> "Wrong password".equals(String.valueOf(Shadows.shadowOf(latestDialog()).getMessage()))));
        assertNull(AccountManager.getAccount(app));
        assertFalse(register.isFinishing());

        register.findViewById(R.id.connect).performClick();
        idle();
        fillSignIn("luc@example.com", "secret");
        assertTrue(waitFor(() -> AccountManager.getAccount(app) != null));
        assertEquals("a3", AccountManager.getAccount(app).id);
        // A successful sign-in also closes the register screen.
        assertTrue(waitFor(register::isFinishing));

        // Someone's profile: follow her.
        AccountActivity claire = start(intent(new Account("a1", "", ""), 0));
        // The account passed has only an id; the name appears once the profile has loaded.
        assertTrue(waitFor(() -> text(claire, R.id.name).equals("Claire Martin")));
        claire.findViewById(R.id.follow).performClick();
        idle();
        // The button text changes right after the click, while the server's follower list is
        // checked separately below.
        assertEquals(app.getString(R.string.account_following), text(claire, R.id.follow));
        assertTrue(waitFor(() -> {
            // An exception while the follow is still being sent counts as not yet, so waitFor
            // keeps trying.
            try { return API.getAccount(app, new Account("a1", "", "")).followers.length == 1; } catch (Exception e) { return false; }
        }));
        // a3 is the signed-in account's id, so the new follower is the user who clicked.
        assertArrayEquals(new String[] { "a3" }, API.getAccount(app, new Account("a1", "", "")).followers);

        // One's own profile, with her among the followings.
        AccountActivity mine = start(intent());
        assertEquals("Luc Bernard", text(mine, R.id.name));
        // Tab 2 lists the people this profile follows.
        mine.onTabChanged(2);
        assertTrue(waitFor(() -> rows(tab(mine, 2)).contains("Claire Martin")));
    }

    /** The fake tags the account screens open (completion steps, a news of an activity) have their names. */
    @Test
    public void fakeTagsOpenedFromAccountScreensHaveNames() throws Exception {
        logIn("luc@example.com", "secret");
        assertTrue(waitFor(() -> AccountManager.getAccount(app) != null));

        // With 4 as its only argument the screen shows the completion steps list.
        AccountActivity complete = start(intent(4));
        ListView steps = (ListView) complete.findViewById(R.id.list);
        String[] expected = { "Moods", "Trending articles" };
        for (int step = 2; step <= 3; step++) {
            // Rows are one ahead of steps, so step 2 is row 3; each step's action button starts an
            // activity whose first argument is a fake tag.
            steps.getAdapter().getView(step + 1, null, steps).findViewById(R.id.action).performClick();
            Intent next = Shadows.shadowOf(complete).getNextStartedActivity();
            // Steps 2 and 3 map to expected[0] and expected[1].
            assertEquals(expected[step - 2], ((Tag) next.getExtras().get("arg0")).name);
        }

        // A mood given to a news is an activity of the profile, which opens that news.
        Tag football = Tag.makeTag(app, 101, "Football", 1, null);
        News news = API.getNews(app, football, 1006, null);
        // Rating the news with 1 gives it a mood, which should appear as an activity of the
        // signed-in profile.
        API.rateNews(app, news, 1);
        assertTrue(waitFor(() -> {
            try { return !API.getActivities(app, AccountManager.getAccount(app), 0, 20).isEmpty(); } catch (Exception e) { return false; }
        }));
        AccountActivity mine = start(intent());
        ListView activities = tab(mine, 0);
        // Row 0 is not taken as the activity; the wait is for a second row that is an Activity_.
        assertTrue(waitFor(() -> activities.getAdapter().getCount() > 1 && activities.getAdapter().getItem(1) instanceof Activity_));
        // performItemClick takes the row view, its position and its id, here 1 and 1.
        activities.performItemClick(activities.getAdapter().getView(1, null, activities), 1, 1);
        Intent reader = Shadows.shadowOf(mine).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), reader.getComponent().getClassName());
        // The news reader gets a fake tag named Activities as its first argument.
        assertEquals("Activities", ((Tag) reader.getExtras().get("arg0")).name);
    }

    /** A profile link naming the topics tab shows the person's topics. */
    @Test
    public void profileLinkOpensOnTheTopicsTab() throws Exception {
        // The link uses the app's own scheme with the profile host, id a1 and tab 3; resolving it
        // checks that the manifest routes it to AccountActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.app_scheme) + "://profile?id=a1&tab=3"));
        assertEquals(AccountActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        AccountActivity claire = start(link);
        // The name view may not exist until the profile loads, hence the null check before reading
        // its text.
        assertTrue(waitFor(() -> claire.findViewById(R.id.name) != null && text(claire, R.id.name).equals("Claire Martin")));
        // Tab 3 holds the person's topics, here two tags in this order.
        assertTrue(waitFor(() -> rows(tab(claire, 3)).equals(java.util.Arrays.asList("Football", "Politique"))));

        // A tab that the profile does not have opens the first one.
        AccountActivity past = start(new Intent(link).setData(Uri.parse(app.getString(R.string.app_scheme) + "://profile?id=a1&tab=7")));
        assertTrue(waitFor(() -> past.findViewById(R.id.name) != null && text(past, R.id.name).equals("Claire Martin")));
        // tab=7 is past the last tab, so the slider stays at index 0.
        assertEquals(0, ((ViewSlider) past.findViewById(R.id.slider)).getCurrentViewIndex());
    }
}
