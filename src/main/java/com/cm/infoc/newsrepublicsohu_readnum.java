/*
 * Reading-count event tracer with read and view counts, an ad count, and byte-sized source,
 * offline and news-type flags; every setter returns this so calls can be chained.
 */
package com.cm.infoc;

public class newsrepublicsohu_readnum extends act {
    public newsrepublicsohu_readnum() {
        super("newsrepublicsohu_readnum");
    }

    @Override
    public String getName() {
        return "newsrepublicsohu_readnum";
    }

    @Override
    public void reset() {
        // Restores every field to zero, using byte casts for the three byte-typed fields so that
        // the byte setters are the ones called.
        readnum(0);
        view(0);
        source((byte) 0);
        ifoffline((byte) 0);
        newstype((byte) 0);
        adsnum(0);
    }

    public newsrepublicsohu_readnum adsnum(int i) {
        set("adsnum", i);
        return this;
    }

    public newsrepublicsohu_readnum newstype(byte i) {
        set("newstype", i);
        return this;
    }

    public newsrepublicsohu_readnum readnum(int i) {
        set("readnum", i);
        return this;
    }

    public newsrepublicsohu_readnum view(int i) {
        set("view", i);
        return this;
    }

    public newsrepublicsohu_readnum source(byte i) {
        set("source", i);
        return this;
    }

    public newsrepublicsohu_readnum ifoffline(byte i) {
        set("ifoffline", i);
        return this;
    }

}
