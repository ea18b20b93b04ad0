package com.solvarex.appygeek;

import android.ext.graphics.BitmapFactory;
import android.ext.preference.Preferences;

import com.solvarex.appygeek.stats.Stats;

/**
 * The app's Application (manifest android:name): applies the image quality of the settings,
 * starts and stops the reporting and the services Stats sets up.
 */
public class MainApplication extends android.ext.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        BitmapFactory.setSampleSize(Integer.parseInt(Preferences.getSharedPreferences(this).getString("sample_size", "1")));
        Stats.onCreateApplication(this);
    }

    @Override
    public void onTerminate() {
        Stats.onTerminateApplication(this);
        super.onTerminate();
    }
}
