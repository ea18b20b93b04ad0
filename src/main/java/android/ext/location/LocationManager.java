package android.ext.location;

import android.content.Context;
import android.ext.preference.Preferences;
import android.location.Location;

/** The device location, given only once location use has been enabled. */
public class LocationManager {

    public static void setEnabled(Context context, boolean enabled) {
        Preferences.getSharedPreferences(context, LocationManager.class).edit().putBoolean("enabled", enabled).apply();
    }

    public static boolean isEnabled(Context context) {
        return Preferences.getSharedPreferences(context, LocationManager.class).getBoolean("enabled", false);
    }

    /** The most recent last known location of the enabled providers, or null. */
    public static Location getLocation(Context context) {
        if (!isEnabled(context)) {
            return null;
        }
        final android.location.LocationManager manager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                final Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // no location permission granted
        }
        return best;
    }
}
