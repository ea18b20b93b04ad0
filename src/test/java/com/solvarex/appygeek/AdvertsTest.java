package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.ext.os.ParcelableReference;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solvarex.appygeek.advert.AdvertView;
import com.solvarex.appygeek.advert.TestAdvertView;
import com.solvarex.appygeek.cms.Advert;
import com.solvarex.appygeek.cms.Tag;

/** Banner and interstitial adverts through the waterfall of advert views, with capping. */
public class AdvertsTest extends JobSupport {

    /** A returning reader: disclaimer accepted, one session before, the app started and a session opened. */
    @Before
    public void returningReader() throws Exception {
        startedReader();
        // The Test network fails every 4th load, counted over the whole JVM: count afresh.
        Field rnd = TestAdvertView.class.getDeclaredField("RND");
        rnd.setAccessible(true);
        rnd.setInt(null, 0);
        // Interstitial capping is kept across screens (and tests): use up what is left.
        while (InterstitialActivity.isCapping()) ;
    }

    private static void idle(int seconds) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static AdvertView shown(Activity activity, int id) {
        ViewGroup parent = (ViewGroup) activity.findViewById(id);
        assertEquals(1, parent.getChildCount());
        AdvertView advert = (AdvertView) parent.getChildAt(0);
        assertEquals(View.VISIBLE, advert.getVisibility());
        return advert;
    }

    /** What a drawer item of a favorite starts. */
    private static Intent interstitialFrom(FlowActivity flow, Tag next) {
        flow.startActivityWithInterstitial(FlowActivity.class, next);
        return Shadows.shadowOf(flow).getNextStartedActivity();
    }

    @Test
    public void aFlowShowsABannerAndInterstitialsComeBetweenFlows() {
        Tag football = Tag.makeTag(app, 101, "Football", 1, null);
        FlowActivity flow = Robolectric.buildActivity(FlowActivity.class, new Intent(app, FlowActivity.class).putExtra("arg0", football)).setup().get();
        idle(2);
        assertEquals("Test", shown(flow, R.id.banner).getName());

        // The flow interstitial of Football: the Test network, closed by its close box.
        Intent intent = interstitialFrom(flow, football);
        assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
        InterstitialActivity interstitial = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        idle(2);
        ViewGroup ad = (ViewGroup) ((ViewGroup) shown(interstitial, R.id.interstitial)).getChildAt(0);
        ((ImageView) ad.getChildAt(2)).performClick();
        assertTrue(interstitial.isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(interstitial);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Shadows.shadowOf(flow).receiveResult(intent, shadow.getResultCode(), null);
        Intent next = Shadows.shadowOf(flow).getNextStartedActivity();
        assertEquals(FlowActivity.class.getName(), next.getComponent().getClassName());

        // interstitial_capping 3: the next two flows open at once, the third after an interstitial.
        for (int i = 0; i < 2; i++)
            assertEquals(FlowActivity.class.getName(), interstitialFrom(flow, football).getComponent().getClassName());
        intent = interstitialFrom(flow, football);
        assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());

        // A waterfall from an unknown network (taken as the Fake one) and Facebook (no fill) on to Test.
        ArrayList<Advert> adverts = new ArrayList<Advert>();
        for (int id : new int[] { 777, 46, 99 }) {
            Advert advert = new Advert();
            advert.id = id;
            advert.type = "Interstitial";
            advert.info1 = "placement";
            adverts.add(advert);
        }
        intent = new Intent(flow, InterstitialActivity.class).putExtra("arg0", new ParcelableReference(flow, adverts));
        interstitial = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        idle(2);
        assertEquals("Test", shown(interstitial, R.id.interstitial).getName());
    }
}
