/*
 * Infers whether the app is in the foreground or the background from activity resume and pause
 * callbacks, and tells PacketZoomClient.engine when that changes. Each resumed activity's class
 * name goes into a synchronized set. When a pause leaves the set empty, a task is scheduled five
 * seconds later on a single-thread executor. If the set is still empty when that task runs, it
 * marks the app as background, calls onBackground and stops signal-strength listening. A resume
 * while in the background switches back, calls onForeground and registers the listener again.
 */
package com.packetzoom.speed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class LifecycleCallback implements Application.ActivityLifecycleCallbacks {

    final private String logTag = "libpz";

    private ScheduledThreadPoolExecutor executor =
            new ScheduledThreadPoolExecutor(1);
    private ScheduledFuture pendingBackgroundTask;

    public enum AppState {
        background,
        foreground
    }

    /**
     * Written on the executor thread and read on the callback thread, so it is volatile. It starts
     * as foreground, so the first resume does not call onForeground.
     */
    private volatile AppState appState = AppState.foreground;
    private SignalStrengthListener signalListener;
    private TelephonyManager telephonyManager;

    /**
     * Entries are keyed by class name, so two live instances of the same activity class count
     * once, and pausing either one removes the entry.
     */
    private Set visibleActivities = Collections.synchronizedSet(new HashSet());

    public LifecycleCallback(Context context) {
        signalListener = new SignalStrengthListener();
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        startListening();
    }

    /**
     * If the telephony permission is missing, the SecurityException is swallowed and signal
     * strengths are simply not tracked.
     */
    private void startListening() {
        try {
            if (telephonyManager != null) {
                telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
        }
        catch(SecurityException e) { // no permission to access telephony stats
        }
    }

    private void stopListening() {
        if (telephonyManager != null) {
            telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(final Activity activity) {
        visibleActivities.add(activity.getClass().getName());

        // Only a background-to-foreground transition notifies the engine and re-registers the
        // listener. Repeated resumes while already in the foreground do nothing beyond updating
        // the set.
        if (appState == AppState.background) {
            PZLog.d(logTag, "app foreground state");
            appState = AppState.foreground;
            if(PacketZoomClient.instance != null){
                if (PacketZoomClient.engine != null) {
                    PacketZoomClient.engine.onForeground();
                }
            }
            startListening();
        }
        PZLog.d(logTag, "onActivityResumed: "+ activity.getClass().getName() + " count:" + visibleActivities.size());
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        if(visibleActivities.contains(activity.getClass().getName())) {
            visibleActivities.remove(activity.getClass().getName());
        }

        if (visibleActivities.size() == 0) {
            PZLog.d(logTag, "no visible activities: starting bg timer");

            // Each pause that empties the set restarts the countdown, so only the latest
            // five-second timer can move the app to the background.
            if(pendingBackgroundTask != null) {
                pendingBackgroundTask.cancel(true);
            }

            pendingBackgroundTask = executor.schedule(new Runnable() {
                @Override
                public void run() {
                    // The set is checked again because an activity may have resumed during the
                    // delay, for example when one activity pauses just before the next resumes.
                    // The pending task is not cancelled by a resume.
                    if(visibleActivities.size() == 0) {
                        PZLog.d(logTag, "app background state");
                        appState = AppState.background;
                        if(PacketZoomClient.instance != null) {
                            if (PacketZoomClient.engine != null) {
                                PacketZoomClient.engine.onBackground();
                            }
                        }
                        stopListening();
                    }
                }
            }, 5, TimeUnit.SECONDS);
        }
        PZLog.d(logTag, "onActivityPaused: " + activity.getClass().getName() + " count:" + visibleActivities.size());
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
