/*
 * Builds a full-screen slide show from two stacked image views and a bottom caption, and feeds it
 * a news flow fetched in the background. start builds the views, hands them to the host and calls
 * load. load keeps only the news that have an image URL, shows the first one and schedules FLIP.
 * FLIP advances m_index and swaps the two views, so the image preloaded behind becomes the front
 * one. pause and resume only stop and restart flipping, while stop also drops a pending refresh,
 * and m_started makes results that arrive after stop be ignored.
 */
package com.solvarex.appygeek.dreams;

import android.content.Context;
import android.content.res.Configuration;
import android.ext.os.AsyncTask;
import android.ext.support.DisplayCompat;
import android.ext.widget.ImageViewUtils;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvarex.appygeek.DeepLinkActivity;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Media;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;

import java.util.ArrayList;

/**
 * A full-screen slide show of the news of a tag: each news' image with its title, one after
 * the other. It builds its own views and gives them to its host (an activity or a dream).
 */
public class SlideShow
{
    /**
     * What the slide show needs from its host.
     */
    public interface Activity
    {
        void setContentView(View view);

        /** Pads view so that it stays clear of the system bars. */
        void fitsSystemWindows(View view);
    }

    private final Context m_context;
    private final Activity m_host;
    /**
     * Handler() binds to the looper of the thread that builds the slide show, and both FLIP and
     * REFRESH run on that thread.
     */
    private final Handler m_handler = new Handler();

    private Tag m_tag;
    /**
     * Number of news asked from API.getFlow on each load.
     */
    private int m_size = 10;
    /**
     * Milliseconds between two flips, used by schedule.
     */
    private int m_flippingDelay = 5000;
    private int m_refreshDelay;
    private boolean m_interactive;
    private String m_source;

    /**
     * Index 0 is the front view that is shown, and index 1 is the back view that loads the next
     * image; FLIP swaps them.
     */
    private ImageView[] m_images;
    private LinearLayout m_caption;
    private TextView m_title;
    private TextView m_provider;
    /**
     * Holds only news with an image URL; each load replaces the whole list, so it is never null.
     */
    private ArrayList<News> m_flow = new ArrayList<News>();
    /**
     * Position in m_flow of the news shown, reset to 0 on each load.
     */
    private int m_index;
    /**
     * False after stop, so load results and refreshes that come later change nothing.
     */
    private boolean m_started;
    private boolean m_paused;

    public SlideShow(Context context, Activity host)
    {
        m_context = context;
        m_host = host;
    }

    public void setTag(Tag tag)
    {
        m_tag = tag;
    }

    public void setSize(int size)
    {
        m_size = size;
    }

    public void setFlippingDelay(int delay)
    {
        m_flippingDelay = delay;
    }

    /**
     * How often (ms) the news are loaded again; 0 for never.
     */
    public void setRefreshDelay(int delay)
    {
        m_refreshDelay = delay;
    }

    /**
     * Whether a tap opens the news shown.
     */
    public void setInteractive(boolean interactive)
    {
        m_interactive = interactive;
    }

    public void setSource(String source)
    {
        m_source = source;
    }

