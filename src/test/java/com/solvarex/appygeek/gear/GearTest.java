/*
 * Acts as a Samsung Gear watch that asks ProviderServiceImpl for data over an SAPeerAgent. Each
 * request is a JSON object with requestId, methodName and args, sent on channel 104. ask() then
 * polls the same channel for the reply and checks that the ids match. Before the watch connects,
 * the test enables HttpClient, opens an API session and registers RemoteService's binder so the
 * companion's bindService reaches it. The requests cover getConfig, getFlow, getNews and a news
 * the server lacks, which answers error code 1. A last companion, created and destroyed with no
 * request, must stop even though unbindService would throw.
 */
package com.solvarex.appygeek.gear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import android.content.ComponentName;
import android.content.Intent;
import android.ext.net.HttpClient;
import android.ext.preference.Preferences;

import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.solvarex.appygeek.JobSupport;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.widget.Disclaimer;

/** A watch asks the Gear companion for the config, a flow and a news over the accessory socket. */
public class GearTest extends JobSupport {

    /**
     * The peer the companion answers; it must be connected before ask() is called.
     */
    private SAPeerAgent watch;

    /** Sends a request as the watch and waits for its answer. */
    private JSONObject ask(int requestId, String method, String args) throws Exception {
        watch.send(104, ("{\"requestId\":" + requestId + ",\"methodName\":\"" + method + "\",\"args\":" + args + "}").getBytes());
        // The one-element array lets the lambda store the bytes it received.
        byte[][] answer = new byte[1][];
        assertTrue(waitFor(() -> {
            try {
                // A null answer means nothing has arrived yet and waitFor keeps polling; an
                // interrupt also counts as not yet.
                return (answer[0] = watch.receive(104, 0)) != null;
            } catch (InterruptedException e) {
                return false;
            }
        }));
        JSONObject response = new JSONObject(new String(answer[0]));
        // Every reply must echo its requestId, so a reply to another request fails here.
        assertEquals(requestId, response.getInt("requestId"));
        return response;
    }

    @Test
    public void watchGetsConfigFlowAndNews() throws Exception {
        // A returning user (JobSupport.returningUser's Stats.onDisclaimerValidated needs an Activity).
        Preferences.getSharedPreferences(app, Disclaimer.class).edit().putBoolean("validated", true).commit();
        Disclaimer.onReset(app);
        HttpClient.setEnabled(app, true);
        API.getSession(app, "test");

        // The system: RemoteService's binder for the companion's bind, then the accessory framework
        // starts the companion and the watch connects.
        ComponentName remote = new ComponentName(app, RemoteService.class);
        RemoteService remoteService = Robolectric.buildService(RemoteService.class).create().get();
        // Robolectric now returns this binder for any bindService to the RemoteService component,
        // so the companion's bind is served by the service built here.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(remote, remoteService.onBind(new Intent().setComponent(remote)));
        ServiceController<ProviderServiceImpl> companion = Robolectric.buildService(ProviderServiceImpl.class).create();
        watch = new SAPeerAgent();
        // The companion is created before the watch connects to it.
        watch.connect(companion.get());

        JSONObject config = ask(1, "getConfig", "{\"applicationId\":\"watch\",\"width\":360,\"height\":360}");
        assertEquals(0, config.getInt("errorCode"));
        // The config's NewsService entry must point at the server on the test's port.
        assertEquals("http://localhost:" + port + "/", config.getJSONObject("result").getJSONObject("config").getString("NewsService"));

        // size 2 caps the flow at two items, here ids 1001 and 1006.
        JSONArray flow = ask(2, "getFlow", "{\"tagId\":101,\"tagName\":\"Football\",\"size\":2}").getJSONObject("result").getJSONArray("flow");
        assertEquals(2, flow.length());
        assertEquals(1001, flow.getJSONObject(0).getInt("id"));
        assertEquals("Le club de la capitale s'impose en finale", flow.getJSONObject(0).getString("title"));
        assertEquals(1006, flow.getJSONObject(1).getInt("id"));
        // Each item's link carries the article id, tag id, tag name and source=gear.
        assertTrue(flow.getJSONObject(1).getString("link").endsWith("articleid=1006&tagid=101&tagname=Football&source=gear"));

        JSONObject news = ask(3, "getNews", "{\"tagId\":101,\"tagName\":\"Football\",\"newsId\":1010}").getJSONObject("result").getJSONObject("news");
        assertEquals("Le mercato s'emballe", news.getString("title"));
        assertEquals("Sport Matin", news.getString("provName"));
        assertEquals("http://localhost:" + port + "/media/n1010.png", news.getString("imageUrl"));

        // A news the CMS doesn't have.
        JSONObject missing = ask(4, "getNews", "{\"tagId\":101,\"newsId\":9999}");
        // An unknown id answers with an errorCode and an errorMessage instead of a result.
        assertEquals(1, missing.getInt("errorCode"));
        assertEquals("Article not found", missing.getString("errorMessage"));

        companion.destroy();

        // A companion that no request bound has nothing to unbind when it stops.
        Shadows.shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        Robolectric.buildService(ProviderServiceImpl.class).create().destroy();
    }
}
