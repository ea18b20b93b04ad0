/*
 * Drives WizardActivity, opened with source=launcher, in its two variants. In the default variant
 * a topic must be picked from the results grid before Done works. Done then opens HomeActivity,
 * ends the pending state, sets the catalog flag in Home's preferences and saves the topic as the
 * only favorite. With the test type set to 0, the sign-in layout shows instead. There an empty
 * password gives an error dialog, a valid sign-in opens Home with the account set, and Later skips
 * to Home. signIn and collect fill the dialog by walking its view tree.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.ext.preference.Preferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.solvarex.appygeek.accounts.AccountManager;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.db.Database;

/** The first-run wizard, as the splash starts it. */
public class WizardTest extends ScreenJobSupport {

    private WizardActivity startWizard() {
        Intent intent = new Intent(app, WizardActivity.class).putExtra("source", "launcher");
        return Robolectric.buildActivity(WizardActivity.class, intent).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the next screen
     * started and null once none is left.
     */
    private String nextScreen(WizardActivity wizard) {
        Intent next = Shadows.shadowOf(wizard).getNextStartedActivity();
        return next != null ? next.getComponent().getClassName() : null;
    }

    @Test
    public void modeAPicksTopicsAndOpensHome() throws Exception {
        returning();
        WizardActivity wizard = startWizard();
        GridView topics = (GridView) wizard.findViewById(R.id.results);
        // The grid's adapter can still be null or empty when setup returns, so the test waits for
        // the first topics.
        assertTrue(waitFor(() -> topics.getAdapter() != null && topics.getAdapter().getCount() > 0));

        wizard.findViewById(R.id.done).performClick(); // no topic picked yet
        // Done with nothing picked only shows the wizard_warning toast and leaves the wizard open.
        assertEquals(wizard.getString(R.string.wizard_warning), ShadowToast.getTextOfLatestToast());
        assertFalse(wizard.isFinishing());

        Tag picked = (Tag) topics.getAdapter().getItem(0);
        // performItemClick needs an item view, which is built here from the adapter for position
        // 0.
        topics.performItemClick(topics.getAdapter().getView(0, null, topics), 0, 0);
        wizard.findViewById(R.id.done).performClick();
        assertEquals(HomeActivity.class.getName(), nextScreen(wizard));
        assertTrue(wizard.isFinishing());
        // Finishing the wizard clears its pending flag, so it will not be shown again.
        assertFalse(WizardActivity.isPending(app));
        assertTrue(Preferences.getSharedPreferences(app, HomeActivity.class).getBoolean("catalog", false));
        // The favorite can be saved after Done returns, so the test waits before requiring the
        // list to be exactly the picked tag.
        waitFor(() -> Database.loadFavorites(app).contains(picked));
        assertEquals(List.of(picked), Database.loadFavorites(app));
    }

    @Test
    public void modeBSignsInOrSkips() throws Exception {
        returning();
        com.solvarex.appygeek.test.Test.setType(app, 0); // the A/B bucket of the account wizard
        WizardActivity wizard = startWizard();
        assertNotNull(wizard.findViewById(R.id.create)); // the sign-in layout

        wizard.findViewById(R.id.connect).performClick();
        signIn("claire@example.com", ""); // no password
        // ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly; otherwise the
        // progress shown during the sign-in would match.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        assertEquals("E-mail and password are required", Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissing the error starts no screen and leaves the wizard in place.
        assertNull(nextScreen(wizard));

        wizard.findViewById(R.id.connect).performClick();
        signIn("claire@example.com", "secret");
        // The sign-in finishes the wizard asynchronously, hence the wait before the next screen is
        // read.
        assertTrue(waitFor(() -> wizard.isFinishing()));
        assertEquals(HomeActivity.class.getName(), nextScreen(wizard));
        assertEquals("Claire", AccountManager.getAccount(app).firstName);

        // A fresh wizard checks the Later path: it goes straight to Home and clears the pending
        // state.
        WizardActivity skipped = startWizard();
        skipped.findViewById(R.id.later).performClick();
        assertEquals(HomeActivity.class.getName(), nextScreen(skipped));
        assertFalse(WizardActivity.isPending(app));
    }

    /** Fills the e-mail and password of the sign-in dialog and confirms. */
    private static void signIn(String email, String password) {
        // The latest dialog is the one Connect opened; a cast fails if another kind of dialog came
        // last.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<EditText>();
        collect(dialog.getWindow().getDecorView(), fields);
        // The first EditText found takes the e-mail and the second the password; a dialog with
        // fewer than two fields throws IndexOutOfBoundsException.
        fields.get(0).setText(email);
        fields.get(1).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void collect(View view, List<EditText> fields) {
        // Depth-first, a view is added before its children are visited, so the fields come in
        // layout order.
        if (view instanceof EditText) fields.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), fields);
    }
}
