/*
 * Drives GalleryActivity from a news reader, from a topic with no photos and from a flow on a
 * tablet. A WallpaperManager shadow records the bitmap set as wallpaper in a static field, which a
 * test that checks it must clear first. Image loading, saving and setting the wallpaper are
 * asynchronous, so their results are polled. A single tap needs real time between clicks and an
 * idle looper to be told apart from a double tap.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.ext.widget.ViewSlider;
import android.ext.widget.ZoomImageView;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Item;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;

/** The gallery of a news' images: pages, zoom, save, share and wallpaper. */
@Config(shadows = GalleryTest.ShadowWallpaperManager.class)
public class GalleryTest extends ReaderSupport {

    /**
     * The device's wallpaper service. Robolectric's own shadow of it does not load on SDK 35
     * (it names a class of SDK 36).
     */
    @Implements(WallpaperManager.class)
    public static class ShadowWallpaperManager {
        /**
         * Last bitmap passed to setBitmap; being static, it outlives a test unless it is cleared.
         */
        static Bitmap wallpaper;

        /**
         * An empty constructor, so no framework service is reached.
         */
        @Implementation
        protected void __constructor__(android.app.IWallpaperManager service, android.content.Context context, android.os.Handler handler) {
        }

        /**
         * Only records the bitmap; nothing reaches the device.
         */
        @Implementation
        protected void setBitmap(Bitmap bitmap) {
            wallpaper = bitmap;
        }
    }

    private ViewSlider galleryOfTheNewsWithThreeImages() throws Exception {
        // Tag -1000's flow holds news 1007, the one with three images; the reader opens on it, and
        // clicking its image launches the gallery.
        Tag all = Tag.makeTag(app, -1000, null, 0, null);
        ArrayList<Item> flow = new ArrayList<Item>(API.getFlow(app, all, 1, 0, 20, false));
        NewsActivity reader = start(NewsActivity.class, all, 1, flow, 1007);
        ViewSlider pager = (ViewSlider) reader.findViewById(R.id.slider);
        assertEquals("Les plus belles photos de la semaine", text(pager.getCurrentView(), R.id.title));
        pager.getCurrentView().findViewById(R.id.image).performClick();
        return (ViewSlider) next(reader, GalleryActivity.class).findViewById(R.id.slider);
    }

    @Test
    public void theImagesOfANewsZoomAreSavedSharedAndSetAsWallpaper() throws Exception {
        reader();
        // Cleared so that a bitmap left by an earlier test cannot satisfy the wallpaper wait.
        ShadowWallpaperManager.wallpaper = null;
        ViewSlider slider = galleryOfTheNewsWithThreeImages();
        GalleryActivity gallery = (GalleryActivity) slider.getContext();
        assertEquals(3, slider.getViewCount());
        assertEquals("1/3", text(gallery, R.id.count));
        // The counter is one-based: page index 1 reads 2/3.
        slider.setCurrentView(1, true);
        assertEquals("2/3", text(gallery, R.id.count));

        ZoomImageView img = (ZoomImageView) slider.getCurrentView().findViewById(R.id.img);
        assertTrue(waitFor(() -> img.getDrawable() != null));
        // Two quick clicks act as a double tap, which zooms, so the scale is polled until it
        // differs from the fit scale taken here.
        float fit = img.getScale();
        img.performClick();
        img.performClick();
        assertTrue(waitFor(() -> img.getScale() != fit));

        gallery.findViewById(R.id.save).performClick();
        // Saving stores the whole news 1007, not a single image.
        assertTrue(waitFor(() -> gallery.getSavedNews().size() == 1));
        assertEquals(1007, gallery.getSavedNews().get(0).id);

        gallery.findViewById(R.id.share).performClick();
        Intent share = Shadows.shadowOf(gallery).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(1007, ((News) share.getExtras().get("arg0")).id);
        // arg1 carries the current page index, 1, and arg2 must be true.
        assertEquals(1, share.getExtras().get("arg1"));
        assertEquals(true, share.getExtras().get("arg2"));

        gallery.findViewById(R.id.wallpaper).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button of the confirmation dialog starts the wallpaper; the shadow's field
        // is polled until set.
        assertTrue(waitFor(() -> ShadowWallpaperManager.wallpaper != null));
        // The stored bitmap must have the drawable's own width, not a scaled one.
        assertEquals(img.getDrawable().getIntrinsicWidth(), ShadowWallpaperManager.wallpaper.getWidth());
    }

