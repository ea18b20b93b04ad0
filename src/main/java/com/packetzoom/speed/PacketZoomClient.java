package com.packetzoom.speed;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The acceleration client, run locally: init loads the network config saved for the app id (or
 * the defaults) and follows the app's foreground state; setEnabled(true) applies the config to
 * HttpURLConnection. The engine keeps the request metrics it is sent.
 */
public class PacketZoomClient {

    static PacketZoomClient instance;
    static Engine engine;

    private final Context context;
    private final PZNetworkConfig config = new PZNetworkConfig();
    private boolean enabled = false;

    static class Engine {

        boolean foreground = true;
        final List<String> metrics = new ArrayList<String>();

        void onForeground() {
            foreground = true;
        }

        void onBackground() {
            foreground = false;
        }

        synchronized void sendMetric(int status, int httpStatus, String url, byte pzflags, int bytes, byte conditions,
                int linkedIndex, long startMs, long firstByteMs, boolean pz) {
            metrics.add(status + " " + httpStatus + " " + url + " " + bytes + "B " + (firstByteMs - startMs) + "ms");
        }
    }

    private PacketZoomClient(Context context, String appId) {
        this.context = context;
        config.setKeyPrefix(appId);
        config.setVersion(BuildConfig.VERSION_CODE);
        if (!config.loadMap(context)) {
            config.addKeyValue(NetworkConfigParam.CONCURRENCY.ordinal(), 5);
            config.addKeyValue(NetworkConfigParam.LOCAL_CACHE_SIZE.ordinal(), 10 * 1024 * 1024);
            config.addKeyValue(NetworkConfigParam.CONNECT_TIMEOUT.ordinal(), 30000);
            config.addKeyValue(NetworkConfigParam.READ_TIMEOUT.ordinal(), 30000);
        }
        ((Application) context).registerActivityLifecycleCallbacks(new LifecycleCallback(context));
    }

    /**
     * The api key identified the app to the acceleration server, which is not used here.
     */
    public static synchronized void init(Context context, String appId, String apiKey) {
        if (instance == null) {
            instance = new PacketZoomClient(context.getApplicationContext(), appId);
            engine = new Engine();
        }
    }

    public static void setLogLevel(PZLogLevel level) {
        PZLog.level = level;
    }

    public static synchronized void setEnabled(boolean enabled) {
        if (instance != null) {
            instance.enabled = enabled;
            PZLog.i("libpz", (enabled ? "enabled" : "disabled") + " v" + BuildConfig.VERSION_NAME);
            if (enabled) {
                instance.config.applyConfig(instance.context);
            }
        }
    }

    public static boolean isSessionValid() {
        return instance != null && instance.enabled;
    }

    /**
     * Every web url is accelerated: no server narrows the list.
     */
    public static boolean matchesAnyWhiteList(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }
}
