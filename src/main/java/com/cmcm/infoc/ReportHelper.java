/*
 * Gathers reading statistics for a session in memory and sends them as two kinds of report events.
 * Callers record distinct viewed, read and ad items for the main and related lists in synchronized
 * sets, and add durations to six volatile time counters. report() checks network access, then
 * posts a task that sends one apptime event per positive counter and two readnum events carrying
 * the set sizes. That task finally calls reset() so the next report starts from empty. Without the
 * permission nothing is sent or cleared, so the values keep adding up until a later report
 * succeeds.
 */
package com.cmcm.infoc;

import android.util.Log;

import com.cm.infoc.newsrepublicsohu_apptime;
import com.cm.infoc.newsrepublicsohu_readnum;
import com.cm.kinfoc.ChooseCallerHelper;
import com.cm.kinfoc.KInfocUtil;
import com.cm.util.BackgroundThread;
import com.cm.util.NetworkUtils;
import com.solvarex.appygeek.cms.News;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 报表统计类
 */
public class ReportHelper {

    /**
     * Created lazily by getInstance() and shared by every caller.
     */
    private static ReportHelper instance = null;

    /**
     * Only the sizes of these sets are reported, so they serve to count each news id once however
     * often it is added.
     */
    private Set<Long> views = Collections.synchronizedSet(new HashSet<Long>());
    private Set<Long> readNums = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * Ads are stored by hashCode(), so two ads with equal hash codes count as one.
     */
    private Set<Integer> adsNums = Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * The same three counts for related news, reported with source 2.
     */
    private Set<Long> relatedViews = Collections.synchronizedSet(new HashSet<Long>());
    private Set<Long> relatedReadNums = Collections.synchronizedSet(new HashSet<Long>());
    private Set<Integer> relatedAdsNums = Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * Durations summed from the add*Time calls, in whatever unit callers pass; report() sends a
     * counter only when it is above zero.
     */
    private volatile int mTotalTime = 0;
    private volatile int mListTime = 0;
    private volatile int mDetailPageTime = 0;
    private volatile int myNewsTime = 0;
    private volatile int myTopicsTime = 0;
    private volatile int mDigestTime = 0;

    private ReportHelper() {
    }

    /**
     * Checks for null a second time inside the lock, so two threads racing past the first check
     * still create only one instance.
     */
    public static ReportHelper getInstance() {
        if (instance == null) {
            synchronized (ReportHelper.class) {
                if (instance == null) {
                    instance = new ReportHelper();
                }
            }
        }
        return instance;
    }

    public void addNewsView(News news) {
        if (news != null) {
            debug("addNewsView", news.getId());
            if (!views.contains(news.getId())) {
                views.add(news.getId());
            }
        }
    }

    public void addNewsRead(News news) {
        if (news != null) {
            debug("addNewsRead", news.getId());
            if (!readNums.contains(news.getId())) {
                readNums.add(news.getId());
            }
        }
    }

    /**
     * Counts by the object's hashCode(), so any object type can be passed.
     */
    public void addNewsAD(Object ad) {
        if (ad != null) {
            debug("addNewsAD", ad.hashCode());
            if (!adsNums.contains(ad.hashCode())) {
                adsNums.add(ad.hashCode());
            }
        }
    }

    public void addRelatedNewsView(News news) {
        if (news != null) {
            debug("addRelatedNewsView", news.getId());
            if (!relatedViews.contains(news.getId())) {
                relatedViews.add(news.getId());
            }
        }
    }

    public void addRelatedNewsRead(News news) {
        if (news != null) {
            debug("addRelatedNewsRead", news.getId());
            if (!relatedReadNums.contains(news.getId())) {
                relatedReadNums.add(news.getId());
            }
        }
    }

    public void addRelatedNewsAD(Object ad) {
        if (ad != null) {
            debug("addRelatedNewsAD", ad.hashCode());
            if (!relatedAdsNums.contains(ad.hashCode())) {
                relatedAdsNums.add(ad.hashCode());
            }
        }
    }

    /**
     * A negative time lowers the sum; only reset() sets it back to zero.
     */
    public void addTotalTime(int time) {
        debug("addTotalTime", time);
        mTotalTime += time;
    }

