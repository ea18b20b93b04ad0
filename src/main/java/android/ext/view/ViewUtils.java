/*
 * Helpers that change views in place: typed lookup, padding and margin edits, vertical
 * translation, and a recursive resize of a view tree. Margin edits apply only when the layout
 * params support margins.
 */
package android.ext.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ViewUtils {

    /**
     * The cast is unchecked; a view of the wrong type throws ClassCastException where the result
     * is assigned.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewById(View view, int id) {
        return (T) view.findViewById(id);
    }

    public static void setPaddingLeft(View view, int left) {
        // Each setter rewrites one side of the padding and keeps the other three sides as they
        // are.
        view.setPadding(left, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setPaddingTop(View view, int top) {
        view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setPaddingBottom(View view, int bottom) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom);
    }

    public static void addPadding(View view, int left, int top, int right, int bottom) {
        // The values are added to the current padding, so negative values reduce it.
        view.setPadding(view.getPaddingLeft() + left, view.getPaddingTop() + top, view.getPaddingRight() + right, view.getPaddingBottom() + bottom);
    }

    /** Does nothing when the view's layout params have no margins. */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(left, top, right, bottom);
            // Setting the params again makes the view apply the new margins.
            view.setLayoutParams(params);
        }
    }

    public static int getMarginLeft(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Views without margin params report 0.
        return params instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) params).leftMargin : 0;
    }

    public static void setTranslationY(View view, int translationY, boolean animate) {
        // The running animation is cancelled first, so it cannot overwrite the new value.
        view.animate().cancel();
        if (animate) view.animate().translationY(translationY).start();
        else view.setTranslationY(translationY);
    }

    /** Scales the fixed sizes, margins, paddings and text sizes of the view and its descendants. */
    public static void scale(View view, float scale) {
        // Every pixel value is multiplied and rounded, so scaling twice compounds: a width of 100
        // scaled by 1.5 gives 150, then 225.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            // MATCH_PARENT and WRAP_CONTENT are negative and stay as they are.
            if (params.width > 0) params.width = Math.round(params.width * scale);
            // Only positive sizes are scaled; MATCH_PARENT and WRAP_CONTENT are kept.
            if (params.height > 0) params.height = Math.round(params.height * scale);
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.setMargins(Math.round(margins.leftMargin * scale), Math.round(margins.topMargin * scale),
                        Math.round(margins.rightMargin * scale), Math.round(margins.bottomMargin * scale));
            }
            // Setting the params again applies the new size and margins.
            view.setLayoutParams(params);
        }
        view.setPadding(Math.round(view.getPaddingLeft() * scale), Math.round(view.getPaddingTop() * scale),
                Math.round(view.getPaddingRight() * scale), Math.round(view.getPaddingBottom() * scale));

        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // getTextSize returns pixels, so the unit must be PX: a 42 px size scaled by 0.5 gives
            // 21 px.
            text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * scale);
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each child is scaled by the same factor, one level at a time, down the whole tree.
            for (int i = 0; i < group.getChildCount(); i++) scale(group.getChildAt(i), scale);
        }
    }
}
