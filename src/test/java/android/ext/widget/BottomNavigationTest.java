/*
 * Checks that clicking an item of the bottom bar calls the listener before the current item
 * changes, and that each item shows its label.
 */
package android.ext.widget;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.solvarex.appygeek.R;

@RunWith(RobolectricTestRunner.class)
public class BottomNavigationTest {

    @Test
    public void aClickTellsTheListenerThenSelectsTheItem() {
        BottomNavigation bar = new BottomNavigation(RuntimeEnvironment.getApplication());
        for (String label : new String[] { "Home", "Feed", "Digest" }) bar.addItem(new ColorDrawable(), label);
        bar.setCurrentItem(0);
        final ArrayList<Integer> clicks = new ArrayList<Integer>();
        // Records the index times ten plus the current item: 20 means item 2 was clicked while 0
        // was still current, and 22 would mean the selection came first.
        bar.setOnItemClickListener(index -> clicks.add(index * 10 + bar.getCurrentItem()));

        bar.getChildAt(2).performClick();

        assertEquals(3, bar.getItemCount());
        assertEquals("[20]", clicks.toString());
        assertEquals(2, bar.getCurrentItem());
        assertEquals("Digest", ((TextView) bar.getChildAt(2).findViewById(R.id.label)).getText().toString());
    }
}
