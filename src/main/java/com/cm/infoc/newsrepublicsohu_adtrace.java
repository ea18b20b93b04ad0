/*
 * Ad trace event with status, network, position and viewsource fields. reportAd builds a fresh
 * instance on each call, fills in network, status and position, and then calls report.
 * reportAdBackground does the same work through BackgroundThread.post. Neither method sets
 * viewsource.
 */
package com.cm.infoc;

import com.cm.util.BackgroundThread;
import com.cm.util.NetworkUtils;

public class newsrepublicsohu_adtrace extends act {


    public newsrepublicsohu_adtrace() {
        super("newsrepublicsohu_adtrace");
    }

    @Override
    public String getName() {
        return "newsrepublicsohu_adtrace";
    }

    @Override
    public void reset() {
        status(0);
        network("");
        pos(0);
        viewsource(0);
    }

    public newsrepublicsohu_adtrace viewsource(int i) {
        set("viewsource", i);
        return this;
    }

    public newsrepublicsohu_adtrace status(int i) {
        set("status", i);
        return this;
    }


    public newsrepublicsohu_adtrace network(String s) {
        set("network", s);
        return this;
    }


    public newsrepublicsohu_adtrace pos(int i) {
        set("pos", i);
        return this;
    }

    /**
     * The parameters are final so the anonymous Runnable can capture them; the report is made only
     * when the posted Runnable executes.
     */
    public static void reportAdBackground(final int status, final int postion) {
        BackgroundThread.post(new Runnable() {

            @Override
            public void run() {
                newsrepublicsohu_adtrace.reportAd(status, postion);
            }
        });
    }

    public static void reportAd(int status, int postion) {

        newsrepublicsohu_adtrace adtrace = new newsrepublicsohu_adtrace();
        // The network name is read when reportAd runs, not when the background post was made.
        adtrace.network(NetworkUtils.getNetworkName(true));
        adtrace.status(status);
        adtrace.pos(postion);

        adtrace.report();
    }

}
