/*
 * Builds a titleless Dialog with one tappable column per mood, showing the mood's icon or, without
 * one, its id, over the news' count for that mood. A tap changes the user's rate through the
 * activity, logs it to Stats, and dismisses the dialog. Every dismissal, by tap or by back, calls
 * onMoodsChanged. With an anchor, the window's gravity and offset are set so the dialog sits
 * beside the anchor instead of in the centre.
 */
package com.solvarex.appygeek.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Mood;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.stats.Stats;

/**
 * A row of the moods (1 to API.getMoods().size()) with the count of each for a news. A tap
 * rates the news with that mood, or takes the rate back if it is the news' mood already. The
 * activity's onMoodsChanged follows when the dialog closes.
 */
public class MoodsDialog
{
    private final BaseActivity m_activity;

    public MoodsDialog(BaseActivity activity)
    {
        m_activity = activity;
    }

    public void show(News news)
    {
        show(news, null);
    }

    /**
     * anchor (if any) is the view the dialog shows above, or below when it is in the upper half.
     */
    public void show(final News news, View anchor)
    {
        final Dialog dialog = new Dialog(m_activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(m_activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        int padding = m_activity.dip(8);
        layout.setPadding(padding, padding, padding, padding);

        // 0 means the news is not rated yet; this value is fixed for the life of the dialog.
        final int rate = m_activity.getNewsRate(news);
        int count = API.getMoods(m_activity).size();
        for (int i = 1; i <= count; i++)
        {
            final int mood = i;
            Mood m = API.getMood(m_activity, i);

            LinearLayout item = new LinearLayout(m_activity);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            item.setPadding(padding, 0, padding, 0);
            if (m.icon != null)
            {
                ImageView icon = new ImageView(m_activity);
                icon.setImageBitmap(m.icon);
                item.addView(icon, m_activity.dip(40), m_activity.dip(40));
            }
            else
            {
                TextView name = new TextView(m_activity);
                name.setText(m.id);
                item.addView(name);
            }
            TextView number = new TextView(m_activity);
            number.setGravity(Gravity.CENTER_HORIZONTAL);
            // Mood ids start at 1 but rates is indexed from 0, so mood i's count is rates[i - 1].
            number.setText("" + news.rates[i - 1]);
            item.addView(number);
            // The news' own mood stands out.
            item.setAlpha(rate == 0 || rate == i ? 1 : 0.4f);
            item.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Any existing rate is taken back first: with rate 2, tapping mood 3 unrates 2
                    // and rates 3, while tapping mood 2 only unrates it.
                    if (rate != 0)
                    {
                        m_activity.unrateNews(news, rate);
                        Stats.onUnrateNews(news, rate);
                    }
                    if (rate != mood)
                    {
                        m_activity.rateNews(news, mood);
                        Stats.onRateNews(news, mood);
                    }
                    dialog.dismiss();
                }
            });
            layout.addView(item);
        }
        dialog.setContentView(layout);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface d)
            {
                // Runs after every close, so the activity refreshes even when nothing changed.
                m_activity.onMoodsChanged();
            }
        });

        // Without an anchor the window keeps its default centred place.
        if (anchor != null)
        {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            int height = anchor.getRootView().getHeight();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // With a root height of 1920 and an anchor top at 600, 600 is below 960, so the dialog
            // goes under the anchor at y = 600 plus the anchor's height.
            if (location[1] < height / 2)
            {
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                params.y = location[1] + anchor.getHeight();
            }
            else
            {
                // With bottom gravity, y is counted up from the bottom of the screen, so height -
                // top puts the dialog's lower edge at the anchor's top.
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                params.y = height - location[1];
            }
            dialog.getWindow().setAttributes(params);
        }
        dialog.show();
    }
}
