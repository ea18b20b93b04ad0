/*
 * Shows whether the user is subscribed and offers one button that either starts a purchase through
 * BillingClient or, for subscribers, calls openDetails. A purchase uses the promotional SKU while
 * the CMS "promo" end date lies in the future, and its listener records the outcome in Stats and
 * refreshes the status. m_subscribing is set while a purchase runs, so onResume does not count the
 * return from the purchase flow as a new settings visit. The FAQ text is filled with the app name
 * and the billing period.
 */
package com.solvarex.appygeek;

import android.ext.text.TextUtils;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.solvarex.appygeek.billing.BillingClient;
import com.solvarex.appygeek.billing.BillingListener;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.stats.Stats;

import java.text.SimpleDateFormat;

public class SubscriptionActivity extends BaseActivity {

    private BillingClient   m_client;
    private boolean         m_subscribing = false;

    @Override
    protected void onCreate(Bundle state, Object[] args) {
        setTitle(getString(R.string.subscription_title, getAppName()));

        // The night theme applies only when the screen is not shown as a dialog, and setTheme runs
        // before setContentView so the layout inflates with it.
        if (!isDialog() && isNightMode()) {
            setTheme(R.style.Theme_Black);
        }

        setContentView(R.layout.subscription);

        m_client = BillingClient.getInstance(this);
        if (!m_client.isSupported()) {
            showErrorMessage(getString(R.string.subscription_not_supported), true);
        }

        updateStatus();

        // Update FAQ to match user subscription status

        boolean yearly = isPremium() && isYearly();
        String period = getString(yearly ? R.string.subscription_year : R.string.subscription_month);

        TextView faq = (TextView) findViewById(R.id.faq);
        // "%s" becomes the app name and "@s" the period string chosen above.
        faq.setText(TextUtils.replaceAll(TextUtils.replaceAll(faq.getText(), "%s", getAppName()), "@s", period));
    }

    @Override
    protected void onResume(boolean restart) {
        super.onResume(restart);

        if (!isSubscribing()) {
            Stats.onOpenSettings("subscription");
        }
    }

    private void updateStatus() {
        boolean subscribed = m_client.isSubscribed();

        TextView status = (TextView) findViewById(R.id.status);
        status.setText(getString(subscribed ? R.string.subscribed : R.string.not_subscribed));

        Button subscribe = (Button) findViewById(R.id.subscribe);
        subscribe.setText(getString(!subscribed ? R.string.subscribe : R.string.unsubscribe));
        subscribe.setOnClickListener(this);
    }

    //
    // Subscription
    //

    private boolean isPromotion() {
        boolean promotion = false;

        try {
            String promo = API.getString("promo");
            // A missing string or an unparsable date throws and leaves promotion false. The date
            // parses to midnight at the start of that day in the default time zone, so the
            // promotion ends as that day begins.
            long end = new SimpleDateFormat("yyyy-MM-dd").parse(promo).getTime();
            if (API.currentTimeMillis() < end) {
                promotion = true;
            }
        } catch (Exception ignored) {
        }

        return promotion;
    }

    private void subscribe() {
        String sku = isPromotion() ? "promo2" : "subscription2";
        final String productId = sku;

        m_client.purchase(this, sku, true, new BillingListener() {
            @Override
            public void onSuccess() {
                showInformationMessage(getString(R.string.subscription_success), getString(R.string.subscribed), null);
                Stats.onSubscribe(productId, "subscription", "OK");
                onFinish();
            }

            @Override
            public void onFailure(String errorMessage) {
                Stats.onSubscribe(productId, "subscription", errorMessage);
                onFinish();
            }

            // Shared by success and failure, so the flag is cleared and the status and button
            // label are recomputed either way.
            private void onFinish() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        m_subscribing = false;
                    }
                });
                updateStatus();
            }
        });

        // Set after purchase is called; onResume checks it to skip the settings statistic while
        // the purchase is in progress.
        m_subscribing = true;
    }

    private void unsubscribe() {
        openDetails(this);
    }

    private boolean isSubscribing() {
        return m_subscribing;
    }

    private boolean isYearly() {
        return m_client.isPurchased("subscription2") || m_client.isPurchased("promo2");
    }

    //
    // On click
    //

    @Override
    protected boolean onClick(int id) {
        boolean handled = true;
        switch(id) {
            case R.id.subscribe:
                if (!m_client.isSubscribed()) {
                    subscribe();
                } else {
                    unsubscribe();
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

}
