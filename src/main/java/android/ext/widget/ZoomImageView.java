package android.ext.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that can be pinched to zoom and dragged. The scale is drawable pixels to view pixels;
 * the point of the drawable shown at the view's center is kept inside the image. A tap performs
 * a click.
 */
public class ZoomImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix m_matrix = new Matrix();
    private final ScaleGestureDetector m_scaleDetector;
    private final GestureDetector m_gestureDetector;

    private float m_scale = 1f;
    private float m_minScale = 1f;
    // Drawable point shown at the view's center.
    private float m_centerX, m_centerY;
    private Drawable m_drawable;
    private Bundle m_pendingState;
    private ValueAnimator m_animator;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        super.setScaleType(ScaleType.MATRIX);

        m_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(m_minScale, Math.min(Math.max(MAX_SCALE, m_minScale), m_scale * detector.getScaleFactor()));
                zoomAt(scale, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        m_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                m_centerX += distanceX / m_scale;
                m_centerY += distanceY / m_scale;
                updateMatrix();
                return true;
            }
        });
        // Double taps are left to the click listener (two clicks), so none is swallowed here.
        m_gestureDetector.setOnDoubleTapListener(null);
        m_gestureDetector.setIsLongpressEnabled(false);

        onDrawableChanged();
    }

    public float getScale() {
        return m_scale;
    }

    public void setScale(float scale) {
        if (m_animator != null) m_animator.cancel();
        m_scale = scale;
        updateMatrix();
    }

    public void setMinScale(float scale) {
        m_minScale = scale;
    }

    /**
     * Zooms to scale around the view's center in a short animation.
     */
    public void animateScale(final float scale) {
        if (m_animator != null) m_animator.cancel();

        m_animator = ValueAnimator.ofFloat(m_scale, scale);
        m_animator.setDuration(250);
        m_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                m_scale = (Float)animation.getAnimatedValue();
                updateMatrix();
            }
        });
        m_animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The exact value, so getScale() compares equal to it afterwards.
                m_scale = scale;
                updateMatrix();
                m_animator = null;
            }
        });
        m_animator.start();
    }

    public void onSaveInstanceState(Bundle out) {
        out.putFloat("zoomScale", m_scale);
        if (m_drawable != null && m_drawable.getIntrinsicWidth() > 0 && m_drawable.getIntrinsicHeight() > 0) {
            out.putFloat("zoomCenterX", m_centerX / m_drawable.getIntrinsicWidth());
            out.putFloat("zoomCenterY", m_centerY / m_drawable.getIntrinsicHeight());
        }
    }

    /**
     * Applies a saved zoom now, or to the next image when none is shown yet.
     */
    public void onRestoreInstanceState(Bundle in) {
        if (in == null || !in.containsKey("zoomScale")) return;
        m_pendingState = in;
        if (getDrawable() != null) applyState();
    }

    private void applyState() {
        Bundle state = m_pendingState;
        m_pendingState = null;

        m_scale = state.getFloat("zoomScale");
        Drawable d = getDrawable();
        if (state.containsKey("zoomCenterX") && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            m_centerX = state.getFloat("zoomCenterX") * d.getIntrinsicWidth();
            m_centerY = state.getFloat("zoomCenterY") * d.getIntrinsicHeight();
        }
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        onDrawableChanged();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        onDrawableChanged();
    }

    /**
     * A new image starts centered at the current scale.
     */
    private void onDrawableChanged() {
        // Called by ImageView's constructor before the fields are set.
        if (m_matrix == null) return;

        Drawable d = getDrawable();
        if (d == m_drawable) return;
        m_drawable = d;

        if (d != null) {
            m_centerX = d.getIntrinsicWidth() / 2f;
            m_centerY = d.getIntrinsicHeight() / 2f;
            if (m_pendingState != null) {
                applyState();
                return;
            }
        }
        updateMatrix();
    }

    private void zoomAt(float scale, float focusX, float focusY) {
        // The drawable point under the focus stays under it.
        float dx = focusX - getWidth() / 2f;
        float dy = focusY - getHeight() / 2f;
        float x = m_centerX + dx / m_scale;
        float y = m_centerY + dy / m_scale;
        m_scale = scale;
        m_centerX = x - dx / scale;
        m_centerY = y - dy / scale;
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable d = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (m_matrix == null || d == null || width <= 0 || height <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return;

        m_centerX = clampCenter(m_centerX, d.getIntrinsicWidth(), width);
        m_centerY = clampCenter(m_centerY, d.getIntrinsicHeight(), height);

        m_matrix.setTranslate(-m_centerX, -m_centerY);
        m_matrix.postScale(m_scale, m_scale);
        m_matrix.postTranslate(width / 2f, height / 2f);
        setImageMatrix(m_matrix);
    }

    /**
     * An image smaller than the view is centered; a larger one never shows a gap at its edges.
     */
    private float clampCenter(float center, int size, int viewSize) {
        float half = viewSize / 2f / m_scale;
        if (size * m_scale <= viewSize) return size / 2f;
        return Math.max(half, Math.min(size - half, center));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        Drawable d = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (d == null || width <= 0 || d.getIntrinsicWidth() * m_scale <= width + 1) return false;

        float half = width / 2f / m_scale;
        return direction > 0 ? m_centerX + half < d.getIntrinsicWidth() - 0.5f : m_centerX - half > 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both see every event: a pinch also pans with its focus, and a second finger cancels the tap.
        m_scaleDetector.onTouchEvent(event);
        m_gestureDetector.onTouchEvent(event);
        return true;
    }
}
