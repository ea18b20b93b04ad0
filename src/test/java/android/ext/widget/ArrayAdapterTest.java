/*
 * Tests the adapter's handling of duplicates and its filtering. An anonymous subclass keeps the
 * items that start with the constraint, over a mutable copy of the given items.
 */
package android.ext.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArrayAdapterTest {

    private static ArrayAdapter<String> adapter(String... items) {
        // Arrays.asList alone is fixed-size, so it is copied into an ArrayList the adapter can add
        // to, move within and clear.
        return new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1,
                new ArrayList<String>(Arrays.asList(items))) {
            @Override
            protected ArrayList<String> performFiltering(CharSequence constraint, ArrayList<String> items) {
                ArrayList<String> result = new ArrayList<String>();
                for (String item : items) if (item.startsWith(constraint.toString())) result.add(item);
                return result;
            }
        };
    }

    @Test
    public void addAndInsertKeepOneCopyOfAnItem() {
        ArrayAdapter<String> a = adapter("A", "B", "C");
        assertFalse(a.add("B"));
        assertEquals(3, a.getCount());
        // Inserting A, already at 0, at position 2 moves it and leaves B, A, C; false is returned
        // and the count stays 3.
        assertFalse(a.insert("A", 2));
        assertEquals(Arrays.asList("B", "A", "C"), a.getItems());
        assertTrue(a.insert("D", 0));
        assertEquals(0, a.getPosition("D"));
    }

    @Test
    public void filterStartsFromTheFullListEachTime() {
        ArrayAdapter<String> a = adapter("apple", "avocado", "banana");
        a.filter("a");
        assertEquals(2, a.getCount());
        // Filtering by b after a still finds banana, so each filter starts from the full list, not
        // from the two items that a left.
        a.filter("b");
        assertEquals(1, a.getCount());
        assertEquals("banana", a.getItem(0));
        // clear empties the shown list as well as the items behind it.
        a.clear();
        assertEquals(0, a.getCount());
    }
}
