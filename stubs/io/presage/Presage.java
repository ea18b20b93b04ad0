// Stand-in for the Presage SDK (not served by Maven Central): it serves no ad.
package io.presage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Answers every ad request with "not found", posted on the main looper.
 */
public final class Presage {
    private static final Presage INSTANCE = new Presage();

    private Presage() {
    }

    public static Presage getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
    }

    public void start() {
    }

    public void adToServe(final IADHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                handler.onAdNotFound();
            }
        });
    }
}
