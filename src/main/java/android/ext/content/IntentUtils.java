package android.ext.content;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;

public class IntentUtils {

    /** Puts a value of any Parcelable or Serializable type (boxed primitives and String included). */
    public static void putExtra(Intent intent, String name, Object value) {
        if (value == null || value instanceof Parcelable) {
            intent.putExtra(name, (Parcelable) value);
        } else if (value instanceof Serializable) {
            intent.putExtra(name, (Serializable) value);
        } else {
            throw new IllegalArgumentException("Cannot put " + value.getClass().getName() + " into an intent");
        }
    }

    /** The extra, unparcelled with the given class loader (app classes nested in it need it). */
    @SuppressWarnings("unchecked")
    public static <T> T getIntentExtra(Intent intent, String name, ClassLoader loader) {
        intent.setExtrasClassLoader(loader);
        final Bundle extras = intent.getExtras();
        return extras != null ? (T) extras.get(name) : null;
    }

    /**
     * A uri naming the intent's component and extras, used as its data so that intents that
     * differ only in their extras are not taken as equal.
     */
    public static String toUri(Intent intent) {
        final Uri.Builder builder = new Uri.Builder().scheme("intent");
        if (intent.getComponent() != null) {
            builder.authority(intent.getComponent().getPackageName())
                   .path(intent.getComponent().getClassName());
        }
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                builder.appendQueryParameter(key, String.valueOf(extras.get(key)));
            }
        }
        return builder.build().toString();
    }
}
