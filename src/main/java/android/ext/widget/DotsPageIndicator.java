/*
 * Draws one translucent white dot per page, radius 4dp and gap 8dp, centred in the padded area. An
 * opaque white dot is then drawn at the fractional scroll position, so it slides between dots as
 * the pager scrolls. setPageCount asks for a new layout because the measured width depends on the
 * count, while setScrollPosition only redraws.
 */
package android.ext.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one a page, with a highlighted dot that follows the scroll position of the pager
 * (ViewSlider) it is attached to.
 */
public class DotsPageIndicator extends View {

    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float m_radius;
    private final float m_gap;
    private int m_count = 0;
    private float m_position = 0;

    public DotsPageIndicator(Context context) {
        this(context, null);
    }

    public DotsPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = getResources().getDisplayMetrics().density;
        m_radius = 4 * density;
        m_gap = 8 * density;
    }

    public void setPageCount(int count) {
        if (count != m_count) {
            m_count = count;
            requestLayout();
            invalidate();
        }
    }

    /** position is the page index plus the fraction scrolled towards the next page. */
    public void setScrollPosition(float position) {
        m_position = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is count diameters plus count-1 gaps. At density 1 with 3 pages that is 3*8 +
        // 2*8 = 40 px plus padding; with 0 pages it is just the padding.
        int width = (int) Math.ceil(m_count * 2 * m_radius + Math.max(0, m_count - 1) * m_gap) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * m_radius) + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (m_count == 0) return;

        float step = 2 * m_radius + m_gap;
        float width = m_count * step - m_gap;
        // left is the centre of the first dot: the row is centred in the padded width, then
        // shifted right by one radius.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - width) / 2 + m_radius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        m_paint.setColor(0x80FFFFFF);
        for (int i = 0; i < m_count; i++) {
            canvas.drawCircle(left + i * step, cy, m_radius, m_paint);
        }

        // Clamping keeps the highlight on the row even if the position overshoots. For example,
        // 1.5 with 3 pages draws it halfway between the second and third dots.
        float position = Math.max(0, Math.min(m_position, m_count - 1));
        m_paint.setColor(Color.WHITE);
        canvas.drawCircle(left + position * step, cy, m_radius, m_paint);
    }
}
