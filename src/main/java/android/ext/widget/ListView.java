/*
 * Extends the platform ListView in three ways: it keeps the top item's place across data changes
 * and saved state, reports a vertical scroll offset to a listener, and passes scrapped views to
 * the package's ArrayAdapter. The list registers itself as its own scroll and recycler listener,
 * so replacing either listener stops that behavior. rememberSelectedPosition or
 * onRestoreInstanceState fills the sync fields, and handleDataChanged later applies them once and
 * clears them. onScroll builds the offset by comparing child tops between callbacks, which are
 * held in two alternating sparse arrays.
 */
package android.ext.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

public class ListView extends android.widget.ListView implements Scrollable, AbsListView.OnScrollListener,
        AbsListView.RecyclerListener {

    /**
     * Pending restore: the first visible position, its item id and its top in pixels;
     * INVALID_POSITION means nothing is pending.
     */
    private int mSyncPosition = INVALID_POSITION;
    private long mSyncRowId = INVALID_ROW_ID;
    private int mSpecificTop = 0;

    private boolean m_blockLayout = false;
    
    /**
     * Offset reported to the listener; exact while item 0 is visible, otherwise a running total of
     * deltas.
     */
    private int mScrollY = 0;
    private OnScrollChangedListener m_listener = null;
    /**
     * Map adapter position to negated child top; m_previous points at the array filled by the last
     * callback, and the other one is filled next.
     */
    private SparseArray<Integer> m_topsA = new SparseArray<Integer>();
    private SparseArray<Integer> m_topsB = new SparseArray<Integer>();
    private SparseArray<Integer> m_previous = m_topsA;
    
    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setRecyclerListener(this);
        setOnScrollListener(this);
    }
    
    public ListView(Context context) {
        this(context, null);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!m_blockLayout) super.onLayout(changed, l, t, r, b);
    }
    
    @Override
    protected void layoutChildren() {
        if (!m_blockLayout) super.layoutChildren();
    }

    /**
     * While blocked, neither layout pass runs and the children keep their places; clearing the
     * flag does not itself request a layout.
     */
    public void setBlockLayout(boolean blocking) {
        m_blockLayout = blocking;
    }
        
    public void rememberSelectedPosition() {
        // An empty list leaves any earlier pending values as they are.
        if (getCount() > 0) {
            mSyncPosition = getFirstVisiblePosition();
            mSyncRowId = getItemIdAtPosition(mSyncPosition);
            View v = getChildAt(0);
            mSpecificTop = v != null ? v.getTop() : 0;
        }
    }

    private int findSyncPosition() {
        int count = getCount();
        
        // -1 is INVALID_POSITION, so handleDataChanged skips the restore.
        if (count == 0) return -1;

        // Matching by id first follows the item if it moved; otherwise the old position is
        // clamped, so a saved 12 with 5 items gives 4.
        for (int position = 0; position < count; position++) {
            long id = getItemIdAtPosition(position);

            if (id == mSyncRowId) {
                return position;
            }
        }
        
        int seed = Math.min(mSyncPosition, count - 1);

        return seed;
    }
    
    @Override
    protected void handleDataChanged() {
        super.handleDataChanged();
        
        // Applied once and then cleared, so later data changes do not jump back.
        if (mSyncPosition != INVALID_POSITION) {
            int position = findSyncPosition();

            if (position != INVALID_POSITION) {
                setSelectionFromTop(position, mSpecificTop);
            }
            
            mSyncPosition = INVALID_POSITION;
        }
    }
    
    @Override
    public void setScrollOffset(int scrollY) {
        // Only acts while item 0 is visible; a scrollY of 40 puts its top at -40, and deeper in
        // the list the request is ignored.
        if (getFirstVisiblePosition() == 0) {
            setSelectionFromTop(0, -scrollY);
        }
    }
    
    @Override
    public int getScrollOffset() {
        return mScrollY;
    }
    
    @Override
    public int getScrollRange() {
        // Reports an unbounded range and zero extent rather than a measured content height.
        return Integer.MAX_VALUE;
    }
    
    @Override
    public int getScrollExtent() {
        return 0;
    }
    
    @Override
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        m_listener = listener;
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // When the list opens away from item 0, the total starts at a midpoint, leaving room for
        // deltas in both directions without crossing zero.
        if (mScrollY == 0 && firstVisibleItem != 0) {
            mScrollY = Integer.MAX_VALUE / 2;
        }
        
        mScrollY += computeScrollOffset(firstVisibleItem, visibleItemCount);
            
        if (firstVisibleItem == 0) {
            // With item 0 visible the offset is exact and clears any drift; a top of -25 gives 25.
            mScrollY = visibleItemCount > 0 ? -getChildAt(0).getTop() : 0;
        }
        
        if (m_listener != null) {
            m_listener.onScrollChanged(this, mScrollY);
        }
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    private int computeScrollOffset(int firstVisibleItem, int visibleItemCount) {
        SparseArray<Integer> previous = m_previous;
        // The two arrays alternate so this call's tops can be compared with the last call's
        // without copying.
        SparseArray<Integer> current = previous == m_topsA ? m_topsB : m_topsA;
        int dy = 0;
        
        for (int i = 0; i < visibleItemCount; i++) {
            int top = -getChildAt(i).getTop();
            Integer y = previous.get(firstVisibleItem + i);
            
            if (y != null) {
                // The last visible position also seen last time wins: position 7 at -top 100
                // before and 130 now gives dy 30. If no position matches, as after a jump, dy
                // stays 0.
                dy = top - y.intValue();
            }
            
            current.put(firstVisibleItem + i, top);
        }
        
        // Clearing the old map and making the new one previous keeps only the last callback's
        // positions.
        previous.clear();
        m_previous = current;
        
        return dy;
    }
    
    @Override
    public void onMovedToScrapHeap(View view) {
        ListAdapter adapter = getAdapter();
        
        // Only the package's ArrayAdapter receives scrapped views; other adapters are left alone.
        if (adapter instanceof ArrayAdapter) {
            ((ArrayAdapter) adapter).recycleView(view);
        }
    }
    
    public void recycle() {
        // Hands every attached child to the same hook used for scrapped views.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            onMovedToScrapHeap(getChildAt(i));
        }
    }
    
    public void onSaveInstanceState(Bundle out) {
        // Captures fresh values and writes them only when a position is pending, then clears it so
        // the next data change does not also apply them locally.
        rememberSelectedPosition();

        if (mSyncPosition != INVALID_POSITION) {
            out.putInt("syncPosition", mSyncPosition);
            out.putLong("syncRowId", mSyncRowId);
            out.putInt("specificTop", mSpecificTop);
        }
        
        mSyncPosition = INVALID_POSITION;
    }

    public void onRestoreInstanceState(Bundle in) {
        if (in != null) {
            // Missing keys leave mSyncPosition invalid, which makes the restore do nothing.
            mSyncPosition = in.getInt("syncPosition", INVALID_POSITION);
            mSyncRowId = in.getLong("syncRowId", INVALID_ROW_ID);
            mSpecificTop = in.getInt("specificTop", 0);
        }
        
        // With items present, the restore is applied now; otherwise it waits for the next
        // handleDataChanged.
        if (getCount() > 0) handleDataChanged();
    }
    
}
