/*
 * Shows a text banner over an activity's content. makeText builds a padded, centred,
 * white-on-accent TextView, and show adds it to the activity's content frame at the top or bottom
 * edge. A click on the banner runs the optional listener and then removes it. setGravity only has
 * an effect when called before show, because show reads the gravity and offset once to build the
 * layout params. Calling show while the banner is attached does nothing, so it can be shown again
 * only after a click has hidden it.
 */
package android.ext.widget;

import android.app.Activity;
import android.content.res.TypedArray;
import android.ext.util.Config;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A banner laid over the activity content that stays until it is clicked.
 */
public class Crouton {

    private final Activity m_activity;
    private final TextView m_view;
    private int m_gravity = Gravity.TOP;
    private int m_offset = 0;
    private View.OnClickListener m_listener = null;

    private Crouton(Activity activity, String text) {
        m_activity = activity;

        // The paddings are 16dp and 12dp in pixels; at density 2 they are 32 and 24.
        float density = activity.getResources().getDisplayMetrics().density;
        int paddingH = (int) (16 * density);
        int paddingV = (int) (12 * density);

        m_view = new TextView(activity);
        m_view.setText(text);
        m_view.setTextColor(Color.WHITE);
        m_view.setGravity(Gravity.CENTER);
        m_view.setPadding(paddingH, paddingV, paddingH, paddingV);
        m_view.setBackgroundColor(getAccentColor(activity));
        m_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs first, while the view still has its size.
                if (m_listener != null) m_listener.onClick(v);
                hide();
            }
        });
    }

    private static int getAccentColor(Activity activity) {
        // This fallback is kept below API 21, and also when the theme does not resolve
        // colorAccent, because getColor then returns the default it is given.
        int color = 0xFF33B5E5;
        if (Config.API_LEVEL >= 21) {
            TypedArray a = activity.obtainStyledAttributes(new int[] { android.R.attr.colorAccent });
            color = a.getColor(0, color);
            a.recycle();
        }
        return color;
    }

    public static Crouton makeText(Activity activity, String text) {
        return new Crouton(activity, text);
    }

    /** gravity is Gravity.TOP or Gravity.BOTTOM; yOffset is the distance from that edge. */
    public void setGravity(int gravity, int yOffset) {
        m_gravity = gravity;
        m_offset = yOffset;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        m_listener = listener;
    }

    public View getView() {
        return m_view;
    }

    public void show() {
        if (m_view.getParent() != null) return;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, m_gravity);
        // The mask keeps only the vertical part, so BOTTOM combined with a horizontal flag still
        // puts the offset in the bottom margin; every other vertical value uses the top margin.
        if ((m_gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) params.bottomMargin = m_offset;
        else params.topMargin = m_offset;

        // The banner is added last to the content frame, so it draws above the views already
        // there.
        ViewGroup content = (ViewGroup) m_activity.findViewById(android.R.id.content);
        content.addView(m_view, params);
    }

    private void hide() {
        ViewGroup parent = (ViewGroup) m_view.getParent();
        if (parent != null) parent.removeView(m_view);
    }
}
