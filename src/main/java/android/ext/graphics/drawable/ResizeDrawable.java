/*
 * Reports a caller-chosen intrinsic width and height while all drawing is done by the wrapped
 * drawable. Layouts size the wrapper from m_width and m_height. The bounds they then assign are
 * passed to the inner drawable in onBoundsChange, so draw scales it into that rectangle. Alpha,
 * color filter and opacity are also handed to the inner drawable.
 */
package android.ext.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Wraps a drawable under another intrinsic size. */
public class ResizeDrawable extends Drawable {

    private final Drawable m_drawable;
    private final int m_width;
    private final int m_height;

    public ResizeDrawable(Drawable drawable, int width, int height) {
        m_drawable = drawable;
        m_width = width;
        m_height = height;
    }

    @Override
    public int getIntrinsicWidth() {
        return m_width;
    }

    @Override
    public int getIntrinsicHeight() {
        return m_height;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Without this the inner drawable would keep its own bounds and draw at its old size and
        // position.
        m_drawable.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        m_drawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        m_drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        m_drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return m_drawable.getOpacity();
    }
}
