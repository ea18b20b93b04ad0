/*
 * Lets a vertical pull move the content past its top or bottom, shifting every child except the
 * two labels by half the finger's travel and fading in the header or footer label as the pull
 * grows. A drag starts only past the touch slop, when mostly vertical, when that end is enabled,
 * and when no child under the finger can still scroll toward it; the parent is then told not to
 * intercept. On UP or CANCEL the content animates back, and the listener fires only on UP once the
 * offset reached the threshold. The labels are children too, so each loop over children skips
 * them.
 */
package android.ext.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Pulling the content down past its top (header) or up past its bottom (footer) far enough, and
 * letting go, calls the OnBackListener. The content follows the finger at half speed and shows a
 * label behind it.
 */
public class SwipeBackLayout extends FrameLayout {

    public interface OnBackListener {
        void onBack();
    }

    private final TextView m_header;
    private final TextView m_footer;
    private final int m_slop;
    /**
     * Pull needed to trigger the listener, 72 dp in pixels; it is also the height of each label.
     */
    private final int m_distance;

    private OnBackListener m_listener;
    private boolean m_headerEnabled = true;
    private boolean m_footerEnabled = true;
    /**
     * Height covered at the top: it is added to the header threshold and subtracted before the
     * header fades in.
     */
    private int m_headerOffset = 0;

    private float m_downX, m_downY, m_startY;
    // 1 while pulling the header down, -1 while pulling the footer up, 0 otherwise.
    private int m_drag = 0;
    /**
     * Current translation of the content, positive when pulled down and negative when pulled up.
     */
    private float m_offset = 0;

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        m_slop = ViewConfiguration.get(context).getScaledTouchSlop();
        m_distance = (int)(72 * getResources().getDisplayMetrics().density + 0.5f);

        // Added before the layout's own children, so they are drawn under the content.
        m_header = createLabel(Gravity.TOP, "\u2193");
        m_footer = createLabel(Gravity.BOTTOM, "\u2191");
    }

    private TextView createLabel(int gravity, String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setAlpha(0);
        // With height m_distance, a label fully faded in exactly fills the gap that a
        // threshold-length pull opens.
        addView(label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, m_distance, gravity));
        return label;
    }

    public void setOnBackListener(OnBackListener listener) {
        m_listener = listener;
    }

    /**
     * Room at the top covered by an overlaid action bar; the header shows below it.
     */
    public void setHeaderOffset(int offset) {
        m_headerOffset = offset;
        ((LayoutParams)m_header.getLayoutParams()).topMargin = offset;
        m_header.requestLayout();
    }

    public void setHeaderText(String text) {
        m_header.setText(text);
    }

    public void setFooterText(String text) {
        m_footer.setText(text);
    }

    public void setHeaderEnabled(boolean enabled) {
        m_headerEnabled = enabled;
    }

    public void setFooterEnabled(boolean enabled) {
        m_footerEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_downX = ev.getX();
                m_downY = ev.getY();
                m_drag = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (m_drag == 0) startDrag(ev);
                break;
        }
        // Returning true takes the rest of the gesture away from the children, so only a started
        // drag steals it.
        return m_drag != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_downX = ev.getX();
                m_downY = ev.getY();
                m_drag = 0;
                // Claims the gesture only when at least one end can be pulled; with both disabled
                // the DOWN is not consumed.
                return m_headerEnabled || m_footerEnabled;
            case MotionEvent.ACTION_MOVE:
                if (m_drag == 0) startDrag(ev);
                if (m_drag != 0) {
                    // Measured from where the drag started rather than from DOWN, so the slop
                    // distance causes no jump; halved so the content trails the finger.
                    float offset = (ev.getY() - m_startY) / 2;
                    // Clamped to the drag's side: moving back past the start pins the content at 0
                    // instead of crossing over to the other end.
                    setOffset(m_drag > 0 ? Math.max(0, offset) : Math.min(0, offset));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (m_drag != 0) {
                    // Example at density 1: with a header offset of 56, a header pull needs an
                    // offset of 56 + 72 = 128, about 256 px of finger travel.
                    float limit = m_drag > 0 ? m_headerOffset + m_distance : m_distance;
                    // CANCEL never triggers the listener, however far the content was pulled.
                    boolean back = ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(m_offset) >= limit;
                    // Cleared before release and the listener, so a callback that starts new work
                    // finds no drag in progress.
                    m_drag = 0;
                    release();
                    if (back && m_listener != null) m_listener.onBack();
                }
                break;
        }
        return true;
    }

    /**
     * A vertical pull starts a drag when that end is enabled and nothing under the finger can
     * still scroll that way.
     */
    private void startDrag(MotionEvent ev) {
        if (ev.getPointerCount() > 1) return;

        float dx = ev.getX() - m_downX;
        float dy = ev.getY() - m_downY;
        // Requires more vertical movement than the slop and than the horizontal movement, so
        // sideways swipes stay with the children.
        if (Math.abs(dy) <= m_slop || Math.abs(dy) <= Math.abs(dx)) return;

        int drag = dy > 0 ? 1 : -1;
        if (drag > 0 ? !m_headerEnabled : !m_footerEnabled) return;
        // -drag asks the opposite way: a downward pull (1) is blocked while a child can still
        // scroll up (-1), that is, is not at its top.
        if (canChildScroll(this, -drag, ev.getX(), ev.getY())) return;

        m_drag = drag;
        m_startY = ev.getY();
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
    }

    private boolean canChildScroll(ViewGroup group, int direction, float x, float y) {
        // Visits children from the top of the drawing order down, as touch dispatch does.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child == m_header || child == m_footer) continue;

            // Maps the point into the child's coordinates using the group's scroll and the child's
            // position and translation; the hit test then uses its untransformed size.
            float cx = x + group.getScrollX() - child.getLeft() - child.getTranslationX();
            float cy = y + group.getScrollY() - child.getTop() - child.getTranslationY();
            if (child.getVisibility() != VISIBLE || cx < 0 || cy < 0 || cx >= child.getWidth() || cy >= child.getHeight())
                continue;
            if (child.canScrollVertically(direction)) return true;
            if (child instanceof ViewGroup && canChildScroll((ViewGroup)child, direction, cx, cy)) return true;
        }
        return false;
    }

    private void setOffset(float offset) {
        m_offset = offset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != m_header && child != m_footer) child.setTranslationY(offset);
        }

        // Header alpha rises from 0 at the header offset to 1 at offset plus distance: with offset
        // 56 and distance 72, a content offset of 92 gives 36 / 72 = 0.5.
        m_header.setAlpha(offset > 0 ? Math.min(1, Math.max(0, offset - m_headerOffset) / m_distance) : 0);
        m_footer.setAlpha(offset < 0 ? Math.min(1, -offset / m_distance) : 0);
    }

    private void release() {
        m_offset = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Animated rather than set directly so the content glides back; m_offset is already 0,
            // so the next drag starts from rest.
            if (child != m_header && child != m_footer) child.animate().translationY(0).setDuration(200);
        }
        m_header.animate().alpha(0).setDuration(200);
        m_footer.animate().alpha(0).setDuration(200);
    }
}
