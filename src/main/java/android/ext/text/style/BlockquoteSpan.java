/*
 * Draws a quoted paragraph as a span. On each line it fills the full line width with the
 * background colour and draws a solid bar of lineWidth pixels at the leading edge. Text starts
 * lineWidth plus margin pixels in.
 */
package android.ext.text.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineBackgroundSpan;

/** Quote block: a filled background with a coloured bar on the leading side, text indented past it. */
public class BlockquoteSpan implements LeadingMarginSpan, LineBackgroundSpan {

    /**
     * The colours are ARGB values; the widths are pixels.
     */
    private final int m_backgroundColor;
    private final int m_lineWidth;
    private final int m_lineColor;
    private final int m_margin;

    public BlockquoteSpan(int backgroundColor, int lineWidth, int lineColor, int margin) {
        m_backgroundColor = backgroundColor;
        m_lineWidth = lineWidth;
        m_lineColor = lineColor;
        m_margin = margin;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // The indent is the same on every line: a 4 px bar with a 12 px margin starts the text 16
        // px in.
        return m_lineWidth + m_margin;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        // The Paint is shared with the text drawing, so its style and colour are saved here and
        // restored below; otherwise the text would take the bar's colour.
        final Paint.Style style = p.getStyle();
        final int color = p.getColor();
        p.setStyle(Paint.Style.FILL);
        p.setColor(m_lineColor);
        // dir is 1 for left-to-right paragraphs and -1 for right-to-left ones, so the bar extends
        // from x toward the text.
        c.drawRect(x, top, x + dir * m_lineWidth, bottom, p);
        p.setStyle(style);
        p.setColor(color);
    }

    @Override
    public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom,
                               CharSequence text, int start, int end, int lnum) {
        final Paint.Style style = p.getStyle();
        final int color = p.getColor();
        p.setStyle(Paint.Style.FILL);
        p.setColor(m_backgroundColor);
        // left and right cover the whole line, so the background also lies under the bar and the
        // margin.
        c.drawRect(left, top, right, bottom, p);
        p.setStyle(style);
        p.setColor(color);
    }
}
