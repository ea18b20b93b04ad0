package com.solvarex.appygeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvarex.appygeek.adapters.cards.CardNativeAd;
import com.solvarex.appygeek.advert.NativeAd;
import com.solvarex.appygeek.advert.NativeAdListener;
import com.solvarex.appygeek.advert.NativeAdLoader;
import com.solvarex.appygeek.advert.NativeAds;
import com.solvarex.appygeek.cms.Item;
import com.solvarex.appygeek.cms.Tag;

/** Native ads take the positions NativeAds gives in a flow (the UK edition: 8 news, none sponsored). */
@Config(qualifiers = "en-rGB")
public class NativeAdsTest extends JobSupport {

    @Before
    public void returningReader() throws Exception {
        startedReader();
        // The queues of prefetched ads are kept over the whole JVM.
        NativeAds.clear();
    }

    private static int[] adPositions(ArrayList<Item> items) {
        ArrayList<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            if (items.get(i) instanceof CardNativeAd) positions.add(i);
        return positions.stream().mapToInt(Integer::intValue).toArray();
    }

    @Test
    public void nativeAdsFillTheirPositionsInAFlow() {
        Tag all = Tag.makeTag(app, -1000, null, 2, null);
        FlowActivity flow = Robolectric.buildActivity(FlowActivity.class, new Intent(app, FlowActivity.class).putExtra("arg0", all)).setup().get();
        ArrayList<Item> items = flow.m_flow.getItems();
        assertTrue(waitFor(() -> items.size() >= 8));

        // A pull to refresh: an ad prefetched meanwhile goes to position 3 (first 3, interval 5);
        // the next one, 9, would be past the 8 news.
        flow.m_flow.refresh(true);
        assertTrue(waitFor(() -> adPositions(items).length == 1));
        assertEquals(9, items.size());
        assertEquals(2, adPositions(items)[0]);

        // The list shows the ad in its card.
        ListView list = (ListView) flow.findViewById(R.id.list);
        View card = flow.m_flow.getAdapter().getView(2, null, list);
        assertEquals("Test title", ((TextView) card.findViewById(R.id.title)).getText().toString());

        // A loader's second batch reports that batch's ads alone.
        NativeAdLoader loader = NativeAds.createNativeAdLoader(flow, 99);
        ArrayList<Integer> batches = new ArrayList<Integer>();
        NativeAdListener listener = new NativeAdListener() {
            public void onSuccess(NativeAdLoader l, List<NativeAd> ads) { batches.add(ads.size()); }
            public void onFailure(NativeAdLoader l) { batches.add(0); }
        };
        loader.request(null, null, 2, listener);
        loader.request(null, null, 2, listener);
        assertEquals("[2, 2]", batches.toString());
    }
}
