/*
 * Background activity event that carries device RAM and storage sizes, a ctype flag and the
 * install source. It is rate-limited through SharedPreferences, so isValidate passes at most once
 * per BG_ACT_INTERVAL. The constructor reads both NiApplication.getApplication() and
 * getAppContext(), so onCreate and SetAppBaseContext must both have run before it is built.
 */
package com.cm.infoc;

import android.content.Context;
import android.content.SharedPreferences;

import com.cm.NiApplication;
import com.cm.util.PackageUtils;
import com.cm.util.SystemUtils;

public class newsrepublicsohu_actbg extends act {

    public static long BG_ACT_INTERVAL = 4 * 60 * 60 * 1000; // 后台上报一次, 4小时上报一次
    private static String SP_NAME = ".etc";

    public newsrepublicsohu_actbg() {
        super("newsrepublicsohu_actbg");
        // Divides by 1024 twice before the int cast, so 4,294,967,296 becomes 4096.
        ram((int) (SystemUtils.getTotalRam(NiApplication.getApplication().getBaseContext()) / 1024 / 1024));
        rom((int) (SystemUtils.getTotalStorageSize(NiApplication.getApplication().getBaseContext()) / 1024 / 1024));
        ctype((byte) 1);
        installtype(PackageUtils.getInstallSource(NiApplication.getAppContext(), "default"));

    }

    @Override
    public String getName() {
        return "newsrepublicsohu_actbg";
    }

    @Override
    public void reset() {
        installtype("");
        ram(0);
        rom(0);
        ctype((byte) 0);
    }


    @Override
    public boolean isValidate() {
        long now = System.currentTimeMillis();
        long last = getLastReport();

        boolean isvalidate = false;

        if (now > last) {
            // Stores the next allowed time, not the last one. With nothing stored (0), a call at
            // time t passes and saves t + 14,400,000. A call one hour later sees now below that
            // value and returns false. The slot is advanced here, before any report is made.
            setLastReport(now + BG_ACT_INTERVAL);
            isvalidate = true;
        }

        return isvalidate;
    }

    private void setLastReport(long nextReportTime) {
        SharedPreferences sp = NiApplication.getAppContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sp.edit().putLong(":bgact_last", nextReportTime).apply();
    }

    private long getLastReport() {
        SharedPreferences sp = NiApplication.getAppContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return sp.getLong(":bgact_last", 0);
    }

    public newsrepublicsohu_actbg ram(int i) {
        set("ram", i);
        return this;
    }


    public newsrepublicsohu_actbg rom(int i) {
        set("rom", i);
        return this;
    }

    private newsrepublicsohu_actbg installtype(String s) {
        set("installtype", s);
        return this;
    }


    public newsrepublicsohu_actbg ctype(byte i) {
        set("ctype", i);
        return this;
    }


}
