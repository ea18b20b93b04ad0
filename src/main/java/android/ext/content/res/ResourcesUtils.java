package android.ext.content.res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public class ResourcesUtils {

    /** The colour a theme attribute resolves to. */
    public static int getColor(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static ColorStateList getColorStateList(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColorStateList(0);
        } finally {
            a.recycle();
        }
    }

    /** The drawable a theme attribute resolves to. */
    public static Drawable getDrawable(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getDrawable(0);
        } finally {
            a.recycle();
        }
    }

    /** A drawable decoded from an asset file; throws when the asset is missing. */
    public static Drawable getDrawable(Context context, String assetName) throws IOException {
        final InputStream in = context.getAssets().open(assetName);
        try {
            return Drawable.createFromResourceStream(context.getResources(), null, in, assetName);
        } finally {
            in.close();
        }
    }

    public static String getQuantityString(Context context, int id, int quantity) {
        return context.getResources().getQuantityString(id, quantity, quantity);
    }

    /** ids holds the strings for none, one and many, each formatted with quantity. */
    public static String getQuantityString(Context context, int[] ids, int quantity) {
        final int id = ids[Math.min(quantity, 2)];
        return context.getString(id, quantity);
    }
}
