package android.ext.view;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.ext.support.DisplayCompat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solvarex.appygeek.R;

public class WindowUtils {

    /**
     * Adds the theme's window content overlay (the shadow under the action bar) on top of the
     * content, at the given distance from its top. An overlay already there is only moved.
     */
    public static void addContentOverlay(Activity activity, int top) {
        View overlay = getContentOverlay(activity);
        if (overlay == null) {
            TypedArray a = activity.obtainStyledAttributes(new int[] { android.R.attr.windowContentOverlay });
            Drawable drawable = a.getDrawable(0);
            a.recycle();

            overlay = new View(activity);
            overlay.setId(R.id.content_overlay);
            overlay.setBackgroundDrawable(drawable);
            int height = drawable != null ? Math.max(drawable.getIntrinsicHeight(), 0) : 0;
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            content.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
        }
        ViewUtils.setMargins(overlay, 0, top, 0, 0);
    }

    public static View getContentOverlay(Activity activity) {
        return activity.findViewById(R.id.content_overlay);
    }

    /** Sizes of the system bars around the window: status bar on top, navigation bar below or to the right. */
    public static Rect getWindowInsets(Activity activity) {
        Rect insets = new Rect();
        Resources res = activity.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        if (id != 0) insets.top = res.getDimensionPixelSize(id);

        // The navigation bar is what the real display has beyond the application area.
        DisplayMetrics app = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(app);
        DisplayMetrics real = DisplayCompat.getRealMetrics(activity);
        if (real.heightPixels > app.heightPixels) insets.bottom = real.heightPixels - app.heightPixels;
        else if (real.widthPixels > app.widthPixels) insets.right = real.widthPixels - app.widthPixels;
        return insets;
    }
}
