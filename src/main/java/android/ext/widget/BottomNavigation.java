/*
 * Lays out navigation items in a horizontal row and styles each one as active or inactive while it
 * is being measured. addItem inflates an item layout, routes its clicks to this bar and tunes the
 * item's own layout transition. onMeasure then splits the available width evenly and calls
 * updateItem on every child to set its width, padding, label size or visibility, and selected
 * state. Clicks and setCurrentItem change m_active, and requestLayout makes the next measure pass
 * restyle the items. Shifting mode uses a different set of width and padding tables and hides the
 * labels of inactive items.
 */
package android.ext.widget;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Resources;
import android.ext.util.Config;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvarex.appygeek.R;

/**
 * Bottom navigation bar widget
 */
public class BottomNavigation extends LinearLayout implements View.OnClickListener {
	
	/**
	 * Width bounds in dip, ordered { max, min }, which updateItem converts with dip(); fixed mode
	 * uses this one pair for every item, active or not.
	 */
	private static final int[] WIDTH_FIXED_ACTIVE = new int[] { 168, 80 };
	private static final int[] WIDTH_SHIFTING_ACTIVE = new int[] { 168, 96 };
	private static final int[] WIDTH_SHIFTING_INACTIVE = new int[] { 96, 56 };
	
	/**
	 * Padding tables in dip, ordered left, top, right, bottom; updateItem reads the first three
	 * entries and always applies a bottom padding of zero.
	 */
	private static final int[] PADDING_FIXED_ACTIVE = new int[] { 12, 6, 12, 10 };
	private static final int[] PADDING_FIXED_INACTIVE = new int[] { 12, 8, 12, 10 };
	private static final int[] PADDING_SHIFTING_ACTIVE = new int[] { 0, 6, 0, 10 };
	private static final int[] PADDING_SHIFTING_INACTIVE = new int[] { 0, 16, 0, 16 };

    /**
     * All five LayoutTransition kinds, so updateLayoutTransition can give each one the same short
     * timing.
     */
    private static final int[] TRANSITION_TYPES = new int[] {
    	LayoutTransition.APPEARING,
    	LayoutTransition.DISAPPEARING,
    	LayoutTransition.CHANGE_APPEARING,
    	LayoutTransition.CHANGE_DISAPPEARING,
    	LayoutTransition.CHANGING
    };
	
	public static interface OnItemClickListener {
		public void onItemClicked(int index);
	}
	
	private LayoutInflater m_inflater;
	private OnItemClickListener m_listener; 
	private boolean m_shifting;
	/**
	 * Index of the active child; it stays -1 until one is set, which leaves every item styled as
	 * inactive.
	 */
	private int m_active;

	public BottomNavigation(Context context) {
		this(context, null);
	}
	
	/**
	 * Constructor
	 */
	public BottomNavigation(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Init vars
		m_shifting = false;
		m_active = -1;
        // Set LinearLayout settings
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Set inflater
        m_inflater = LayoutInflater.from(context);
	}
	
    /**
     * Add a new item
     * 
     * @param icon The item icon
     * @param label The item label
     */
    public void addItem(Drawable icon, String label) {
    	// Inflate item
        final View item = m_inflater.inflate(R.layout.bottom_navigation_item, this, false);
    	// Initialize item
        item.setFocusable(true);
        item.setOnClickListener(this);
        // Update layout transition
        LayoutTransition transition = ((ViewGroup)item).getLayoutTransition();
        // Tunes the item's own layout transition, so changes inside it, such as a label appearing
        // or vanishing in shifting mode, animate quickly.
        updateLayoutTransition(transition);
        // Update label
        TextView labelView = (TextView) item.findViewById(R.id.label);
        labelView.setText(label);
        // Update icon
    	ImageView iconView = (ImageView) item.findViewById(R.id.icon);
    	iconView.setImageDrawable(icon);
        // Add the item to the navigation bar
        addView(item);
    }
    
    /**
     * Get the items count
     */
    public int getItemCount() {
    	return getChildCount();
    }
    
