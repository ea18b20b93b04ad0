package android.ext.util;

import java.util.Arrays;

public class IntArray {

    public static int indexOf(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** Returns a copy without the first occurrence of value, or array itself if it is absent. */
    public static int[] remove(int[] array, int value) {
        int index = indexOf(array, value);
        if (index == -1) {
            return array;
        }
        int[] result = new int[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    /** Returns the first length values. */
    public static int[] trim(int[] array, int length) {
        return length == array.length ? array : Arrays.copyOf(array, length);
    }
}
