/*
 * Shows a swipeable full-screen image gallery, either for the media of one news item or for the
 * first media of each news in a tag's flow. onCreate turns its arguments into a Media list for
 * MediaAdapter, which backs a ViewSlider. A null entry marks a "load more" page; displaying it
 * starts a FlowTask that fetches the next batch and inserts it in front of the marker. In flow
 * mode m_flow and the adapter list stay aligned by index, so a slider index points to the same
 * news in both. Image taps are told apart as single taps, which toggle the system bars, and double
 * taps, which toggle zoom.
 */
package com.solvarex.appygeek;

import android.content.Context;
import android.ext.os.AsyncTask;
import android.ext.os.LoaderTask;
import android.ext.support.DisplayCompat;
import android.ext.view.animation.AnimationUtils;
import android.ext.widget.ArrayAdapter;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.TextViewUtils;
import android.ext.widget.ViewSlider;
import android.ext.widget.ZoomImageView;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Media;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.stats.Stats;

import java.util.ArrayList;

public class GalleryActivity extends BaseActivity implements ViewSlider.OnViewChangeListener, View.OnClickListener
{
    /**
     * The list of news in flow mode. It may end with a single null "load more" marker and is null
     * in single-news mode.
     */
    private ArrayList<News> m_flow;
    /**
     * Non-null only in single-news mode. Most branches below pick their mode by testing this
     * field.
     */
    private News m_news;
    private Tag m_tag;
    private MediaAdapter m_adapter;

    private boolean m_showTitle = true;
    /**
     * Time of the last handled click in milliseconds; the double-tap check compares against it.
     */
    private long m_lastClick = 0;

    @Override
    protected void onCreate(Bundle state, Object[] args)
    {
        setWindowAnimations(R.anim.none, R.anim.zoom_enter, R.anim.zoom_exit, R.anim.none);
        setContentView(R.layout.gallery);

        ArrayList<Media> medias = new ArrayList<>();
        // The arguments are either (News, Tag[, index]) or (Tag, flow list or null[, index]). The
        // third one, when present, is the first page to show.
        int index = args.length > 2 ? (Integer) args[2] : 0;
        if (args[0] instanceof News)
        {
            m_news = (News) args[0];
            // In single-news mode the slider works on the news's own media list object.
            medias = m_news.medias;
            m_tag = (Tag) args[1];
        }
        else
        {
            m_tag = (Tag) args[0];
            m_flow = args[1] != null ? (ArrayList<News>) args[1] : new ArrayList<News>();
            if (m_tag.count == -1)
            {
                // For some list, there is no news count meta data indicating the size of the list
                // In that case, size will be incremented in order to always display something
                // to click on in order to load more news
                if (!m_flow.contains(null))
                {
                    // Better add a null item to one the list to indicate there is more news
                    // after that
                    m_flow.add(null);
                }
                // With an unknown count, count becomes the number of real news. For example, 20
                // news plus the marker gives 21 items and a count of 20.
                m_tag.count = m_flow.size() - 1;
            }

            // If the list of news in the list does not match the news count, then it means
            // we have not load all the news yet, therefore we need to add a null item to
            // indicate there is more news to download
            int count = m_flow.size();
            // count ignores the marker. For example, 20 loaded news with a tag count of 50 gets a
            // marker appended, so a 21st page can trigger loading.
            if (m_flow.contains(null))
            {
                --count;
            }
            if ((count < m_tag.count) && !m_flow.contains(null))
            {
                // Better add a null item to one the list to indicate there is more news
                // after that
                m_flow.add(null);
            }

            // Convert news list to media list
            for (News news : m_flow)
            {
                if (news != null)
                {
                    // Each news adds exactly one media and each marker a null media, which keeps
                    // the adapter indexes equal to the m_flow indexes.
                    medias.add(getMedia(news));
                }
                else
                {
                    medias.add(null);
                }
            }
        }

        if (state != null)
        {
            m_showTitle = state.getBoolean("showTitle", true);
            // A restored index overrides the one passed in the arguments.
            index = state.getInt("currentIndex");
        }

        findViewById(R.id.wallpaper).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        setupActions(m_news);

        m_adapter = new MediaAdapter(this, medias);
        ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
        slider.setInterceptTouchEvent(false);
        slider.setOnViewChangeListener(this);
        slider.setAdapter(m_adapter, index);

        TextView title = (TextView) findViewById(R.id.title);
        title.setTextSize(getFontSize());
        title.setOnClickListener(this);

        // The zoom state is restored only when a page exists, because getCurrentView would have
        // nothing to read from otherwise.
        if ((state != null) && (m_adapter.getCount() > 0))
        {
            ZoomImageView img = (ZoomImageView) slider.getCurrentView().findViewById(R.id.img);
            img.onRestoreInstanceState(state);
        }

        // Limit the overlay area to half the screen height
        DisplayMetrics metrics = DisplayCompat.getRealMetrics(this);
        View bounds = (View) findViewById(R.id.overlay).getParent();
        // The height is set on the overlay's parent, using the real screen height. On a 1920 px
        // screen the overlay gets at most 960 px.
        bounds.getLayoutParams().height = metrics.heightPixels / 2;

        setNavigationBarVisibility(m_showTitle);
        fitsSystemWindows(findViewById(R.id.action_bar_), findViewById(R.id.overlay));
    }

