package android.ext.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a drawable at its intrinsic size scaled by mode: 0 center (unscaled), 1 centerCrop
 * (covers the bounds), 2 centerInside (fits the bounds, never enlarged). The center, 0..1 on each
 * axis, places the part that overflows or is left empty (0.5, 0.5 centres it).
 */
public class CenterDrawable extends Drawable {

    private final Drawable m_drawable;
    private final int m_mode;
    private float m_centerX = 0.5f;
    private float m_centerY = 0.5f;

    public CenterDrawable(Drawable drawable, int mode) {
        m_drawable = drawable;
        m_mode = mode;
    }

    public void setCenter(float x, float y) {
        m_centerX = x;
        m_centerY = y;
        updateDrawableBounds();
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        updateDrawableBounds();
    }

    private void updateDrawableBounds() {
        final Rect bounds = getBounds();
        final int dw = m_drawable.getIntrinsicWidth();
        final int dh = m_drawable.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) {
            // no intrinsic size: fill the bounds
            m_drawable.setBounds(bounds);
            return;
        }
        final float sx = (float) bounds.width() / dw;
        final float sy = (float) bounds.height() / dh;
        final float scale = m_mode == 1 ? Math.max(sx, sy) : m_mode == 2 ? Math.min(1, Math.min(sx, sy)) : 1;
        final int w = Math.round(dw * scale);
        final int h = Math.round(dh * scale);
        final int left = bounds.left + Math.round((bounds.width() - w) * m_centerX);
        final int top = bounds.top + Math.round((bounds.height() - h) * m_centerY);
        m_drawable.setBounds(left, top, left + w, top + h);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(getBounds());
        m_drawable.draw(canvas);
        canvas.restore();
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
        // parts of the bounds may stay uncovered
        return PixelFormat.TRANSLUCENT;
    }
}
