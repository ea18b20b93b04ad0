package com.cm.infoc;

/**
 * Time spent in one part of the app: feature (1 list, 2 detail, 3 total, 4 my news, 5 my topics,
 * 6 digest), network type and duration in ms.
 */
public class newsrepublicsohu_apptime extends act {

    public newsrepublicsohu_apptime() {
        super("newsrepublicsohu_apptime");
    }

    @Override
    public String getName() {
        return "newsrepublicsohu_apptime";
    }

    @Override
    public void reset() {
        feature(0);
        network(0);
        duration(0);
    }

    public newsrepublicsohu_apptime feature(int i) {
        set("feature", i);
        return this;
    }

    public newsrepublicsohu_apptime network(int i) {
        set("network", i);
        return this;
    }

    public newsrepublicsohu_apptime duration(int i) {
        set("duration", i);
        return this;
    }
}
