/*
 * Draws the rounded image view into a 20 by 20 bitmap and reads its centre pixel. It checks that
 * drawing before layout does not fail, and that a new drawable replaces the old one rather than
 * drawing over it.
 */
package android.ext.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/** The rounded images of profiles and account lists. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageView_Test {

    private static int centre(ImageView_ view) {
        Bitmap screen = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen.getPixel(10, 10);
    }

    @Test
    public void aRoundedImageShowsOnlyItsCurrentPicture() {
        ImageView_ view = new ImageView_(RuntimeEnvironment.getApplication());
        view.setRadius(4);
        // Not laid out yet: nothing to draw, and no crash.
        view.draw(new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));

        view.layout(0, 0, 20, 20);
        view.setImageDrawable(new ColorDrawable(Color.RED));
        assertEquals(Color.RED, centre(view));
        // A transparent drawable must leave the centre transparent, so nothing of the earlier red
        // picture is kept.
        view.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        assertEquals(Color.TRANSPARENT, centre(view));
    }
}
