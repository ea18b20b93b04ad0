/*
 * Lets an object travel through a Parcel inside one process. The object is stored in the static
 * OBJECTS table under a fresh int id, and only that id is written. CREATOR reads the id back and
 * looks the object up, so a reference read in another process, or after its entry was removed,
 * returns null from get. Entries made with an Activity context are removed by a lifecycle callback
 * when that activity is destroyed while finishing. With any other context the entry stays for the
 * life of the process.
 */
package android.ext.os;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * Passes any object by reference through an Intent within the same process: the parcel carries
 * only a key into a static table. When the context is an Activity, the entry is dropped once that
 * activity finishes.
 */
public class ParcelableReference implements Parcelable {

    /**
     * Guarded by synchronizing on itself, as are s_lastId and every read and removal.
     */
    private static final SparseArray<Object> OBJECTS = new SparseArray<Object>();
    private static int s_lastId = 0;

    private final int m_id;
    private final Object m_object;

    public ParcelableReference(Context context, Object object) {
        synchronized (OBJECTS) {
            // Ids start at 1 and only grow, so a removed id is not reused while the counter stays
            // within int range.
            m_id = ++s_lastId;
            OBJECTS.put(m_id, object);
        }
        m_object = object;
        if (context instanceof Activity) {
            releaseWith((Activity) context, m_id);
        }
    }

    private ParcelableReference(int id) {
        m_id = id;
        synchronized (OBJECTS) {
            // null when the process was restarted since the reference was made
            m_object = OBJECTS.get(id);
        }
    }

    public Object get() {
        return m_object;
    }

    private static void releaseWith(final Activity owner, final int id) {
        final Application app = owner.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityDestroyed(Activity activity) {
                // A destroy caused by a configuration change is not finishing, so the entry
                // survives rotation and is dropped only when the owner really ends.
                if (activity == owner && activity.isFinishing()) {
                    synchronized (OBJECTS) {
                        OBJECTS.remove(id);
                    }
                    app.unregisterActivityLifecycleCallbacks(this);
                }
            }
            public void onActivityCreated(Activity activity, Bundle state) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        });
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(m_id);
    }

    public static final Parcelable.Creator<ParcelableReference> CREATOR = new Parcelable.Creator<ParcelableReference>() {
        public ParcelableReference createFromParcel(Parcel in) {
            return new ParcelableReference(in.readInt());
        }

        public ParcelableReference[] newArray(int size) {
            return new ParcelableReference[size];
        }
    };
}