    /**
     * The spinner leaves a shown image, the overlay shows at start and a tap toggles it, the
     * action labels stay as tooltips after a save, and a topic gallery with nothing to show
     * ignores its wallpaper button.
     */
    @Test
    public void actionsKeepTheirTooltipsImagesHideTheSpinnerAndAnEmptyGalleryIgnoresTaps() throws Exception {
        reader();
        ViewSlider slider = galleryOfTheNewsWithThreeImages();
        GalleryActivity gallery = (GalleryActivity) slider.getContext();
        View page = slider.getCurrentView();
        assertTrue(waitFor(() -> ((ZoomImageView) page.findViewById(R.id.img)).getDrawable() != null));
        // The page's spinner is gone once its image drawable is set.
        assertEquals(View.GONE, page.findViewById(R.id.img_progress).getVisibility());

        // The caption with its actions and the bar with the counter show at start; a tap hides them, another shows them.
        View overlay = gallery.findViewById(R.id.overlay), bar = gallery.findViewById(R.id.action_bar_);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // tap waits out the double-tap window, so each call counts as a single tap.
        tap(page.findViewById(R.id.img));
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        tap(page.findViewById(R.id.img));
        assertEquals(View.VISIBLE, overlay.getVisibility());

        View save = gallery.findViewById(R.id.save);
        save.performClick();
        // A long click shows the action's label as a toast, still after a save click.
        save.performLongClick();
        assertEquals(gallery.getString(R.string.options_save), ShadowToast.getTextOfLatestToast());

        Tag none = Tag.makeTag(app, 999, "Sans photos", 1, null);
        // Topic 999 has no photos, so this gallery ends with no pages.
        GalleryActivity empty = start(GalleryActivity.class, none, null, 0);
        ViewSlider pages = (ViewSlider) empty.findViewById(R.id.slider);
        assertTrue(waitFor(() -> pages.getViewCount() == 0));
        Dialog before = ShadowDialog.getLatestDialog();
        empty.findViewById(R.id.wallpaper).performClick();
        // The latest dialog is the same object, so the wallpaper button opened nothing.
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    /** A single tap: more than a double tap's 300 ms after the last click, then confirmed. */
    private static void tap(View view) throws InterruptedException {
        // 350 ms is past the 300 ms double-tap window since the last click; idling 400 ms then
        // lets the delayed single-tap action run.
        Thread.sleep(350);
        view.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** On a tablet, the reader's counter still counts the news after the gallery of one. */
    @Test
    @Config(qualifiers = "fr-rFR-sw720dp-w1280dp-h800dp-land")
    public void theCallersCounterKeepsCountingNews() throws Exception {
        reader();
        Tag football = tag("Football");
        ArrayList<Item> flow = new ArrayList<Item>(API.getFlow(app, football, 1, 0, 20, false));
        FlowActivity reader = start(FlowActivity.class, football, 1, flow, 1001);
        // On this wide landscape screen the flow shows the news pane itself, with its counter as
        // the first action bar item.
        assertEquals("1/3", actionBar(reader).getItem(0).getTitle().toString());

        ViewSlider pager = (ViewSlider) reader.findViewById(R.id.slider);
        pager.getCurrentView().findViewById(R.id.image).performClick();
        GalleryActivity gallery = next(reader, GalleryActivity.class);
        // The gallery of a single image counts 1/1, and that count must not replace the flow's own
        // counter.
        assertEquals("1/1", text(gallery, R.id.count));
        gallery.finish();

        pager.setCurrentView(1, true);
        // The wait's result is not asserted; the assertion that follows reports a failure with the
        // actual title.
        waitFor(() -> actionBar(reader).getItem(0).getTitle().toString().equals("2/3"));
        assertEquals("2/3", actionBar(reader).getItem(0).getTitle().toString());
    }
}
