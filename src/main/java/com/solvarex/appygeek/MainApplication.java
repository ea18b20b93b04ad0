package com.solvarex.appygeek;

import com.solvarex.appygeek.stats.Stats;

/**
 * The app's Application (manifest android:name): starts and stops the reporting and the
 * services Stats sets up.
 */
public class MainApplication extends android.ext.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Stats.onCreateApplication(this);
    }

    @Override
    public void onTerminate() {
        Stats.onTerminateApplication(this);
        super.onTerminate();
    }
}
