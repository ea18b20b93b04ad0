/*
 * Builds a row of tab views inside one LinearLayout and draws an accent-coloured bar under the tab
 * at a fractional position. A click on a tab goes through setCurrentTab, which updates selection,
 * alpha and scroll before telling the listener. setScrollPosition only moves the bar: dispatchDraw
 * interpolates its left and right edges between two neighbouring tabs. In scrollable mode tabs
 * keep their natural width and the strip centres the chosen one; otherwise every tab gets an equal
 * weighted share of the width.
 */
package android.ext.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of text or icon tabs with an indicator line under the current tab. A ViewSlider linked
 * through ViewSlider.setTabs moves the indicator while its pages are dragged.
 */
public class SliderTabStrip extends HorizontalScrollView {

    public interface OnTabChangeListener {
        void onTabChanged(int index);
    }

    private final LinearLayout m_tabs;
    private final Paint m_paint = new Paint();
    private final int m_indicatorHeight;
    private final int m_tabPadding;
    /**
     * One listener is shared by all tabs; a tab's index among the LinearLayout's children gives
     * its number, so the order tabs are added defines their indices.
     */
    private final View.OnClickListener m_onTabClick = new View.OnClickListener() {
        public void onClick(View tab) {
            setCurrentTab(m_tabs.indexOfChild(tab));
        }
    };

    private OnTabChangeListener m_listener;
    private boolean m_scrollable = false;
    /**
     * -1 means nothing is selected; dispatchDraw then draws no bar.
     */
    private int m_current = -1;
    // Indicator position in tabs: 1.5 is half way between tab 1 and tab 2.
    private float m_position = 0;

    public SliderTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding: 2 dp at density 1.5 gives (int)(3.0 + 0.5) = 3 px.
        m_indicatorHeight = (int)(2 * density + 0.5f);
        m_tabPadding = (int)(16 * density + 0.5f);

        TypedValue value = new TypedValue();
        // The attribute must resolve to a colour int; any other type, or a missing attribute,
        // falls back to white.
        boolean found = context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
        m_paint.setColor(found ? value.data : Color.WHITE);

        setHorizontalScrollBarEnabled(false);
        // Stretches the tab row to at least the strip's width, so weighted tabs fill it in
        // non-scrollable mode.
        setFillViewport(true);
        setWillNotDraw(false);

        m_tabs = new LinearLayout(context);
        m_tabs.setOrientation(LinearLayout.HORIZONTAL);
        addView(m_tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnTabChangeListener(OnTabChangeListener listener) {
        m_listener = listener;
    }

    /**
     * Scrollable tabs keep their own width and the strip scrolls; otherwise the tabs share the
     * width equally.
     */
    public void setScrollable(boolean scrollable) {
        m_scrollable = scrollable;
        // Existing tabs get fresh params, so switching mode also applies to tabs already added.
        for (int i = 0; i < m_tabs.getChildCount(); i++)
            m_tabs.getChildAt(i).setLayoutParams(createTabParams());
    }

    public void addTextTab(String text) {
        TextView tab = new TextView(getContext());
        tab.setText(text);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addTab(tab);
    }

    public void addIconTab(Drawable icon) {
        ImageView tab = new ImageView(getContext());
        tab.setImageDrawable(icon);
        tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addTab(tab);
    }

    private void addTab(View tab) {
        tab.setPadding(m_tabPadding, 0, m_tabPadding, 0);
        tab.setOnClickListener(m_onTabClick);
        // Unselected tabs are dimmed to 0.6; setCurrentTab raises the selected one to full alpha.
        tab.setAlpha(0.6f);
        m_tabs.addView(tab, createTabParams());
    }

    private LinearLayout.LayoutParams createTabParams() {
        // Zero width with weight 1 splits the row equally: four tabs on a 400 px strip get 100 px
        // each.
        return m_scrollable
                ? new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
                : new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
    }

    public void removeAllTabs() {
        m_tabs.removeAllViews();
        // Resetting to -1 also lets a later setCurrentTab(0) pass the same-tab check.
        m_current = -1;
        m_position = 0;
        invalidate();
    }

    public int getTabCount() {
        return m_tabs.getChildCount();
    }

    public int getCurrentTab() {
        return m_current;
    }

    /**
     * Selects a tab and tells the listener. Selecting the current tab again does nothing, so a
     * slider and the strip can select each other without looping.
     */
    public void setCurrentTab(int index) {
        // Out-of-range indices are ignored silently, which includes every index while there are no
        // tabs.
        if (index < 0 || index >= getTabCount() || index == m_current) return;

        m_current = index;
        // Snaps the bar to the chosen tab; a linked slider can move it again later through
        // setScrollPosition.
        m_position = index;
        for (int i = 0; i < getTabCount(); i++) {
            View tab = m_tabs.getChildAt(i);
            tab.setSelected(i == index);
            tab.setAlpha(i == index ? 1f : 0.6f);
        }
        scrollToTab(index);
        invalidate();

        if (m_listener != null) m_listener.onTabChanged(index);
    }

    private void scrollToTab(final int index) {
        if (!m_scrollable) return;
        // Posted so it runs after layout, when the tab's left edge and width are known.
        post(new Runnable() {
            public void run() {
                View tab = m_tabs.getChildAt(index);
                if (tab != null)
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
        });
    }

    /**
     * Called by ViewSlider while its pages scroll.
     */
    void setScrollPosition(float position) {
        m_position = position;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        int count = getTabCount();
        if (count == 0 || m_current < 0) return;

        // Keeps the bar on the first or last tab when the slider overshoots: -0.3 becomes 0.
        float position = Math.max(0, Math.min(m_position, count - 1));
        int index = (int)position;
        float fraction = position - index;
        View tab = m_tabs.getChildAt(index);
        float left = tab.getLeft(), right = tab.getRight();

        // Example: position 1.25 gives index 1 and fraction 0.25, so each edge moves a quarter of
        // the way toward tab 2's edges, and the bar's width changes too when the tabs differ in
        // width.
        if (fraction > 0 && index + 1 < count) {
            View next = m_tabs.getChildAt(index + 1);
            left += (next.getLeft() - left) * fraction;
            right += (next.getRight() - right) * fraction;
        }

        // Drawn after the children so it lies on top, along the bottom m_indicatorHeight pixels.
        // Its coordinates are in content space, so it scrolls along with the tabs.
        canvas.drawRect(left, getHeight() - m_indicatorHeight, right, getHeight(), m_paint);
    }
}
