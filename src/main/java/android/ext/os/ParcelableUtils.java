package android.ext.os;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableUtils {

    /**
     * Deep copy made by writing the object to a parcel and reading it back.
     */
    public static Object clone(Parcelable object) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(object, 0);
            parcel.setDataPosition(0);
            return parcel.readParcelable(object.getClass().getClassLoader());
        } finally {
            parcel.recycle();
        }
    }
}
