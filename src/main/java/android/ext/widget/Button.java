/*
 * Extends the platform button with a background built in code from a fill color, a corner radius
 * and an optional stroke, plus a left icon tinted to the text color and elevation handling. The
 * constructor reads these values from styled attributes and from the existing background, then
 * builds the background and the elevation once. The setters for color, radius, stroke and text
 * color rebuild the background through updateBackground only when the value changes. On API 21 and
 * later that background is a ripple over a content layer; below that it is a layered state list
 * with translucent pressed and focused overlays.
 */
package android.ext.widget;

import android.animation.AnimatorInflater;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.ext.content.res.ResourcesUtils;
import android.ext.graphics.ColorUtils;
import android.ext.support.DrawableCompat;
import android.ext.util.Config;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.solvarex.appygeek.R;

public class Button extends android.widget.Button {
	
    private static final int[] STATE_PRESSED = new int[]{ android.R.attr.state_enabled, android.R.attr.state_pressed };
    private static final int[] STATE_FOCUSED = new int[]{ android.R.attr.state_enabled, android.R.attr.state_focused };
    private static final int[] STATE_NORMAL = new int[]{ android.R.attr.state_enabled };
    private static final int[] STATE_DISABLED = new int[]{ };

	/**
	 * Order matters because a StateListDrawable uses the first entry whose states match, so
	 * pressed wins over focused; when neither is set, no overlay is drawn.
	 */
	private int[][] SELECTOR_STATES = new int[][] {  STATE_PRESSED, STATE_FOCUSED };
	private int[] SELECTOR_ALPHAS = new int[] { 32, 16 };

	/**
	 * STATE_DISABLED is empty and matches any state, so it must stay last: an enabled button gets
	 * full alpha 255 and a disabled one gets 128.
	 */
	private int[][] CONTENT_STATES = new int[][] { STATE_NORMAL, STATE_DISABLED };
	private int[] CONTENT_ALPHAS = new int[] { 255, 128 };
	
	private int m_color;
	private int m_radius;
	private int m_elevation;
	private int m_stroke;
	
	public Button(Context context) {
		this(context, null);
	}

	public Button(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public Button(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Get attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Button, defStyle, 0);
		// Read background color
		m_color = DrawableCompat.getColor(getBackground());
		// Read radius
		m_radius = a.getDimensionPixelSize(2, 0);
		// Read elevation
		m_elevation = Config.API_LEVEL >= 21 ? a.getDimensionPixelOffset(3, 0) : 0;
		// Read stroke
		m_stroke = a.getDimensionPixelSize(4, 0);
		// Read foreground
		Drawable foreground = a.getDrawable(1);
		a.recycle();
		// Set foreground
		if(foreground != null) setImageDrawable(foreground);
		// Update background
		updateBackground();
		updateElevation();
	}
	
    @Override
    public void setBackgroundColor(int color) {
        if(color != m_color) {
	        m_color = color;
	    	updateBackground();
        }
    }

    public int getBackgroundColor() {
    	return m_color;
    }
    
    @Override
    public void setTextColor(int color) {
    	int oldColor = getTextColor(); 
        super.setTextColor(color);
        // Both the icon tint and the stroke color follow the text color, so both are rebuilt when
        // it changes.
        if(color != oldColor) {
	    	setImageDrawable(getDrawable());
	    	updateBackground();
        }
    }

    public int getTextColor() {
    	// Returns the default color of the state list, not the color for the current state.
    	return getTextColors().getDefaultColor();
    }
    
    public void setImageDrawable(Drawable drawable) {
        setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        if(drawable != null) {
            int color = getTextColor();
            setColorFilter(color);
            int padding = getPaddingLeft();
        	// The gap between icon and text equals the left padding, and it is applied only when
        	// there is text.
        	if(getText().length() > 0) setCompoundDrawablePadding(padding);
        }
    }
    
    public void setImageResource(int resource) {
    	Resources resources = getResources();
     	Drawable drawable = resources.getDrawable(resource);
    	setImageDrawable(drawable);
    }

    public Drawable getDrawable() {
        return getCompoundDrawables()[0];
    }
    
    @SuppressWarnings("deprecation")
	public void setColorFilter(int color) {
    	TextViewUtils.setColorFilter(this, 0, color);
    }

    public ColorFilter getColorFilter() {
    	return getDrawable().getColorFilter();
    }
    
