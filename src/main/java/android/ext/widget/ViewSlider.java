/*
 * Lays out each page one full width apart and moves between pages by scrolling the group itself,
 * by following a drag, by sliding with a ValueAnimator, or by jumping. m_current and the window of
 * built adapter pages change only through setCurrent. Each scroll flows through dispatchScroll to
 * the scroll listener, tab strip and dots indicator, and through updateVisibility to the
 * visibility listener. Adapter pages are kept by index in m_pages with their view types in
 * m_types, while hand-added pages are the children themselves, so indexOfPage maps a child to its
 * page number for layout.
 */
package android.ext.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Adapter;

import java.util.ArrayList;

/**
 * A horizontal pager. Its pages are either added by hand as children, or built from an adapter:
 * then the current page and its two neighbours exist as views, the others are null. The slider
 * does not observe the adapter; notifyViewChanged() rebinds it.
 */
public class ViewSlider extends ViewGroup {

    public interface OnViewChangeListener {
        /** index is -1 when there is no view. */
        void onViewChanged(int index);
    }

    public interface OnScrollChangedListener {
        /** offset is the scroll from the current view in page widths, negative toward the previous one. */
        void onScrollChanged(int index, float offset);
    }

    public interface OnVisibilityChangeListener {
        /** Called when a page comes on screen or leaves it; index is -1 for a page that was removed. */
        void onVisibilityChanged(View view, int index, boolean visible);
    }

    private Adapter m_adapter;
    /**
     * Parallel to m_types and sized to the adapter count; null wherever a page lies outside the
     * window.
     */
    private final ArrayList<View> m_pages = new ArrayList<View>();
    private final ArrayList<Integer> m_types = new ArrayList<Integer>();
    /**
     * Pages last reported as on screen; each new computation is compared against it so only
     * changes are sent.
     */
    private final ArrayList<View> m_visible = new ArrayList<View>();

    private OnViewChangeListener m_viewListener;
    private OnScrollChangedListener m_scrollListener;
    private OnVisibilityChangeListener m_visibilityListener;
    private OnTouchListener m_touchListener;
    private SliderTabStrip m_tabs;
    private DotsPageIndicator m_indicator;

    private int m_current = -1;
    /**
     * Item (or child) at the current index, compared by identity, so a different item at the same
     * index still counts as a change.
     */
    private Object m_currentKey;
    /**
     * Index requested while there were no pages; -1 when none is waiting.
     */
    private int m_pending = -1;
    private boolean m_userDrag;
    /**
     * When true the slider takes horizontal drags at once, ignoring scrollable content.
     */
    private boolean m_intercept = true;

    private ValueAnimator m_slide;
    private final int m_slop;
    private final int m_minVelocity;
    private final int m_maxVelocity;
    private VelocityTracker m_tracker;
    private boolean m_dragging;
    private float m_downX, m_downY, m_lastX;

    public ViewSlider(Context context) {
        this(context, null);
    }

