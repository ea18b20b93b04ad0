/*
 * Shared tracer holding device and install details that accompany other events: version, MCC/MNC,
 * language, Android ID, brand, model, channel and preinstall id. A single static instance is
 * created when the class loads. getInstance refills it from NewsPublicDataHelper on every call and
 * returns that same object, so all callers share one set of fields. reset supplies default values
 * and takes the channel from CH rather than from the helper.
 */
package com.cm.infoc;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cm.NiApplication;
import com.cm.kinfoc.BaseTracer;
import com.cm.kinfoc.CH;
import com.cm.kinfoc.ChooseCallerHelper;
import com.cm.kinfoc.NewsPublicDataHelper;

/**
 * 存储系统以及设备的一些公共信息, 包括uuid等
 */
public class newsrepublicsohu_public extends BaseTracer {

    private static newsrepublicsohu_public instance;
    /**
     * Channel from the most recent getInstance call; it is used for the cn field and for the log
     * line.
     */
    private static int channel;

    static {
        // Built at class load, before any getInstance call, so getInstance never dereferences a
        // null instance.
        instance = new newsrepublicsohu_public();
    }

    public newsrepublicsohu_public() {
        super("newsrepublicsohu_public");
    }

    @Override
    public String getName() {
        return "newsrepublicsohu_public";
    }

    @Override
    public void reset() {
        uuid("");
        xaid("");
        ver(0);
        mcc(0);
        mnc(0);
        cl("");
        cn(CH.getChannelId(NiApplication.getApplication()));
        cn2("");
        // prodid is set only here; getInstance never changes it.
        prodid(1);
        root(0);
        capi(0);
        brand("");
        model("");
        serial("");
        uptime(0);
        // mode is 0 both here and in getInstance.
        mode(0);
    }

    public static newsrepublicsohu_public getInstance(Context context) {
        // uuid is cleared on every call rather than filled from the helper.
        instance.uuid("");

        instance.ver(NewsPublicDataHelper.getInstance(context).getVersionCode());

        instance.mcc(NewsPublicDataHelper.getInstance(context).getMCC());
        instance.cl(NewsPublicDataHelper.getInstance(context).getmCurrentLanguage());

        instance.xaid(NewsPublicDataHelper.getInstance(context).getAndroidID());
        instance.brand(NewsPublicDataHelper.getInstance(context).getDeviceBrand());
        instance.model(NewsPublicDataHelper.getInstance(context).getDeviceModel());
        instance.mnc(NewsPublicDataHelper.getInstance(context).getMNC());
        // Saved in the static field so the log line below shows the same value that was written to
        // cn.
        channel = NewsPublicDataHelper.getInstance(context).getChannel();
        instance.cn(channel);
        instance.mode(0);

        String cn2 = ChooseCallerHelper.getInstance().getPreinstallId();
        // cn2 is overwritten only when the preinstall id is non-empty; otherwise the value left by
        // an earlier call or by reset stays in place.
        if (!TextUtils.isEmpty(cn2)) {
            instance.cn2(cn2);
        }
        Log.i("newsrepublicsohu_public", "public static newsrepublicsohu_public  channel is  " + channel + " cn2:" + cn2);
        // Returns the shared object, so any field a caller changes is seen by every later caller
        // until the next refill.
        return instance;
    }

    public newsrepublicsohu_public mode(int i) {
        set("mode", i);
        return this;
    }

    public newsrepublicsohu_public uptime(int i) {
        set("uptime", i);
        return this;
    }

    public newsrepublicsohu_public uuid(String s) {
        set("uuid", s);
        return this;
    }

    public newsrepublicsohu_public xaid(String s) {
        set("xaid", s);
        return this;
    }

    public newsrepublicsohu_public ver(int i) {
        set("ver", i);
        return this;
    }

    public newsrepublicsohu_public mcc(int i) {
        set("mcc", i);
        return this;
    }

    public newsrepublicsohu_public mnc(int i) {
        set("mnc", i);
        return this;
    }

    public newsrepublicsohu_public cl(String s) {
        set("cl", s);
        return this;
    }

    public newsrepublicsohu_public cn(int i) {
        set("cn", i);
        return this;
    }

    public newsrepublicsohu_public cn2(String s) {
        set("cn2", s);
        return this;
    }

    public newsrepublicsohu_public prodid(int i) {
        set("prodid", i);
        return this;
    }

    public newsrepublicsohu_public root(int i) {
        set("root", i);
        return this;
    }

    public newsrepublicsohu_public capi(int i) {
        set("capi", i);
        return this;
    }

    public newsrepublicsohu_public brand(String s) {
        set("brand", s);
        return this;
    }

    public newsrepublicsohu_public model(String s) {
        set("model", s);
        return this;
    }

    public newsrepublicsohu_public serial(String s) {
        set("serial", s);
        return this;
    }


}
