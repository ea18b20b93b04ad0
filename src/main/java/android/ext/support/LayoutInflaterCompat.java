/*
 * Obtains a LayoutInflater for a context by delegating to LayoutInflater.from.
 */
package android.ext.support;

import android.content.Context;
import android.view.LayoutInflater;

public class LayoutInflaterCompat {

    public static LayoutInflater from(Context context) {
        return LayoutInflater.from(context);
    }
}
