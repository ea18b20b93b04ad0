package android.ext.widget;

/**
 * A view whose vertical scroll position can be read, set and observed.
 */
public interface Scrollable {

    public static interface OnScrollChangedListener {
        /** scrollY is the absolute vertical offset, not a delta. */
        public void onScrollChanged(Scrollable s, int scrollY);
    }

    public void setScrollOffset(int scrollY);

    public int getScrollOffset();

    public int getScrollRange();

    public int getScrollExtent();

    public void setOnScrollChangedListener(OnScrollChangedListener listener);
}