    public void start()
    {
        FrameLayout root = new FrameLayout(m_context);
        root.setBackgroundColor(Color.BLACK);
        // Two views, so that the next image can load hidden behind the visible one.
        m_images = new ImageView[2];
        for (int i = 0; i < m_images.length; i++)
        {
            m_images[i] = new ImageView(m_context);
            m_images[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(m_images[i], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        LinearLayout caption = m_caption = new LinearLayout(m_context);
        caption.setOrientation(LinearLayout.VERTICAL);
        // A gradient from translucent black at the bottom to transparent at the top, so the white
        // text stays readable over any image.
        caption.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0xCC000000, 0x00000000 }));
        setCaptionPadding();
        m_title = new TextView(m_context);
        m_title.setTextColor(Color.WHITE);
        m_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        caption.addView(m_title);
        m_provider = new TextView(m_context);
        m_provider.setTextColor(0xB3FFFFFF);
        m_provider.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        caption.addView(m_provider);
        root.addView(caption, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // The listener is set only when interactive, so otherwise a tap does nothing.
        if (m_interactive)
            root.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    open();
                }
            });

        m_host.setContentView(root);
        // Only the caption is fitted, so the images stay full-screen under the system bars.
        m_host.fitsSystemWindows(caption);

        // Set before load, so that onProgressUpdate accepts the first result.
        m_started = true;
        load();
    }

    public void pause()
    {
        m_paused = true;
        // Only FLIP is removed. A pending REFRESH still reloads while paused, but its schedule
        // call skips flipping because m_paused is set.
        m_handler.removeCallbacks(FLIP);
    }

    public void resume()
    {
        m_paused = false;
        // Restarts the full flipping delay, not what was left of it. Does nothing when stopped or
        // when nothing has loaded yet.
        schedule();
    }

    public void stop()
    {
        m_started = false;
        // A null token removes every callback and message, so FLIP and REFRESH both go.
        m_handler.removeCallbacksAndMessages(null);
    }

    /**
     * The system bars may have moved: the caption is fitted again once laid out.
     */
    public void onConfigurationChanged(Configuration config)
    {
        // Must follow start, because m_caption is created there.
        m_caption.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Density can change with the configuration, so the padding is worked out again
                // before the host fits the caption.
                setCaptionPadding();
                m_host.fitsSystemWindows(m_caption);
            }
        });
    }

    private void setCaptionPadding()
    {
        // 16 dp in pixels: at density 2.0 this is 32 px, so the top gets 96 px to leave room for
        // the gradient above the text.
        int padding = (int)(16 * m_context.getResources().getDisplayMetrics().density);
        m_caption.setPadding(padding, padding * 3, padding, padding);
    }

    private void load()
    {
        // The first load may come from the offline cache.
        final boolean cached = m_flow.isEmpty();
        new AsyncTask<ArrayList<News>>(m_context)
        {
            @Override
            protected void doInBackground() throws Exception
            {
                // cached is captured when the task is created, so only the first load, when no
                // flow is held yet, asks for it; the result is delivered to onProgressUpdate.
                publishProgress(API.getFlow(m_context, m_tag, 1, 0, m_size, cached, m_source));
            }

            @Override
            protected void onProgressUpdate(ArrayList<News> flow)
            {
                // stop may have run while the fetch was in progress, so the result is dropped.
                if (!m_started)
                    return;
                // News without an image URL are skipped, because setImage needs one. If none is
                // left, nothing is shown or scheduled here.
                m_flow = new ArrayList<News>();
                for (News news : flow)
                    if (getImage(news) != null)
                        m_flow.add(news);
                if (!m_flow.isEmpty())
                {
                    // Starts again at the first news. The front view is given its image directly,
                    // since nothing has preloaded it.
                    m_index = 0;
                    setImage(m_images[0], m_flow.get(0));
                    show();
                    schedule();
                }
            }

            @Override
            protected void onPostExecute()
            {
                // The next refresh is queued only after this load ends, so loads never overlap and
                // the delay counts from the end of the load.
                if (m_started && m_refreshDelay > 0)
                    m_handler.postDelayed(REFRESH, m_refreshDelay);
            }
        }.execute();
    }

    private void schedule()
    {
        // Removing first means repeated calls never leave two flips pending.
        m_handler.removeCallbacks(FLIP);
        if (m_started && !m_paused && !m_flow.isEmpty())
            m_handler.postDelayed(FLIP, m_flippingDelay);
    }

    private final Runnable REFRESH = new Runnable()
    {
        @Override
        public void run()
        {
            load();
        }
    };

    private final Runnable FLIP = new Runnable()
    {
        @Override
        public void run()
        {
            // Wraps around: with 3 news, index 2 goes to 0. With a single news the index stays 0
            // and the same news is shown again.
            m_index = (m_index + 1) % m_flow.size();
            // The image shown next was loaded behind during the last slide.
            ImageView image = m_images[0];
            // The back view, preloaded by the last show, becomes the front.
            m_images[0] = m_images[1];
            m_images[1] = image;
            show();
            schedule();
        }
    };

    /**
     * Fades in the news m_index, whose image the front view holds, then loads the next one
     * behind it.
     */
    private void show()
    {
        News news = m_flow.get(m_index);
        ImageView front = m_images[0];
        ImageView back = m_images[1];
        // The new front goes above the old image, then the caption goes above both.
        front.bringToFront();
        m_caption.bringToFront();
        // Fades in from transparent, while the old image stays visible underneath until it is
        // covered.
        front.setAlpha(0f);
        front.animate().alpha(1f).setDuration(1000);
        m_title.setText(news.title);
        m_provider.setText(news.provName);
        // Preloads the next news: with 3 news at index 2, the back view loads news 0.
        setImage(back, m_flow.get((m_index + 1) % m_flow.size()));
    }

    private void setImage(ImageView view, News news)
    {
        // A square of the longer screen side, as the gallery asks for them.
        DisplayMetrics metrics = DisplayCompat.getRealMetrics(m_context);
        // For example, 1080×1920 gives a 1920×1920 request.
        int size = Math.max(metrics.widthPixels, metrics.heightPixels);
        ImageViewUtils.setImageBitmap(view, API.getImageUrl(m_context, getImage(news), size, size, 48));
    }

    private static String getImage(News news)
    {
        // Returns the first media with a non-null url, or null when there is none; load drops news
        // for which it is null.
        for (Media media : news.medias)
            if (media.url != null)
                return media.url;
        return null;
    }

    private void open()
    {
        // Ignored until a flow has loaded. Opens the news currently shown, passing m_source along.
        if (!m_flow.isEmpty())
            DeepLinkActivity.startActivity(m_context, DeepLinkActivity.makeIntent(m_context, m_tag, m_flow.get(m_index)), m_source);
    }
}
