/*
 * Makes GridView usable through Scrollable by estimating a pixel scroll offset and range from the
 * row count and the height of the first visible child. Every scroll of the grid reports the
 * estimated offset to the listener, if one is set. setScrollOffset scrolls by the difference
 * between the requested offset and the current estimate, so its accuracy depends on all rows
 * having equal height.
 */
package android.ext.widget;

import android.content.Context;
import android.ext.util.Config;
import android.util.AttributeSet;
import android.view.View;

public class GridView extends android.widget.GridView implements Scrollable {

    private OnScrollChangedListener m_listener = null;

    public GridView(Context context) {
        this(context, null);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Offsets assume rows of equal height, the height of the first visible child.
     */
    private int getRowHeight() {
        View child = getChildAt(0);
        return child != null ? child.getHeight() + getVerticalSpacing() : 0;
    }

    @Override
    public void setScrollOffset(int scrollY) {
        int dy = scrollY - getScrollOffset();

        // scrollListBy needs API 19; earlier levels use smoothScrollBy with zero duration instead.
        if (Config.API_LEVEL >= 19) scrollListBy(dy);
        else smoothScrollBy(dy, 0);
    }

    @Override
    public int getScrollOffset() {
        View child = getChildAt(0);

        if (child == null) return 0;

        // Example: first visible position 7 with 3 columns is row 2. With 100 px children, 10 px
        // spacing, top padding 0 and a child top of -30, the offset is 2*110 + 0 + 30 = 250.
        int row = getFirstVisiblePosition() / Math.max(1, getNumColumns());
        return row * getRowHeight() + getPaddingTop() - child.getTop();
    }

    @Override
    public int getScrollRange() {
        int columns = Math.max(1, getNumColumns());
        int rows = (getCount() + columns - 1) / columns;

        // One spacing is subtracted because there is none after the last row. An empty grid, or
        // one whose row height is unknown, gives 0.
        return rows > 0 ? rows * getRowHeight() - getVerticalSpacing() + getPaddingTop() + getPaddingBottom() : 0;
    }

    @Override
    public int getScrollExtent() {
        return getHeight();
    }

    @Override
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        m_listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // AbsListView calls this with dummy values each time its items scroll.
        super.onScrollChanged(l, t, oldl, oldt);

        if (m_listener != null) {
            m_listener.onScrollChanged(this, getScrollOffset());
        }
    }
}