    public void addListTime(int time) {
        debug("addListTime", time);
        mListTime += time;
    }

    public void addDetailPageTime(int time) {
        debug("addDetailPageTime", time);
        mDetailPageTime += time;
    }

    public void addMyNewsTime(int time) {
        debug("addMyNewsTime", time);
        myNewsTime += time;
    }

    public void addMyTopicsTime(int time) {
        debug("addMyTopicsTime", time);
        myTopicsTime += time;
    }

    public void addDigestTime(int time) {
        debug("addDigestTime", time);
        mDigestTime += time;
    }

    /**
     * report() calls this after sending, so callers rarely need it directly.
     */
    public void reset() {
        views.clear();
        readNums.clear();
        adsNums.clear();

        relatedViews.clear();
        relatedReadNums.clear();
        relatedAdsNums.clear();

        mTotalTime = 0;
        mDetailPageTime = 0;
        mListTime = 0;
        myNewsTime = 0;
        myTopicsTime = 0;
        mDigestTime = 0;
    }

    /**
     * Maps the network name to a code, ignoring case: 2G→1, 3G→2, 4G→3, WIFI→4. A null name or any
     * other name, such as "ETHERNET", gives 0.
     */
    private int getNetWorkType() {
        int netWorkType = 0;
        String type = NetworkUtils.getNetworkName(true);
        if (type != null) {
            if (type.toUpperCase().equals("2G")) {
                netWorkType = 1;
            } else if (type.toUpperCase().equals("3G")) {
                netWorkType = 2;
            } else if (type.toUpperCase().equals("4G")) {
                netWorkType = 3;
            } else if (type.toUpperCase().equals("WIFI")) {
                netWorkType = 4;
            }
        }
        return netWorkType;
    }

    /**
     * The collected values are read on the posted task, not when report() is called, so anything
     * added before the task runs is included.
     */
    public void report() {
        if (ChooseCallerHelper.getInstance().hasAccessNetworkPerm()) {
            BackgroundThread.post(new Runnable() {
                @Override
                public void run() {
                    if (mTotalTime > 0) {
                        // Feature codes are total 3, list 1, detail 2, and these three also carry
                        // the network code; my news 4, my topics 5 and digest 6 are sent without
                        // it.
                        new newsrepublicsohu_apptime().feature(3).network(getNetWorkType()).duration(mTotalTime).report();
                    }
                    if (mListTime > 0) {
                        new newsrepublicsohu_apptime().feature(1).network(getNetWorkType()).duration(mListTime).report();
                    }
                    if (mDetailPageTime > 0) {
                        new newsrepublicsohu_apptime().feature(2).network(getNetWorkType()).duration(mDetailPageTime).report();
                    }
                    if (myNewsTime > 0) {
                        new newsrepublicsohu_apptime().feature(4).duration(myNewsTime).report();
                    }
                    if (myTopicsTime > 0) {
                        new newsrepublicsohu_apptime().feature(5).duration(myTopicsTime).report();
                    }
                    if (mDigestTime > 0) {
                        new newsrepublicsohu_apptime().feature(6).duration(mDigestTime).report();
                    }

                    // Both readnum events are sent on every run, even when all sizes are zero;
                    // source 1 is the main list.
                    new newsrepublicsohu_readnum().readnum(readNums.size())
                            .view(views.size())
                            .adsnum(adsNums.size())
                            .source((byte) 1)
                            .report();

                    new newsrepublicsohu_readnum().readnum(relatedReadNums.size())
                            .view(relatedViews.size())
                            .adsnum(relatedAdsNums.size())
                            .source((byte) 2)
                            .report();
                    // Clears everything after sending, so each report covers only what was added
                    // since the previous one.
                    reset();
                }
            });
        }
    }

    /**
     * Logs only when KInfocUtil.debugLog is set; int ids and times widen to long here.
     */
    private void debug(String method, long id) {
        if (KInfocUtil.debugLog) {
            Log.d("kinfoc", "ReportHelper." + method + "(" + id + ")");
        }
    }
}
