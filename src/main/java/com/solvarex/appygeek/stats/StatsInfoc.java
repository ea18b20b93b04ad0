/*
 * Reports usage to the infoc analytics library: activation events per screen, time spent per
 * screen, article and ad impressions and reads, and ad request results. onCreateApplication must
 * run first. It sets up the library and, when the manifest flag is on, registers the callback that
 * gates network use on the disclaimer being validated. The session source saved by onOpenSession
 * is consumed by the first tracked activity creation, and onApplicationBackground clears it after
 * calling report. Resume and pause share each host activity's TimeAdder, and pause adds the
 * elapsed time to the ReportHelper totals.
 */
package com.solvarex.appygeek.stats;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.ext.content.pm.PackageUtils;
import android.util.Log;

import com.cm.NiApplication;
import com.cm.infoc.newsrepublicsohu_active;
import com.cm.infoc.newsrepublicsohu_adtrace;
import com.cm.kinfoc.ChooseCallerHelper;
import com.cm.kinfoc.KInfocUtil;
import com.cm.util.TimeAdder;
import com.cmcm.infoc.ONewsService;
import com.cmcm.infoc.ReportHelper;
import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.FlowActivity;
import com.solvarex.appygeek.HomeActivity;
import com.solvarex.appygeek.NewsActivity;
import com.solvarex.appygeek.SettingsActivity;
import com.solvarex.appygeek.adapters.cards.CardNativeAd;
import com.solvarex.appygeek.cms.Advert;
import com.solvarex.appygeek.cms.Item;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.oem.OEM;
import com.solvarex.appygeek.widget.Disclaimer;

public final class StatsInfoc {

    /**
     * Set by onOpenSession and cleared by getSource or onApplicationBackground, so at most one
     * activation report after each onOpenSession carries a nonzero source.
     */
    private static String m_source = null;

    // Lifecycle
    public static void onCreateApplication(final Application context) {
        NiApplication mNiApplication = new NiApplication();
        mNiApplication.SetAppBaseContext(context.getBaseContext());
        mNiApplication.onCreate(context);

        KInfocUtil.debugLog = false;

        // The cast unboxes the meta-data, so the manifest must declare com.cmcm.infoc.enable as a
        // boolean. When it is false, no listener is set and no background service starts.
        boolean enabled = (Boolean) PackageUtils.getMetaData(context, "com.cmcm.infoc.enable");
        Log.d("kinfoc", "infoc enabled " + enabled);
        if (enabled) {
            ChooseCallerHelper.getInstance().setOnChooserListener(new ChooseCallerHelper.OnDebugListener() {

                @Override
                public boolean hasAccessNetworkPerm() {
                    // Network use is allowed only after the disclaimer has been validated. The
                    // same check gates the background service below and the report in
                    // onApplicationBackground.
                    return Disclaimer.isValidated(context);
                }

                @Override
                public String getPreinstallId() {
                    return OEM.getPreInstallId(context);
                }
            });

            if (ChooseCallerHelper.getInstance().hasAccessNetworkPerm()) {
                ONewsService.start_ACTION_ACT_BG(context);
            }
        }
    }

    public static void onOpenSession(final Context context, String source) {
        m_source = source;
    }

    /**
     * Sends the collected report only when network access is allowed, and drops the session source
     * either way, so a source not yet consumed does not carry into the next session.
     */
    public static void onApplicationBackground(Context context) {
        if (ChooseCallerHelper.getInstance().hasAccessNetworkPerm()) {
            ReportHelper.getInstance().report();
        }
        m_source = null;
    }

    /**
     * ctype 1 covers news flows and articles, 2 other flows and 3 settings. Other activities
     * report nothing and leave the source unconsumed.
     */
    public static void onCreateActivity(final Activity context) {
        if (context instanceof FlowActivity) {
            if (((FlowActivity) context).isNews()) {
                new newsrepublicsohu_active().ctype(1).source(getSource()).report();
            } else {
                new newsrepublicsohu_active().ctype(2).source(getSource()).report();
            }
        }

        if (context instanceof NewsActivity) {
            new newsrepublicsohu_active().ctype(1).source(getSource()).report();
        }
        if (context instanceof SettingsActivity) {
            new newsrepublicsohu_active().ctype(3).source(getSource()).report();
        }
    }

