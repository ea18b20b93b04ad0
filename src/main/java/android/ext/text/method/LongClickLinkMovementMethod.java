/*
 * Routes touches on LongClickableSpan links to their click and long-click handlers, and leaves all
 * other touches to LinkMovementMethod. ACTION_DOWN on a span selects its text and schedules a long
 * click after the system long-press timeout. Leaving the span, a cancel event, or a new press
 * clears the selection and the pending long click. ACTION_UP clicks the span unless the long click
 * already ran. One shared instance holds the state of a single press at a time, for every widget
 * that uses it.
 */
package android.ext.text.method;

import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/** LinkMovementMethod that sends taps and long presses to LongClickableSpans. */
public class LongClickLinkMovementMethod extends LinkMovementMethod {

    /**
     * Created lazily and shared by all widgets that call getInstance.
     */
    private static LongClickLinkMovementMethod s_instance;

    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private LongClickableSpan m_span;
    private Spannable m_buffer;
    private boolean m_longClicked;
    private Runnable m_longClick;

    public static MovementMethod getInstance() {
        if (s_instance == null) {
            s_instance = new LongClickLinkMovementMethod();
        }
        return s_instance;
    }

    @Override
    public boolean onTouchEvent(final TextView widget, Spannable buffer, MotionEvent event) {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new press always discards any press still being tracked.
            cancel();
            final LongClickableSpan span = findSpan(widget, buffer, event);
            if (span == null) {
                return super.onTouchEvent(widget, buffer, event);
            }
            // The span receives the touch point so its handlers know where the finger is.
            span.x = (int) event.getX();
            span.y = (int) event.getY();
            m_span = span;
            m_buffer = buffer;
            m_longClicked = false;
            Selection.setSelection(buffer, buffer.getSpanStart(span), buffer.getSpanEnd(span));
            m_longClick = new Runnable() {
                @Override
                public void run() {
                    // The long click runs only if the press is still on this span, and it counts
                    // only when onLongClick returns true.
                    if (m_span == span && span.onLongClick(widget)) {
                        m_longClicked = true;
                    }
                }
            };
            m_handler.postDelayed(m_longClick, ViewConfiguration.getLongPressTimeout());
            return true;
        }
        // Gestures that did not start on a span go to the superclass unchanged.
        if (m_span == null) {
            return super.onTouchEvent(widget, buffer, event);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Leaving the link drops the press.
            if (findSpan(widget, buffer, event) != m_span) cancel();
        } else if (action == MotionEvent.ACTION_UP) {
            // Both values are copied because cancel clears the fields.
            final LongClickableSpan span = m_span;
            final boolean longClicked = m_longClicked;
            cancel();
            if (!longClicked) {
                span.x = (int) event.getX();
                span.y = (int) event.getY();
                span.onClick(widget);
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            cancel();
        }
        return true;
    }

    /**
     * Resets every part of the press state: the pending long click, the selection and the tracked
     * span.
     */
    private void cancel() {
        if (m_longClick != null) {
            m_handler.removeCallbacks(m_longClick);
            m_longClick = null;
        }
        if (m_buffer != null) {
            Selection.removeSelection(m_buffer);
            m_buffer = null;
        }
        m_span = null;
    }

    private static LongClickableSpan findSpan(TextView widget, Spannable buffer, MotionEvent event) {
        final Layout layout = widget.getLayout();
        if (layout == null) {
            return null;
        }
        // Converts view coordinates to layout coordinates: a touch at x 120 with 16 px of padding
        // and no scroll gives 104.
        final int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        final int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        final int line = layout.getLineForVertical(y);
        // Touches past the end of a line return null; getOffsetForHorizontal would otherwise snap
        // to the nearest character.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        final int offset = layout.getOffsetForHorizontal(line, x);
        final LongClickableSpan[] spans = buffer.getSpans(offset, offset, LongClickableSpan.class);
        // When spans overlap, the first one that getSpans returns is used.
        return spans.length > 0 ? spans[0] : null;
    }
}
