package com.solvarex.appygeek.widget;

import android.ext.widget.Scrollable;
import android.view.View;
import android.view.ViewConfiguration;

import com.solvarex.appygeek.BaseActivity;

/**
 * Follows the scrolling of a screen's lists: the action bar leaves as the content goes up and
 * comes back as it goes down, the floating buttons (onActionButtonVisibilityChanged) hide and
 * show the same way, and a header image scrolls at half speed while the action bar fades in
 * over it. The values given are absolute scroll offsets.
 */
public class ScrollHandler
{
    private final BaseActivity m_activity;
    private final int m_slop;

    private Scrollable m_scrollable;
    private int m_scrollY;
    private int m_offset;
    private boolean m_visible = true;
    private boolean m_transparent;

    public ScrollHandler(BaseActivity activity)
    {
        m_activity = activity;
        m_slop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    /**
     * The floating buttons should show or hide.
     */
    protected void onActionButtonVisibilityChanged(Scrollable scrollable, boolean visible)
    {
    }

    /**
     * parallax is the header to move at half speed (null if none), or the parent of the views
     * viewIds when given. A null scrollable brings everything back.
     */
    public void onScrollChanged(Scrollable scrollable, int scrollY, View parallax, int[] viewIds)
    {
        scroll(scrollable, scrollY);
        if (parallax != null)
            setActionBarAlpha(parallax(parallax, viewIds, scrollY));
        else if (m_transparent)
            setActionBarAlpha(1);
    }

    /**
     * Two pages seen at once during a swipe, offset (0 to 1) toward the second. The action bar
     * moves with the first page only while no swipe is going on.
     */
    public void onScrollChanged(Scrollable scrollable1, int scrollY1, View parallax1, Scrollable scrollable2, int scrollY2, View parallax2, int[] viewIds, float offset)
    {
        if (offset == 0)
            scroll(scrollable1, scrollY1);
        float alpha1 = parallax1 != null ? parallax(parallax1, viewIds, scrollY1) : 1;
        float alpha2 = parallax2 != null ? parallax(parallax2, viewIds, scrollY2) : 1;
        setActionBarAlpha(alpha1 + (alpha2 - alpha1) * offset);
    }

    private void scroll(Scrollable scrollable, int scrollY)
    {
        if (scrollable == null)
        {
            m_scrollable = null;
            setActionBarOffset(0);
            setVisible(null, true);
            return;
        }
        // Another list, or a jump (a list seeds its offset when it starts away from the top),
        // starts afresh.
        int dy = scrollY - m_scrollY;
        if (scrollable != m_scrollable || Math.abs(dy) > m_activity.getWindowHeight())
            dy = 0;
        m_scrollable = scrollable;
        m_scrollY = scrollY;

        int height = m_activity.getActionBarHeight();
        // The bar never leaves before the content has gone under it.
        setActionBarOffset(Math.max(Math.max(-height, -scrollY), Math.min(0, m_offset - dy)));

        if (scrollY <= 0 || dy < -m_slop)
            setVisible(scrollable, true);
        else if (dy > m_slop && scrollY > height)
            setVisible(scrollable, false);
    }

    private void setActionBarOffset(int offset)
    {
        if (offset != m_offset)
        {
            m_offset = offset;
            m_activity.setActionBarOffset(offset);
        }
    }

    private void setVisible(Scrollable scrollable, boolean visible)
    {
        if (visible != m_visible)
        {
            m_visible = visible;
            onActionButtonVisibilityChanged(scrollable, visible);
        }
    }

    /**
     * Moves the header and returns the action bar alpha: 0 over the top of the header, 1 once
     * it has gone under the bar.
     */
    private float parallax(View parallax, int[] viewIds, int scrollY)
    {
        float y = Math.max(0, scrollY) / 2f;
        View[] views = { parallax };
        if (viewIds != null)
        {
            views = new View[viewIds.length];
            for (int i = 0; i < viewIds.length; i++)
                views[i] = parallax.findViewById(viewIds[i]);
        }
        for (View view : views)
            if (view != null)
                view.setTranslationY(y);
        int range = parallax.getHeight() - m_activity.getActionBarHeight();
        return range > 0 ? Math.min(1, Math.max(0, scrollY) / (float)range) : 1;
    }

    private void setActionBarAlpha(float alpha)
    {
        m_transparent = alpha < 1;
        m_activity.setActionBarAlpha(alpha);
    }
}
