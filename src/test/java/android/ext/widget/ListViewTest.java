/*
 * Checks that a scroll offset set on a laid-out list of 50 rows moves the first row up by that
 * many pixels once the list is measured and laid out again.
 */
package android.ext.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.view.View;

/** The lists that report and take their scroll offset (account profiles). */
@RunWith(RobolectricTestRunner.class)
public class ListViewTest {

    @Test
    public void anOffsetSetWhileTheFirstRowShowsScrollsTheListDown() {
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        String[] rows = new String[50];
        java.util.Arrays.fill(rows, "row");
        list.setAdapter(new android.widget.ArrayAdapter<String>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, rows));
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 400);

        // Measure and layout are run again before checking; an offset of 10 puts the first row's
        // top at -10.
        list.setScrollOffset(10);
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 400);

        assertEquals(-10, list.getChildAt(0).getTop());
    }
}
