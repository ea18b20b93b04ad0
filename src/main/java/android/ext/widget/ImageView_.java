/*
 * Extends the platform ImageView with a foreground drawable, an offset drop shadow, rounded
 * corners, and tint support on older API levels. The constructor reads these from styled
 * attributes and passes them to the public setters, which only store the values. draw then
 * combines them on each frame. With a positive radius, the image is rendered into an offscreen
 * bitmap and painted through a rounded rectangle. When a shadow offset is set, super_draw paints a
 * shifted, color-filtered copy before the normal image. Below API 21, tint is emulated by turning
 * the current state's tint color into a color filter.
 */
package android.ext.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.ext.graphics.BitmapFactory;
import android.ext.util.Config;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

import com.solvarex.appygeek.R;

public class ImageView_ extends ImageView {

    /**
     * Reused by every rounded draw; anti-aliasing smooths the curved edges of the round rect.
     */
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();
    /**
     * Offscreen buffer and the shader that samples it; both are replaced together when the view
     * size changes, so the shader always reads the current bitmap.
     */
    private Bitmap bmp = null;
    private BitmapShader shader =  null;
    
    private Drawable m_foreground;
    /**
     * Kept for getForegroundGravity; draw places the foreground only by the bounds set in
     * setForeground.
     */
    private int m_gravity;
    
    private float m_shadowRadius;
    private float m_shadowDx;
    private float m_shadowDy;
    private int m_shadowColor;
    
    /**
     * Corner radius in pixels; zero or less draws directly without the offscreen buffer.
     */
    private int m_radius;
    
    /**
     * m_tint holds the tint only below API 21; m_filter mirrors every filter set, for
     * getColorFilter below API 16.
     */
    private ColorStateList m_tint;
    private ColorFilter m_filter;
    
    public ImageView_(Context context) {
        this(context, null);
    }
    
    public ImageView_(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ImageView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ImageView, defStyle, 0);
        
        // Attributes are read by index in the styleable array; the defaults give no foreground,
        // top-left gravity, no shadow offset, a transparent shadow and square corners.
        Drawable foreground = a.getDrawable(0);
        int gravity = a.getInt(6, Gravity.TOP | Gravity.LEFT);

        float shadowRadius = a.getFloat(4, 0);
        float shadowDx = a.getFloat(2, 0);
        float shadowDy = a.getFloat(3, 0);
        int shadowColor = a.getColor(1, Color.TRANSPARENT);
        
        int radius = a.getDimensionPixelSize(5, 0);
        ColorStateList tint = a.getColorStateList(7);
        
        a.recycle();

        setForeground(foreground);
        setForegroundGravity(gravity);
        
        setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        
        setRadius(radius);
        
