package android.ext.widget;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solvarex.appygeek.R;

/**
 * Wraps the content of an activity, set before setup() is called, in its own container. The
 * container also holds the content overlay (R.id.content_overlay, the theme's
 * windowContentOverlay), hidden until the activity shows it.
 */
public class DecorView {

    protected final Activity m_activity;
    private FrameLayout m_content = null;

    public DecorView(Activity activity) {
        m_activity = activity;
    }

    public void setup() {
        ViewGroup parent = (ViewGroup) m_activity.findViewById(android.R.id.content);

        FrameLayout content = new FrameLayout(m_activity);
        while (parent.getChildCount() > 0) {
            View child = parent.getChildAt(0);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            parent.removeViewAt(0);
            content.addView(child, params);
        }

        TypedArray a = m_activity.obtainStyledAttributes(new int[] { android.R.attr.windowContentOverlay });
        Drawable drawable = a.getDrawable(0);
        a.recycle();

        View overlay = new View(m_activity);
        overlay.setId(R.id.content_overlay);
        overlay.setBackgroundDrawable(drawable);
        overlay.setVisibility(View.GONE);
        int height = drawable != null ? Math.max(drawable.getIntrinsicHeight(), 0) : 0;
        content.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));

        m_content = content;
        parent.addView(onCreateDecor(content), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Returns the view put in the window in place of the content; subclasses wrap it. */
    protected View onCreateDecor(ViewGroup content) {
        return content;
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        m_content.addView(view, params);
    }
}
