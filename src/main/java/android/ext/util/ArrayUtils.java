package android.ext.util;

import java.lang.reflect.Array;

public class ArrayUtils {

    public static int indexOf(Object[] array, Object value) {
        for (int i = 0; i < array.length; i++) {
            if (value == null ? array[i] == null : value.equals(array[i])) {
                return i;
            }
        }
        return -1;
    }

    /** Returns a copy with value appended; the copy has the same component type as array. */
    public static <T> T[] add(T[] array, T value) {
        T[] result = newArray(array, array.length + 1);
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = value;
        return result;
    }

    /** Returns a copy without the first occurrence of value, or array itself if it is absent. */
    public static <T> T[] remove(T[] array, T value) {
        int index = indexOf(array, value);
        if (index == -1) {
            return array;
        }
        T[] result = newArray(array, array.length - 1);
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    public static String toString(Object[] array, String separator) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) buf.append(separator);
            buf.append(array[i]);
        }
        return buf.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> T[] newArray(T[] array, int length) {
        return (T[]) Array.newInstance(array.getClass().getComponentType(), length);
    }
}