    /**
     * Update layout transition
     */
    private void updateLayoutTransition(LayoutTransition transition) {
        for (int type : TRANSITION_TYPES) {
            // enableTransitionType exists only from API level 16, so older platforms keep their
            // default set of enabled kinds but still get the timings below.
            if (Config.API_LEVEL > 15) {
            	transition.enableTransitionType(type);
            }
            transition.setDuration(type, 150);
            transition.setStartDelay(type, 0);
            transition.setStagger(type, 0);
        }
        transition.setAnimateParentHierarchy(true);
    }
    
    /**
     * Update item
     */
    private void updateItem(View item, int width, boolean active) {
        int[] widths = !m_shifting ? WIDTH_FIXED_ACTIVE : active ? WIDTH_SHIFTING_ACTIVE : WIDTH_SHIFTING_INACTIVE;
        int maxWidth = dip(widths[0]);
        int minWidth = dip(widths[1]);
        // Set width
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) item.getLayoutParams();
		// Clamps the equal share into [min, max]. For example, at density 3 in fixed mode with
		// 1080 px shared by 4 items, the share is 270, min is dip(80)=240 and max is dip(168)=504,
		// so the item is 270 px wide.
		params.width = Math.min(Math.max(minWidth, width), maxWidth);
		// A weight of zero keeps LinearLayout from stretching the item beyond the clamped width.
		params.weight = 0;
		// Set padding
        int[] padding = !m_shifting ? (active ? PADDING_FIXED_ACTIVE : PADDING_FIXED_INACTIVE) :
        							  (active ? PADDING_SHIFTING_ACTIVE : PADDING_SHIFTING_INACTIVE);
        int paddingLeft = dip(padding[0]);
        int paddingTop = dip(padding[1]);
        int paddingRight = dip(padding[2]);
        int paddingBottom = 0;
        item.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        // Update label
        TextView label = (TextView) item.findViewById(R.id.label);
        // Fixed mode always shows labels and only changes their size; shifting mode shows only the
        // active item's label.
        if(!m_shifting) {
	        Resources resources = getResources();
	        int fontSize = resources.getDimensionPixelSize(active ? R.dimen.bottom_item_font_size_active :
	        													    R.dimen.bottom_item_font_size_inactive);
	        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
	        label.setVisibility(View.VISIBLE);
        } else {
        	label.setVisibility(active ? View.VISIBLE : View.GONE);
        }
        // Update item selected state
        item.setSelected(active);
    }
    
    /**
     * Convert dip to pixels
     */
    private int dip(int dip) {
    	Resources res = getResources();
    	DisplayMetrics metrics = res.getDisplayMetrics();
        // The result is truncated toward zero, so 56 dip at density 2.625 gives 147 px.
        return (int)(dip * metrics.density);
    }
    
	/**
	 * Set the current active item
	 * 
	 * @param index The active item index
	 */
	public void setCurrentItem(int index) {
        if (m_active != index) {
        	m_active = index;
            // Styling happens in onMeasure, so a new layout pass is what restyles both the old and
            // the new active item.
            requestLayout();
        }
	}
	
	/**
	 * Get the current active item
	 */
	public int getCurrentItem() {
		return m_active;
	}
	
	/**
	 * Set shifting mode
	 */
	public void setShifting(boolean shifting) {
		// No layout is requested here; the new mode takes effect on the next measure pass.
		m_shifting = shifting;
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content width is shared equally among the children; with no children the loop body,
        // and its division, never runs.
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int l = getChildCount();
        for(int i = 0; i < l; i++) {
        	View child = getChildAt(i);
            // Each child is restyled before the superclass measures, so LinearLayout sees the
            // updated widths and paddings.
            updateItem(child, width / l, i == m_active);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
	/**
	 * On click listener
	 */
	@Override
	public void onClick(View view) {
		// The listener runs before setCurrentItem, so inside the callback getCurrentItem still
		// returns the previous index.
		int index = indexOfChild(view);
		if(m_listener != null) {
			m_listener.onItemClicked(index);
		}
		setCurrentItem(index);
	}
	
	/**
	 * Set the On Navigation item click listener
	 */
	public void setOnItemClickListener(OnItemClickListener listener) {
		m_listener = listener;
	}
}
