/*
 * Active event tracer that fills in the device RAM size when it is built. It calls
 * setForceReportEnabled again after the act constructor has already called it. reset zeroes
 * source, ctype and ram.
 */
package com.cm.infoc;

import com.cm.NiApplication;
import com.cm.util.SystemUtils;

public class newsrepublicsohu_active extends act {
    public newsrepublicsohu_active() {
        super("newsrepublicsohu_active");
        // Needs NiApplication.onCreate to have run first, because it reads getApplication().
        ram((int) (SystemUtils.getTotalRam(NiApplication.getApplication().getBaseContext()) / 1024 / 1024));
        setForceReportEnabled();
    }

    @Override
    public String getName() {
        return "newsrepublicsohu_active";
    }

    @Override
    public void reset() {
        source(0);
        ctype(0);
        ram(0);
    }

    public newsrepublicsohu_active source(int i) {
        set("source", i);
        return this;
    }

    public newsrepublicsohu_active ctype(int i) {
        set("ctype", i);
        return this;
    }

    public newsrepublicsohu_active ram(int i) {
        set("ram", i);
        return this;
    }

}
