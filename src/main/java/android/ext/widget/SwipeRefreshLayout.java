package android.ext.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The spinner comes out from under a bar ending start pixels from the top (hidden behind it)
     * and rests end pixels lower.
     */
    public void setProgressViewOffset(int start, int end) {
        setProgressViewOffset(false, start - getProgressCircleDiameter(), start + end);
    }
}