    // Maps the session source to an infoc source type, consuming it
    private static int getSource() {
        // Missing or unknown sources give 0. The first four names give 1, the notification names
        // 2, widget, edge, dream and beam 3, and wear and gear 4.
        int sourceType = 0;
        if (m_source != null) {
            try {
                switch (m_source) {
                    case "minus1":
                        sourceType = 1;
                        break;

                    case "acer":
                        sourceType = 1;
                        break;

                    case "blinkfeed":
                        sourceType = 1;
                        break;

                    case "sdk":
                        sourceType = 1;
                        break;

                    case "breaking news notification":
                        sourceType = 2;
                        break;
                    case "topic notification":
                        sourceType = 2;
                        break;
                    case "text notification":
                        sourceType = 2;
                        break;
                    case "notification":
                        sourceType = 2;
                        break;

                    case "wear":
                        sourceType = 4;
                        break;
                    case "gear":
                        sourceType = 4;
                        break;

                    case "widget":
                        sourceType = 3;
                        break;
                    case "edge":
                        sourceType = 3;
                        break;
                    case "dream":
                        sourceType = 3;
                        break;
                    case "beam":
                        sourceType = 3;
                        break;
                }
            } finally {
                // The source is cleared even for unknown values, so it is used only once: "widget"
                // gives 3 on the first call and 0 on the next.
                m_source = null;
            }
        }
        return sourceType;
    }

    public static void onResumeActivity(final Activity context) {
        BaseActivity tracker = null;
        if (context instanceof BaseActivity) {
            // A child activity resolves to its parent, whose INFOC_TRACKER collects the time, so
            // that parent must itself be a BaseActivity.
            tracker = (BaseActivity) (context.isChild() ? context.getParent() : context);
        }
        if (tracker == null) return;

        TimeAdder adder = tracker.INFOC_TRACKER;
        adder.resume();
    }

    public static void onPauseActivity(final Activity context) {
        BaseActivity tracker = null;
        if (context instanceof BaseActivity) {
            tracker = (BaseActivity) (context.isChild() ? context.getParent() : context);
        }
        if (tracker == null) return;

        TimeAdder adder = tracker.INFOC_TRACKER;
        // end returns the elapsed time and zero resets the counter, so the next resume starts
        // fresh; a zero result records nothing.
        int end = adder.end();
        adder.zero();
        if (end != 0) {
            // The time is always added to the total and then to the screen's category. Home items
            // other than 0 to 2 count only toward the total.
            ReportHelper.getInstance().addTotalTime(end);

            if (tracker instanceof FlowActivity) {
                if (((FlowActivity) tracker).isNews()) {
                    ReportHelper.getInstance().addDetailPageTime(end);
                } else {
                    ReportHelper.getInstance().addListTime(end);
                }
            }

            if (tracker instanceof NewsActivity) {
                ReportHelper.getInstance().addDetailPageTime(end);
            }

            if (tracker instanceof HomeActivity) {
                switch (tracker.getCurrentItem()) {
                    case 0:
                        ReportHelper.getInstance().addMyTopicsTime(end);
                        break;
                    case 1:
                        ReportHelper.getInstance().addMyNewsTime(end);
                        break;
                    case 2:
                        ReportHelper.getInstance().addDigestTime(end);
                        break;
                }
            }
        }
    }

    public static void onDisplayItem(Item item, Tag tag) {
        if (item instanceof News) {
            // Tag id 0 marks the related-news list, so views there go to the related counters; ad
            // cards are counted whatever the tag.
            if (tag.id != 0) {
                ReportHelper.getInstance().addNewsView((News) item);
            } else {
                ReportHelper.getInstance().addRelatedNewsView((News) item);
            }
        } else if (item instanceof CardNativeAd) {
            ReportHelper.getInstance().addNewsAD((CardNativeAd) item);
        }
    }

    /**
     * Records the same read as onReadItem, split by tag id 0 in the same way.
     */
    public static void onClickItem(Item item, Tag tag) {
        if (item instanceof News) {
            if (tag.id != 0) {
                ReportHelper.getInstance().addNewsRead((News) item);
            } else {
                ReportHelper.getInstance().addRelatedNewsRead((News) item);
            }
        }
    }

    public static void onReadItem(Item item, Tag tag) {
        if (item instanceof News) {
            if (tag.id != 0) {
                ReportHelper.getInstance().addNewsRead((News) item);
            } else {
                ReportHelper.getInstance().addRelatedNewsRead((News) item);
            }
        }
    }

    // Adverts
    public static void onAdvertRequest(Advert advert, boolean result) {
        // Status 2 means the request succeeded and 1 that it failed. The type picks ad slot 1 for
        // 256, 3 for 1024 and 2 for anything else, and only a successful 1024 request also records
        // a related-news ad.
        int status = result ? 2 : 1;
        switch (Advert.getType(advert.type)) {
            case 256:
                newsrepublicsohu_adtrace.reportAdBackground(status, 1);
                break;
            case 1024:
                newsrepublicsohu_adtrace.reportAdBackground(status, 3);
                if (result) {
                    ReportHelper.getInstance().addRelatedNewsAD(new Object());
                }
                break;
            default:
                newsrepublicsohu_adtrace.reportAdBackground(status, 2);
                break;
        }
    }
}
