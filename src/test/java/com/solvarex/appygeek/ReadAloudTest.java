/*
 * Starts the reader on news 1001 of the Football flow and lets read-aloud run until it stops after
 * the last news. It then restarts reading, steps back and stops with the media controller,
 * checking the spoken texts and the page shown.
 */
package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTextToSpeech;

import android.ext.widget.ViewSlider;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Item;
import com.solvarex.appygeek.cms.Tag;

/** The reader reads its news aloud, one after the other, with previous, stop and next. */
public class ReadAloudTest extends ReaderSupport {

    @Test
    public void theNewsAreReadAloudOneAfterTheOther() throws Exception {
        reader();
        Tag football = tag("Football");
        ArrayList<Item> flow = new ArrayList<Item>(API.getFlow(app, football, 1, 0, 20, false));
        NewsActivity reader = start(NewsActivity.class, football, 1, flow, 1001);
        ViewSlider pager = (ViewSlider) reader.findViewById(R.id.slider);

        // The device's engine has a French voice and reports itself ready.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        clickAction(reader, R.id.speak);
        ShadowTextToSpeech engine = Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The listener is called by hand with SUCCESS; the spoken list checked next starts only
        // after it.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("Le club de la capitale s'impose en finale", "Une victoire 2-1 au terme d'un match serré."), engine.getSpokenTextList());
        View controller = reader.findViewById(R.id.media_controller);

        // Each news read, the next one is; after the last, reading stops.
        assertTrue(waitFor(() -> !reader.isSpeaking()));
        // Each news speaks its title and then its body, so three news give 6 texts and index 4 is
        // the third title.
        assertEquals(6, engine.getSpokenTextList().size());
        assertEquals("Le mercato s'emballe", engine.getSpokenTextList().get(4));
        assertEquals(2, pager.getCurrentViewIndex());

        // Speaking again starts on the page now shown, index 2, whose body is the last text.
        clickAction(reader, R.id.speak);
        assertEquals("Trois transferts majeurs annoncés.", engine.getLastSpokenText());
        controller.findViewById(R.id.previous).performClick();
        assertEquals(1, pager.getCurrentViewIndex());
        // Previous moves back to page 1 and speaks that news, ending with its body.
        assertEquals("Tous les buts de la journée.", engine.getLastSpokenText());
        controller.findViewById(R.id.stop).performClick();
        assertFalse(reader.isSpeaking());
        assertTrue(engine.isStopped());
    }
}