        // Only a present tint is applied, so a missing attribute keeps whatever tint the base
        // class already has.
        if (tint != null) setImageTintList(tint);
    }
    
    @Override
    public void setImageDrawable(Drawable d) {
        super.setImageDrawable(d);
        updateDrawable(d);
    }

    /**
     * Below API 19, a newly set drawable is shown or hidden at once to match the view's
     * visibility.
     */
    private void updateDrawable(Drawable d) {
        if (Config.API_LEVEL < 19) {
            if (d != null) d.setVisible(getVisibility() == VISIBLE, true);
        }
    }
    
    @Override
    public void setForeground(Drawable d) {
        // Bounds are fixed at the intrinsic size from the top-left corner; a drawable without an
        // intrinsic size reports -1 and gets empty bounds.
        if (d != null) d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        
        m_foreground = d;
    }
    
    @Override
    public Drawable getForeground() {
        return m_foreground;
    }
    
    @Override
    public void setForegroundGravity(int gravity) {
        m_gravity = gravity;
    }
    
    @Override
    public int getForegroundGravity() {
        return m_gravity;
    }
    
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        m_shadowRadius = radius;
        m_shadowDx = dx;
        m_shadowDy = dy;
        m_shadowColor = color;
    }
    
    public float getShadowRadius() {
        return m_shadowRadius;
    }
    
    public float getShadowDx() {
        return m_shadowDx;
    }
    
    public float getShadowDy() {
        return m_shadowDy;
    }
    
    public int getShadowColor() {
        return m_shadowColor;
    }
    
    public void setRadius(int radius) {
        m_radius = radius;
    }
    
    public int getRadius() {
        return m_radius;
    }
    
    @Override
    public void setImageTintList(ColorStateList tint) {
        // Below API 21 the tint is only stored; drawableStateChanged turns it into a color filter.
        if (Config.API_LEVEL < 21) {
            m_tint = tint;        
        }
        else {
            super.setImageTintList(tint);
        }
    }

    @Override
    public ColorStateList getImageTintList() {
        return Config.API_LEVEL < 21 ? m_tint : super.getImageTintList();
    }
    
    @Override
    protected void drawableStateChanged() {
        if (Config.API_LEVEL < 21 && m_tint != null) {
            // The state's color is laid over the image; when no state matches, transparent is
            // used, which leaves the image unchanged.
            setColorFilter(m_tint.getColorForState(getDrawableState(), Color.TRANSPARENT));
        } 
        
        super.drawableStateChanged();
    }
    
    @Override
    public void setColorFilter(ColorFilter filter) {
        // Also reached through setColorFilter(int), so m_filter tracks every filter, including the
        // temporary shadow one.
        m_filter = filter;
        
        super.setColorFilter(filter);
    }
        
    @Override
    public ColorFilter getColorFilter() {
        // ImageView.getColorFilter exists only from API 16, so older levels answer from the
        // mirrored field.
        return Config.API_LEVEL < 16 ? m_filter : super.getColorFilter();
    }
    
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        
        showDrawable(visibility == VISIBLE);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        showDrawable(getVisibility() == VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        showDrawable(false);
    }
    
    /**
     * Up to API 14 the drawable's visibility follows the view: shown while visible and attached,
     * hidden on detach.
     */
    private void showDrawable(boolean show) {
        if (Config.API_LEVEL <= 14) {
            Drawable d = getDrawable();
            
            if (d != null) d.setVisible(show, true);            
        }
    }
    
    @Override
    public void draw(Canvas c) {
        BitmapFactory.getMaximumSize(c);

        if (m_radius > 0 && getWidth() > 0 && getHeight() > 0) {
            // Rounded corners are drawn by rendering into an offscreen ARGB_8888 bitmap that is
            // reused, cleared, while the view size is unchanged. An empty view draws plainly.
            c.save();
            
            // Render into an offscreen bitmap, then paint it through a rounded rect
            if (bmp == null || bmp.getWidth() != getWidth() || bmp.getHeight() != getHeight()) {
                bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            }
            else bmp.eraseColor(Color.TRANSPARENT);
             
            // A new canvas wraps the buffer on each draw, so super_draw paints the shadow and
            // image into the bitmap instead of the screen.
            Canvas backBuffer = new Canvas(bmp);
            super_draw(backBuffer);
            
            paint.setShader(shader);
            rect.set(0, 0, getWidth(), getHeight());
            // Pixels outside the curved corners are never painted; for example, with radius 16
            // each corner is cut on a 16-pixel arc of the 100 x 60 buffer.
            c.drawRoundRect(rect, m_radius, m_radius, paint);
            
            c.restore();
        }
        else {
            super_draw(c);
        }
        
        // Drawn last and straight onto the caller's canvas, so the foreground sits above the image
        // and is not cut by the rounded corners.
        if (m_foreground != null) m_foreground.draw(c);
    }
    
    private void super_draw(Canvas c) {
        // The shadow pass depends on the offset alone; with dx and dy both zero, no shadow is
        // drawn whatever its color.
        if (m_shadowDx != 0 || m_shadowDy != 0) {
            // The current filter is saved because the shadow color replaces it, and it is restored
            // before the real image is drawn.
            ColorFilter filter = getColorFilter();

            c.save();
            c.translate(m_shadowDx, m_shadowDy);
            // The shadow color filters the whole image into a single-colored silhouette; dx 4 and
            // dy 4 put it 4 pixels right and down.
            setColorFilter(m_shadowColor);
            
            super.draw(c);
            
            setColorFilter(filter);
            c.restore();
        }
        
        super.draw(c);
    }
    
}