    /**
     * The wallpaper action is always shown. Save and share appear only for a non-null news that
     * allows them for m_tag, and the save icon shows whether the news is already saved.
     */
    private void setupActions(News news)
    {
        // Setup various actions
        setupAction(R.id.wallpaper, R.string.save_wallpaper, R.drawable.ic_btn_wallpaper, true);
        if (news != null)
        {
            setupAction(R.id.save, R.string.options_save, isSavedNews(news) ? R.drawable.ic_btn_saved : R.drawable.ic_btn_save, news.isSaveable(m_tag));
            setupAction(R.id.share, R.string.share_image, R.drawable.ic_btn_share, news.isShareable(m_tag));
        }
        else
        {
            setupAction(R.id.save, R.string.options_save, R.drawable.ic_btn_save, false);
            setupAction(R.id.share, R.string.share_image, R.drawable.ic_btn_share, false);
        }
    }

    private void setupAction(int id, int labelId, int iconId, boolean enabled)
    {
        TextView text = (TextView) findViewById(id);
        // Portrait shows the icon only and moves the label into a long-press tooltip.
        if (!isLandscape())
        {
            setTooltip(text, getString(labelId));
            text.setText(null);
            text.setCompoundDrawablePadding(0);
        }
        else
        {
            text.setOnLongClickListener(null);
            text.setText(getString(labelId));
            text.setCompoundDrawablePadding(dip(4));
        }
        text.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        // A disabled action is hidden with GONE rather than greyed out, so it takes no space in
        // the bar.
        text.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void setTooltip(View view, final String text)
    {
        view.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                showTooltip(view, text);
                return true;
            }
        });
    }

    /**
     * Picks the scale at which the source covers the whole destination. For 1000x500 on 1080x1920,
     * 1000*1920 is not less than 500*1080, so the scale is 1920/500 = 3.84 and the width of 3840
     * overflows the screen. A zero source size gives 1.
     */
    private static float computeCropScale(int srcWidth, int srcHeight, int dstWidth, int dstHeight)
    {
        if ((srcWidth == 0) || (srcHeight == 0))
        {
            return 1.0f;
        }

        if (srcWidth * dstHeight < srcHeight * dstWidth)
        {
            return dstWidth / (float) srcWidth;
        }
        else
        {
            return dstHeight / (float) srcHeight;
        }
    }

    /**
     * Picks the scale at which the whole source fits inside the destination. For 1000x500 on
     * 1080x1920 it returns 1080/1000 = 1.08, giving 1080x540. A zero source size gives 1.
     */
    private static float computeFitScale(int srcWidth, int srcHeight, int dstWidth, int dstHeight)
    {
        if ((srcWidth == 0) || (srcHeight == 0))
        {
            return 1.0f;
        }

        if (srcWidth * dstHeight < srcHeight * dstWidth)
        {
            return dstHeight / (float) srcHeight;
        }
        else
        {
            return dstWidth / (float) srcWidth;
        }
    }

    /**
     * Called for the marker page. Each call starts a new FlowTask bound to that page's progress
     * view.
     */
    private void update(View view)
    {
        FlowTask task = new FlowTask(this, view);
        task.execute();
    }

    private String getTitle(String title, String copyright)
    {
        if (copyright != null)
        {
            title = title != null ? title + "\n\n" : "";
            title += copyright;
        }

        return title;
    }

    private Media getMedia(News news)
    {
        Media media = news.medias.size() > 0 ? news.medias.get(0) : Media.makeImage("http://", 0, 0);
        if (media.title == null)
        {
            media.title = news.title;
        }
        if (media.copyright == null)
        {
            media.copyright = news.provName;
        }
        return media;
    }

    @Override
    public void onViewChanged(int index)
    {
        Media media;
        // An index of -1 means the slider has no page. A null item at a valid index is the marker
        // page; both take the empty-counter branch.
        if (index != -1)
        {
            media = m_adapter.getItem(index);
        }
        else
        {
            media = null;
        }
        if (media != null)
        {
            // The counter is 1-based. In single-news mode its total is the number of media of
            // that news; the caller's tag keeps its own count.
            setActionBarCounter(index + 1, m_news != null ? m_adapter.getCount() : m_tag.count);

            TextView title = (TextView) findViewById(R.id.title);
            title.setText(getTitle(media.title, media.copyright));
            TextViewUtils.setTextLocale(title, (m_news != null ? m_news.locale : API.getLocale()));
            title.setVisibility(title.getText().length() > 0 ? View.VISIBLE : View.GONE);

            if (m_news != null)
            {
                Stats.onOpenImage(m_news, m_tag);
            }
            else
            {
                // In flow mode each page shown marks its news as read, logs the view, and rebuilds
                // the actions for that news.
                News news = m_flow.get(index);
                readNews(news, m_tag);
                Stats.onOpenImage(news, m_tag);
                setupActions(news);
            }
        }
        else
        {
            setActionBarCounter(0, 0);

            TextView title = (TextView) findViewById(R.id.title);
            title.setText(null);
            title.setVisibility(View.GONE);
        }

        if (m_adapter.getCount() > 0)
        {
            ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
            ZoomImageView view = (ZoomImageView) slider.getCurrentView().findViewById(R.id.img);
        }

        // Applies the current overlay state again after each page change.
        setNavigationBarVisibility(m_showTitle);
    }

    @Override
    protected void onSystemUiVisibilityChange(int visibility)
    {
        // The overlay and action bar are shown only when the reported flags equal
        // SYSTEM_UI_FLAG_VISIBLE; any other flag combination hides them.
        m_showTitle = (visibility == View.SYSTEM_UI_FLAG_VISIBLE);
        if (m_showTitle)
        {
            setActionBarVisibility(true);
            AnimationUtils.fadeIn(findViewById(R.id.overlay));
        }
        else
        {
            setActionBarVisibility(false);
            AnimationUtils.fadeOut(findViewById(R.id.overlay));
        }
    }

    @Override
    protected boolean onClick(final int id)
    {
        final long now = System.currentTimeMillis();
        final ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
        final int currentIndex = slider.getCurrentViewIndex();

        // On the marker page, or with no page at all, news is null, so save, share and wallpaper
        // do nothing. Share gets the media index in single-news mode and 0 in flow mode, since
        // each news shows its first media.
        News news = m_news != null ? m_news : currentIndex != -1 ? m_flow.get(currentIndex) : null;
        // The flow is read only when the slider has a page, so an empty gallery yields a null
        // news.
        int index = m_news != null ? currentIndex : 0;
        switch (id)
        {
        case R.id.save:
            if (news != null)
            {
                final News newsCopy = news;
                toggleSavedNews(news, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setupActions(newsCopy);
                    }
                });
            }
            break;

        case R.id.share:
            if (news != null)
            {
                startActivity(ShareActivity.class, new Object[] { news, index, true });
            }
            break;

        case R.id.title:
        case R.id.img:
            // A second click within 300 ms counts as a double tap. For a click at t=1000 followed
            // by one at t=1200, the second runs onDoubleTap.
            if (now <= m_lastClick + 300)
            {
                // Double click
                onDoubleTap();
            }
            else
            {
                // Maybe a single tap
                Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!isDestroyed())
                        {
                            // The delayed check confirms a single tap only if no handled click
                            // came after it. In the example, m_lastClick becomes 1200, so the
                            // runnable posted at 1000 does nothing. A save or share click in that
                            // window also cancels the pending tap.
                            if (m_lastClick == now)
                            {
                                // No double tap : this is really a single tap
                                onSingleTapConfirmed();
                            }
                        }
                    }
                };
                postDelayed(runnable, 300);
            }
            break;

        case R.id.wallpaper:
            if (news != null)
            {
                setWallpaper(news);
            }
            break;

        default:
            return false;
        }

        // Only handled ids reach this line; the default case returns first and keeps m_lastClick.
        m_lastClick = now;
        return true;
    }

    private void onSingleTapConfirmed()
    {
        // Only asks for the system bars to change; onSystemUiVisibilityChange then updates
        // m_showTitle and the overlay.
        setNavigationBarVisibility(!m_showTitle);
    }

    private void onDoubleTap()
    {
        if (m_adapter.getCount() != 0)
        {
            ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
            ZoomImageView img = (ZoomImageView) slider.getCurrentView().findViewById(R.id.img);
            Drawable d = img.getDrawable();
            if (d != null)
            {
                float fitScale = m_adapter.getFitScale(d);
                float cropScale = m_adapter.getCropScale(d);
                // Toggles the zoom: any scale other than the fit scale returns to fit, and the fit
                // scale goes to crop. Both are capped at 4.
                if (img.getScale() != fitScale)
                {
                    // Call setScale(fitScale) if you want a instant change in
                    // the view.
                    img.animateScale(fitScale);
                }
                else
                {
                    // Call setScale(cropScale) if you want a instant change in
                    // the view.
                    img.animateScale(cropScale);
                }
            }
        }
    }

    private void setWallpaper(News news)
    {
        String message = getString(R.string.ask_save_wallpaper);
        showConfirmationMessage(message, new Runnable()
        {
            @Override
            public void run()
            {
                // These checks run when the user confirms, because the page may have changed or
                // emptied while the dialog was open.
                if (m_adapter.getCount() != 0)
                {
                    ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
                    ZoomImageView img = (ZoomImageView) slider.getCurrentView().findViewById(R.id.img);
                    Drawable d = img.getDrawable();
                    if (d != null)
                    {
                        // Only bitmap drawables can be passed on as a wallpaper; any other
                        // drawable type shows the error instead.
                        if (d instanceof BitmapDrawable)
                        {
                            Bitmap bmp = ((BitmapDrawable) d).getBitmap();
                            setWallpaperAsync(bmp);
                        }
                        else
                        {
                            showErrorMessage("Animated GIF are not supported", false);
                        }
                    }
                }
            }
        });
    }

    private void setWallpaperAsync(final Bitmap bmp)
    {
        // The Bitmap overload of setWallpaper runs in the task's doInBackground while the progress
        // message is shown.
        LoaderTask<Void> task = new LoaderTask<Void>(this)
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                setWallpaper(bmp);
                return null;
            }
        };
        task.setProgress(getString(R.string.saving_wallpaper)).execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        state.putBoolean("showTitle", m_showTitle);

        ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
        state.putInt("currentIndex", slider.getCurrentViewIndex());
        if (m_adapter.getCount() > 0)
        {
            ZoomImageView img = (ZoomImageView) slider.getCurrentView().findViewById(R.id.img);
            // Stores the zoom of the current image in the same bundle, and onCreate reads it back
            // with onRestoreInstanceState.
            img.onSaveInstanceState(state);
        }
        super.onSaveInstanceState(state);
    }

    private class MediaAdapter extends ArrayAdapter<Media>
    {
        private int m_width;
        private int m_height;

        public MediaAdapter(Context context, ArrayList<Media> medias)
        {
            // Both view types use the same layout. Type 0 shows a media and type 1 is the marker
            // page; populateView and getItemViewType decide between them.
            super(context, new int[] { R.layout.gallery_item, R.layout.gallery_item }, medias);

            DisplayMetrics metrics = DisplayCompat.getRealMetrics(context);
            // The real screen size is read once, when the adapter is built, and serves as the
            // destination for every fit and crop scale.
            m_width = metrics.widthPixels;
            m_height = metrics.heightPixels;
        }

        @Override
        public void notifyDataSetChanged()
        {
            super.notifyDataSetChanged();

            ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
            // The slider must also be told, or it keeps its old views after a data change.
            slider.notifyViewChanged();
        }

        @Override
        public int getItemViewType(int position)
        {
            return getItem(position) != null ? 0 : 1;
        }

        private float getFitScale(Drawable d)
        {
            // Capped at 4 so a tiny image is never zoomed further than that by default.
            return Math.min(computeFitScale(d.getIntrinsicWidth(), d.getIntrinsicHeight(), m_width, m_height), 4.0f);
        }

        private float getCropScale(Drawable d)
        {
            return Math.min(computeCropScale(d.getIntrinsicWidth(), d.getIntrinsicHeight(), m_width, m_height), 4.0f);
        }

        @Override
        protected void populateView(int type, View view, Media media)
        {
            if (type != 0)
            {
                // Displaying the marker page is what triggers loading the next batch.
                update(view);
            }
            else
            {
                final ZoomImageView img = view.findViewById(R.id.img);
                img.setOnClickListener(GalleryActivity.this);

                ImageViewUtils.ImageListener listener = new ImageViewUtils.ImageListener()
                {
                    @Override
                    public void onLoad(Drawable d)
                    {
                        if (d != null)
                        {
                            float fitScale = getFitScale(d);
                            // The minimum scale is the fit scale, but never above 1. A 2000x1000
                            // image on 1080x1920 gets a fit scale of 0.54, used both as minimum
                            // and as starting scale.
                            img.setMinScale(Math.min(fitScale, 1));
                            img.setScale(fitScale);
                        }
                    }

                    @Override
                    public void onError(Exception e)
                    {
                    }
                };

                // Requests a square of the longer screen side, so the image is large enough in
                // either orientation.
                int width = Math.max(m_width, m_height);
                int height = width;
                String url = API.getImageUrl(getContext(), media.url, width, height, 48);
                ImageViewUtils.setImageBitmap(img, url, listener);
            }
        }

        @Override
        protected void recycleView(int type, View view, Media media)
        {
            ZoomImageView img = view.findViewById(R.id.img);
            // Clears the image of a recycled page before the view is used for another media.
            ImageViewUtils.setImageBitmap(img, null);
        }
    }

    private class FlowTask extends AsyncTask<ArrayList<News>>
    {
        private View m_progress;
        private int m_size;
        /**
         * Set when the server returns fewer news than requested or the request fails; the marker
         * page is then removed.
         */
        private boolean m_no_more;

        public FlowTask(Context context, View view)
        {
            super(context);
            m_progress = view.findViewById(R.id.img_progress);
            m_size = GalleryActivity.this.getResources().getInteger(R.integer.gallery_size);
        }

        /**
         * Counts only real pages by leaving out a trailing null marker. Inserts use this count so
         * new news land in front of the marker.
         */
        public int getCount()
        {
            int count = m_adapter.getCount();
            if ((count > 0) && (m_adapter.getItem(count - 1) == null))
            {
                count--;
            }
            return count;
        }

        @Override
        protected void onPreExecute()
        {
            m_progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void doInBackground() throws Exception
        {
            ArrayList<News> flow;
            int count = getCount();
            try
            {
                int startId = 0;
                if (count > 0)
                {
                    // Paging continues from the id of the last real news; an empty list starts
                    // from 0.
                    startId = m_flow.get(count - 1).id;
                }
                flow = API.getFlow(GalleryActivity.this, m_tag, 1, startId, m_size, false);
                m_no_more = (flow.size() < m_size);
                publishProgress(flow);
            }
            catch (Exception e)
            {
                // On failure an empty batch is still published, so the marker page is removed
                // before the exception is rethrown.
                m_no_more = true;
                publishProgress(new ArrayList<News>());
                throw e;
            }
        }

        @Override
        protected void onProgressUpdate(ArrayList<News> flow)
        {
            if (!GalleryActivity.this.isDestroyed())
            {
                int count = getCount();
                // Notifications are off during the loop so the slider refreshes once, after all
                // inserts.
                m_adapter.setNotifyOnChange(false);

                for (News news : flow)
                {
                    // Inserting at the same index in both lists keeps m_flow and the adapter
                    // aligned.
                    m_flow.add(count, news);
                    m_adapter.insert(getMedia(news), count);
                    count++;
                }

                if (m_no_more)
                {
                    // Remove fake "load more" item
                    m_flow.remove(null);
                    m_adapter.remove(null);
                }

                // The tag's count is only ever raised, to the number of news now loaded.
                if (m_tag.count < getCount())
                {
                    m_tag.count = getCount();
                }

                m_adapter.notifyDataSetChanged();
                m_adapter.setNotifyOnChange(true);
            }
        }

        @Override
        protected void onPostExecute()
        {
            m_progress.setVisibility(View.GONE);
        }
    }
}