    public void setRadius(int radius) {
    	if(radius != m_radius) {
	    	m_radius = radius;
	    	updateBackground();
    	}
    }
    
    public int getRadius() {
    	return m_radius;
    }
    
    public void setStroke(int stroke) {
    	if(stroke != m_stroke) {
	    	m_stroke = stroke;
	    	updateBackground();
    	}
    }
    
    public int getStroke() {
    	return m_stroke;
    }
    
    private void updateBackground() {
        int selector = ResourcesUtils.getColor(getContext(), android.R.attr.colorForeground);
        Drawable content = null;
        // Update
       	if(m_stroke > 0) {
        	int color = getTextColor();
        	content = new_RoundRectDrawable(m_color, m_radius, m_stroke, color);
        } else if(m_color != 0) {
	        // On a filled button the overlay contrasts with the fill: white when the fill's gray
	        // value is under 128, black otherwise.
	        selector = ColorUtils.gray(m_color) < 128 ? Color.WHITE : Color.BLACK;
	    	content = getStateListDrawable(CONTENT_STATES, CONTENT_ALPHAS, m_color, m_radius);
        }
    	// Padding is saved first because setting a background drawable can replace the view's
    	// padding with the drawable's own.
    	Rect padding = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        setBackgroundDrawable(new_RippleDrawable(selector, content));
        setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    private Drawable new_RippleDrawable(int selector, Drawable content) {
	    Drawable drawable;

        if(Config.API_LEVEL < 21) {
        	drawable = getStateListDrawable(SELECTOR_STATES, SELECTOR_ALPHAS, selector, m_radius);
        	if(content != null) {
	    		Drawable[] layers = new Drawable[] { content, drawable };
	        	drawable = new LayerDrawable(layers);
        	}
        } else {
       		// Multiplication binds before the shift, so the ripple alpha is (32 * 2) << 24, an
       		// alpha of 64 over the selector's RGB.
       		int color = (SELECTOR_ALPHAS[0] * 2 << 24) | (selector & 0xFFFFFF);
       		// The white mask only limits the ripple to the rounded shape; its color is not drawn.
       		Drawable mask = new_RoundRectDrawable(Color.WHITE, m_radius, 0, 0);
        	drawable = new RippleDrawable(ColorStateList.valueOf(color), content, mask);
        }

        return drawable;
    }
    
    private Drawable getStateListDrawable(int states[][], int[] alphas, int color, int radius) {
    	StateListDrawable drawable = new StateListDrawable();
    	for(int i = 0; i < states.length; i++) {
    		drawable.addState(states[i], getRoundRectDrawable(alphas[i], color, radius));
    	}
    	return drawable;
    }
    
    private Drawable getRoundRectDrawable(int alpha, int color, int radius) {
    	// Replaces the color's alpha byte with the given alpha; for example, alpha 32 on
    	// 0xFF112233 gives 0x20112233.
    	return new_RoundRectDrawable(alpha << 24 | (color & 0xFFFFFF), radius, 0, 0);
    }
    
    private Drawable new_RoundRectDrawable(int color, int radius, int width, int strokeColor) {
    	GradientDrawable drawable = new GradientDrawable();
    	
    	drawable.setColor(color);
    	// GradientDrawable takes an x and a y radius for each of the four corners, so eight equal
    	// values round all corners alike.
    	drawable.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, radius, radius });
    	drawable.setStroke(width, strokeColor);
    	
    	return drawable;
    }
    
    private void updateElevation() {
        if (Config.API_LEVEL >= 21) {
            if(m_elevation > 0) {
            	StateListAnimator animator = AnimatorInflater.loadStateListAnimator(getContext(), R.anim.elevator);
                setStateListAnimator(animator);
            } else {
            	// jumpToCurrentState finishes any running state animation before the animator is
            	// removed.
            	if(getStateListAnimator() != null) getStateListAnimator().jumpToCurrentState();
                setStateListAnimator(null);
            }
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
				public void getOutline(View view, Outline outline) {
					// A disabled button gets an empty outline, so it casts no shadow; the outline
					// reads the current m_radius each time it is queried.
					if(isEnabled()) {
						outline.setRoundRect(0, 0, getWidth(), getHeight(), m_radius);
					} else {
						outline.setEmpty();
					}
				}
            });
        }
    }
}
