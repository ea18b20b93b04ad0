/*
 * Checks that arguments given to the activity's startActivity travel in the started intent and
 * reach the new activity's onCreate as its args, in order. Robolectric captures that intent and
 * builds a second activity from it.
 */
package android.ext.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.content.Intent;
import android.ext.os.ParcelableReference;
import android.os.Bundle;

@RunWith(RobolectricTestRunner.class)
public class ActivityArgumentsTest {

    public static class Screen extends Activity {
        Object[] args;

        @Override
        protected void onCreate(Bundle state, Object... args) {
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
            super.onCreate(state, args);
            this.args = args;
        }
    }

    @Test
    public void argumentsPutByStartActivityReachOnCreate() {
        Screen from = Robolectric.buildActivity(Screen.class).setup().get();
        ArrayList<String> list = new ArrayList<String>(Arrays.asList("a", "b"));
        // The null argument and the ParcelableReference check that a null keeps its slot and that
        // the wrapped list comes back as the very same object.
        from.startActivity(Screen.class, 7, null, new ParcelableReference(from, list), "text");

        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        Screen to = Robolectric.buildActivity(Screen.class, intent).setup().get();

        assertEquals(4, to.args.length);
        assertEquals(7, to.args[0]);
        assertEquals(null, to.args[1]);
        assertSame(list, to.args[2]);
        assertEquals("text", to.args[3]);
        // The launching activity, built with no extras, gets an empty args array rather than null.
        assertEquals(0, from.args.length);
    }
}
