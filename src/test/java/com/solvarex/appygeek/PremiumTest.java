/*
 * Walks the subscription screen from Settings through a refused purchase, a paid one and the
 * unsubscribe link, reading the status text, the button label, analytics events and dialogs after
 * each click. The product's paid state is set on BillingService from the test. Since BillingClient
 * is shared by the whole process, the @After step resets it so later tests start unsubscribed.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.flurry.android.FlurryAgent;
import com.solvarex.appygeek.billing.BillingClient;

/** The premium subscription through the store stand-in, unpaid, then paid from the test. */
public class PremiumTest extends JobSupport {

    /** BillingClient is one per process: the store unpaid again, and the client told so. */
    @After
    public void unpaid() {
        // Marking the product unpaid alone is not enough: the client must be refreshed and then
        // seen to drop the subscription.
        BillingService.setPaid("subscription2", false);
        BillingClient.getInstance(app).refresh(null);
        waitFor(() -> !BillingClient.getInstance(app).isSubscribed());
    }

    @Test
    public void subscribeOnceTheStoreIsPaid() throws Exception {
        SettingsTest.returningUser(app);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup();
        SettingsActivity settings = controller.get();
        SettingsTest.click(settings, "subscription");
        SubscriptionActivity subscription = SettingsTest.open(settings, SubscriptionActivity.class);
        TextView status = (TextView) subscription.findViewById(R.id.status);
        Button button = (Button) subscription.findViewById(R.id.subscribe);
        assertEquals("Not subscribed", status.getText().toString());
        assertEquals("Subscribe", button.getText().toString());

        // The store does not take the payment: nothing changes, and the refusal is reported.
        int reported = FlurryAgent.EVENTS.size();
        button.performClick();
        waitFor(() -> true);
        assertEquals("Not subscribed", status.getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
        String events = FlurryAgent.EVENTS.subList(reported, FlurryAgent.EVENTS.size()).toString();
        // The events list is the failure message, so a failed check shows what was logged.
        assertTrue(events, events.contains("subscription2") && events.contains("Not paid"));

        BillingService.setPaid("subscription2", true);
        button.performClick();
        waitFor(() -> true);
        AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Thank you for subscribing.", Shadows.shadowOf(thanks).getTitle().toString());
        assertEquals("Subscribed", status.getText().toString());
        assertEquals("Unsubscribe", button.getText().toString());
        assertTrue(BillingClient.getInstance(app).isPurchased("subscription2"));
        // Pausing and resuming Settings makes it read the subscription again, so its summary shows
        // the new state.
        controller.pause().resume();
        assertEquals("Subscribed", settings.findPreference("subscription").getSummary());

        // Unsubscribing is done in the store's page of the app.
        button.performClick();
        // Once subscribed, the same button opens the store page of the app's own package instead
        // of buying.
        assertEquals("market://details?id=com.solvarex.appygeek", Shadows.shadowOf(subscription).getNextStartedActivity().getDataString());
    }
}
