/*
 * Returns SharedPreferences from one of three sources: the app's default file, a file named after
 * a class, or a file with any given name. Each named file is opened in private mode.
 */
package android.ext.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {

    /** The default file, the one the settings screens write. */
    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** One file per class. */
    public static SharedPreferences getSharedPreferences(Context context, Class<?> cls) {
        // The file name is the fully qualified class name, so renaming or moving the class opens a
        // different, empty file.
        return getSharedPreferences(context, cls.getName());
    }

    public static SharedPreferences getSharedPreferences(Context context, String name) {
        // MODE_PRIVATE limits the file to this application.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