    public ViewSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        ViewConfiguration config = ViewConfiguration.get(context);
        m_slop = config.getScaledTouchSlop();
        m_minVelocity = config.getScaledMinimumFlingVelocity();
        m_maxVelocity = config.getScaledMaximumFlingVelocity();
    }

    public void setOnViewChangeListener(OnViewChangeListener listener) {
        m_viewListener = listener;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        m_scrollListener = listener;
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        m_visibilityListener = listener;
        // Clearing lets the new listener hear about every page now on screen.
        m_visible.clear();
        updateVisibility();
    }

    public void setTabs(SliderTabStrip tabs) {
        m_tabs = tabs;
        // Hands the new strip the current position immediately.
        dispatchScroll();
    }

    public void setPageIndicator(DotsPageIndicator indicator) {
        m_indicator = indicator;
        dispatchScroll();
    }

    /**
     * When false, a horizontal drag goes to the page's own content first while that content can
     * still scroll in the drag's direction (a zoomed image, for example).
     */
    public void setInterceptTouchEvent(boolean intercept) {
        m_intercept = intercept;
    }

    /**
     * Builds the pages around initialIndex at once, so getCurrentView() works right after.
     */
    public void setAdapter(Adapter adapter, int initialIndex) {
        for (int i = 0; i < m_pages.size(); i++)
            dropPage(i);
        m_pages.clear();
        m_types.clear();

        m_adapter = adapter;
        m_current = -1;
        m_currentKey = null;
        m_pending = initialIndex;
        // With m_current at -1, clampIndex picks the pending index limited to the count:
        // initialIndex 7 with 5 items gives 4.
        notifyViewChanged();
    }

    /**
     * Rebinds the pages to the adapter (or takes the children as they are without one), keeps the
     * current index in range and tells the listeners.
     */
    public void notifyViewChanged() {
        if (m_adapter != null) {
            int count = m_adapter.getCount();
            // Trims from the end; if the current page is dropped, clampIndex below moves current
            // to the new last page.
            while (m_pages.size() > count) {
                int last = m_pages.size() - 1;
                dropPage(last);
                m_pages.remove(last);
                m_types.remove(last);
            }
            while (m_pages.size() < count) {
                m_pages.add(null);
                // -1 matches no real view type, so the first bind never offers a view for reuse.
                m_types.add(-1);
            }
        }

        int index = clampIndex(m_current);
        // Rebinding asks the adapter again for every page in the window, since their content may
        // have changed.
        if (setCurrent(index, true)) {
            m_userDrag = false;
            if (m_viewListener != null) m_viewListener.onViewChanged(index);
        }

        requestLayout();
        dispatchScroll();
        updateVisibility();
    }

    public int getViewCount() {
        return m_adapter != null ? m_pages.size() : getChildCount();
    }

    /** The page at index, or null when an adapter page is not built (too far from the current one). */
    public View getViewAt(int index) {
        if (index < 0 || index >= getViewCount()) return null;
        return m_adapter != null ? m_pages.get(index) : getChildAt(index);
    }

    public View getCurrentView() {
        return getViewAt(m_current);
    }

    public int getCurrentViewIndex() {
        return m_current;
    }

    /** True when the last change of the current view came from the user's drag. */
    public boolean isUserDrag() {
        return m_userDrag;
    }

    public void setCurrentView(int index) {
        setCurrentView(index, false);
    }

    public void setCurrentView(int index, boolean animate) {
        int count = getViewCount();
        if (count == 0) {
            // Applied once there are views.
            m_pending = index;
            return;
        }
        if (index < 0 || index >= count) return;

        m_userDrag = false;
        scrollToView(index, animate);
    }

    private void scrollToView(int index, boolean animate) {
        boolean changed = setCurrent(index, false);

        // Page left edges are index times width, the same spacing onLayout uses.
        int x = index * getWidth();
        stopSlide();
        if (animate && getWidth() > 0 && x != getScrollX()) {
            m_slide = ValueAnimator.ofInt(getScrollX(), x);
            // Duration grows with distance and is capped: a 200 px move on a 400 px slider takes
            // 100 + 150 = 250 ms; a move of one page or more takes 400 ms.
            m_slide.setDuration(Math.min(400, 100 + 300 * Math.abs(x - getScrollX()) / getWidth()));
            m_slide.setInterpolator(new DecelerateInterpolator());
            m_slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    scrollTo((Integer)animation.getAnimatedValue(), 0);
                }
            });
            m_slide.start();
        } else {
            scrollTo(x, 0);
        }

        // The listener hears of the change when the slide starts, not when it ends.
        if (changed && m_viewListener != null) m_viewListener.onViewChanged(index);
    }

    /**
     * Makes index current and builds the adapter pages around it (all of them again when rebind
     * is set), dropping the far ones. Returns whether the current view changed.
     */
    private boolean setCurrent(int index, boolean rebind) {
        Object key = getKey(index);
        boolean changed = index != m_current || key != m_currentKey;
        m_current = index;
        m_currentKey = key;
        // Any real index uses up the pending one.
        if (index >= 0) m_pending = -1;

        if (m_adapter != null)
            for (int i = 0; i < m_pages.size(); i++) {
                // The window is the current page and its two neighbours, so at most three adapter
                // pages are built at once.
                if (!isInWindow(i)) dropPage(i);
                else if (rebind || m_pages.get(i) == null) bindPage(i);
            }
        return changed;
    }

    private Object getKey(int index) {
        if (index < 0) return null;
        return m_adapter != null ? m_adapter.getItem(index) : getChildAt(index);
    }

    private int clampIndex(int index) {
        int count = getViewCount();
        if (count == 0) return -1;
        // With no current page yet, the pending index is used if any, else the first page.
        if (index < 0) return m_pending >= 0 ? Math.min(m_pending, count - 1) : 0;
        return Math.min(index, count - 1);
    }

    private boolean isInWindow(int index) {
        // With no current page nothing is in the window, so setCurrent(-1) drops every built page.
        return m_current >= 0 && Math.abs(index - m_current) <= 1;
    }

    private void bindPage(int index) {
        View old = m_pages.get(index);
        int type = m_adapter.getItemViewType(index);
        // The old view is offered for reuse only when its stored type equals the new type.
        View view = m_adapter.getView(index, old != null && m_types.get(index) == type ? old : null, this);

        // When the adapter returns the same view, nothing is removed or added.
        if (view != old) {
            if (old != null) {
                recycle(old);
                removeView(old);
            }
            addView(view);
        }
        m_pages.set(index, view);
        m_types.set(index, type);
    }

    private void dropPage(int index) {
        View page = m_pages.get(index);
        if (page != null) {
            recycle(page);
            removeView(page);
            m_pages.set(index, null);
        }
    }

    private void recycle(View page) {
        // Only an adapter of the ArrayAdapter type gets dropped views back for recycling.
        if (m_adapter instanceof ArrayAdapter) ((ArrayAdapter)m_adapter).recycleView(page);
    }

    private int indexOfPage(View child) {
        // Adapter pages are looked up by identity, because child order follows the order views
        // were added, not page order.
        return m_adapter != null ? m_pages.indexOf(child) : indexOfChild(child);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Pages added by hand: the first one becomes current.
        if (m_adapter == null && m_current < 0) setCurrent(clampIndex(m_current), false);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // Keeps the current index in range after a hand-added page is removed; the view listener
        // is not told.
        if (m_adapter == null && m_current >= getChildCount()) setCurrent(clampIndex(m_current), false);
        updateVisibility();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Each child is measured to exactly the padded inner size, so every page fills one page
        // slot.
        int childWidth = MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(childWidth, childHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = indexOfPage(child) * width + getPaddingLeft();
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }

        // Snaps back to the current page after size changes, but not during a drag or slide, where
        // it would fight the finger or the animator.
        if (!m_dragging && !isSliding()) scrollTo(Math.max(0, m_current) * width, 0);
        updateVisibility();
    }

    private boolean isSliding() {
        return m_slide != null && m_slide.isRunning();
    }

    private void stopSlide() {
        if (m_slide != null) m_slide.cancel();
        m_slide = null;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        dispatchScroll();
        updateVisibility();
    }

    private void dispatchScroll() {
        if (m_indicator != null) m_indicator.setPageCount(getViewCount());
        // The page count goes to the indicator even when there is no current page.
        if (m_current < 0) return;

        int width = getWidth();
        // Example: width 400, current 2 and scrollX 900 give 0.25, so the tabs and dots show
        // position 2.25.
        float offset = width > 0 ? (getScrollX() - m_current * width) / (float)width : 0;
        if (m_scrollListener != null) m_scrollListener.onScrollChanged(m_current, offset);
        if (m_tabs != null) m_tabs.setScrollPosition(m_current + offset);
        if (m_indicator != null) m_indicator.setScrollPosition(m_current + offset);
    }

    private void updateVisibility() {
        if (m_visibilityListener == null) return;

        int width = getWidth();
        int scrollX = getScrollX();
        ArrayList<View> visible = new ArrayList<View>();
        // While the width is 0 no page counts as visible.
        for (int i = 0; width > 0 && i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = indexOfPage(child) * width;
            // Overlap test: with width 400, the page at 400 is visible for every scrollX strictly
            // between 0 and 800.
            if (left < scrollX + width && left + width > scrollX) visible.add(child);
        }

        // Iterates over a copy because m_visible changes inside the loop.
        for (View view : new ArrayList<View>(m_visible))
            if (!visible.contains(view)) {
                m_visible.remove(view);
                m_visibilityListener.onVisibilityChanged(view, indexOfPage(view), false);
            }
        for (View view : visible)
            if (!m_visible.contains(view)) {
                m_visible.add(view);
                m_visibilityListener.onVisibilityChanged(view, indexOfPage(view), true);
            }
    }

    /* Touch */

    /**
     * The listener sees every touch before the pages do; returning true keeps the event from them.
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        m_touchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A consumed event goes no further: neither the pages nor the slider's own handlers see
        // it.
        if (m_touchListener != null && m_touchListener.onTouch(this, ev)) return true;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // DOWN is recorded here, which is why onTouchEvent skips DOWN instead of adding it twice.
        trackMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_downX = m_lastX = ev.getX();
                m_downY = ev.getY();
                // A touch catches a sliding page where it is.
                m_dragging = isSliding();
                stopSlide();
                break;
            case MotionEvent.ACTION_MOVE:
                // Once dragging, returning true takes the rest of the gesture away from the page.
                if (!m_dragging && shouldStartDrag(ev)) startDrag(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Settling with zero velocity picks the nearest page.
                if (m_dragging) settle(0);
                endDrag();
                break;
        }
        return m_dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) trackMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_downX = m_lastX = ev.getX();
                m_downY = ev.getY();
                // Reached when no page took the DOWN; a slide in progress is caught and becomes a
                // drag.
                if (isSliding()) {
                    stopSlide();
                    m_dragging = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!m_dragging && shouldStartDrag(ev)) startDrag(ev);
                if (m_dragging) {
                    // Positive when the finger moves left, which scrolls toward later pages.
                    float delta = m_lastX - ev.getX();
                    m_lastX = ev.getX();
                    // Clamps to the pages that exist: three 400 px pages allow scrollX from 0 to
                    // 800.
                    int max = Math.max(0, getViewCount() - 1) * getWidth();
                    scrollTo((int)Math.max(0, Math.min(max, getScrollX() + delta)), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (m_dragging) {
                    // Velocity in pixels per second, capped at the platform's maximum fling
                    // velocity.
                    m_tracker.computeCurrentVelocity(1000, m_maxVelocity);
                    settle(m_tracker.getXVelocity());
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (m_dragging) settle(0);
                endDrag();
                break;
        }
        return true;
    }

    private void trackMovement(MotionEvent ev) {
        // One tracker per gesture; endDrag recycles it.
        if (m_tracker == null) m_tracker = VelocityTracker.obtain();
        m_tracker.addMovement(ev);
    }

    private boolean shouldStartDrag(MotionEvent ev) {
        if (ev.getPointerCount() > 1 || getViewCount() == 0) return false;

        float dx = ev.getX() - m_downX;
        float dy = ev.getY() - m_downY;
        // Requires more horizontal movement than the slop and than the vertical movement, so
        // vertical scrolling stays with the page.
        if (Math.abs(dx) <= m_slop || Math.abs(dx) <= Math.abs(dy)) return false;

        // A finger moving right (dx > 0) goes back, so the check asks whether content can still
        // scroll left (-1).
        return m_intercept || !canChildScroll(this, dx > 0 ? -1 : 1, ev.getX(), ev.getY());
    }

    private static boolean canChildScroll(ViewGroup group, int direction, float x, float y) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            float cx = x + group.getScrollX() - child.getLeft() - child.getTranslationX();
            float cy = y + group.getScrollY() - child.getTop() - child.getTranslationY();
            if (child.getVisibility() != VISIBLE || cx < 0 || cy < 0 || cx >= child.getWidth() || cy >= child.getHeight())
                continue;
            if (child.canScrollHorizontally(direction)) return true;
            if (child instanceof ViewGroup && canChildScroll((ViewGroup)child, direction, cx, cy)) return true;
        }
        return false;
    }

    private void startDrag(MotionEvent ev) {
        m_dragging = true;
        m_lastX = ev.getX();
        // Stops ancestors from taking the gesture away once the slider owns it.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void endDrag() {
        m_dragging = false;
        if (m_tracker != null) {
            m_tracker.recycle();
            m_tracker = null;
        }
    }

    /**
     * Slides to the page the drag ended on: the next or previous one after a fling, else the
     * nearest one.
     */
    private void settle(float velocity) {
        int width = getWidth();
        // With no width or no pages there is nothing to settle on, and the scroll stays where the
        // drag left it.
        if (width == 0 || getViewCount() == 0) return;

        float position = getScrollX() / (float)width;
        int index;
        // Negative velocity is a leftward fling toward the next page. Position 1.3 gives floor 1 +
        // 1 = 2 on a leftward fling, ceil 2 - 1 = 1 on a rightward one, and round 1 when slow.
        if (velocity < -m_minVelocity) index = (int)Math.floor(position) + 1;
        else if (velocity > m_minVelocity) index = (int)Math.ceil(position) - 1;
        else index = Math.round(position);
        index = Math.max(0, Math.min(getViewCount() - 1, index));

        // Set before scrollToView notifies the listener, so isUserDrag is already true inside the
        // callback.
        m_userDrag = true;
        scrollToView(index, true);
    }
}
