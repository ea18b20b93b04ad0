/*
 * Adapts the platform vertical scroll view to Scrollable, so callers can read and set the vertical
 * offset and hear every scroll change from one listener as an absolute top offset. The offset can
 * be saved into a Bundle; on restore it is held in a pending field and applied by the next layout
 * pass, then cleared.
 */
package android.ext.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

public class ScrollView extends android.widget.ScrollView implements Scrollable {

    private OnScrollChangedListener m_listener = null;
    /**
     * -1 means no restored offset is waiting; any value of 0 or more is applied once by onLayout
     * and then reset to -1.
     */
    private int m_pendingScrollY = -1;

    public ScrollView(Context context) {
        this(context, null);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setScrollOffset(int scrollY) {
        scrollTo(0, scrollY);
    }

    @Override
    public int getScrollOffset() {
        return getScrollY();
    }

    @Override
    public int getScrollRange() {
        return computeVerticalScrollRange();
    }

    @Override
    public int getScrollExtent() {
        return computeVerticalScrollExtent();
    }

    @Override
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        m_listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (m_listener != null) {
            // Only t, the new absolute top, is passed on; the horizontal and old values are
            // dropped.
            m_listener.onScrollChanged(this, t);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // A restored offset waits for the first layout, when the content height is known.
        if (m_pendingScrollY >= 0) {
            scrollTo(0, m_pendingScrollY);
            m_pendingScrollY = -1;
        }
    }

    public void onSaveInstanceState(Bundle out) {
        out.putInt("scrollerScrollY", getScrollY());
    }

    public void onRestoreInstanceState(Bundle in) {
        if (in != null && in.containsKey("scrollerScrollY")) {
            m_pendingScrollY = in.getInt("scrollerScrollY");
            // Forces a layout pass so onLayout runs and applies the pending offset, even when
            // nothing else would trigger one.
            requestLayout();
        }
    }
}
