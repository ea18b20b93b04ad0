package com.cmcm.infoc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.cm.infoc.newsrepublicsohu_actbg;
import com.cm.util.BackgroundThread;

/**
 * Background reporting service: ACTION_ACT_BG sends the background "act" record (at most once
 * every 4 hours, see newsrepublicsohu_actbg.isValidate) and stops.
 */
public class ONewsService extends Service {

    private static final String ACTION_ACT_BG = "com.cmcm.infoc.ACTION_ACT_BG";

    public static void start_ACTION_ACT_BG(Context context) {
        try {
            context.startService(new Intent(context, ONewsService.class).setAction(ACTION_ACT_BG));
        } catch (IllegalStateException e) {
            // Android 8+ refuses to start a service while the app is in the background
            Log.w("kinfoc", "" + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null && ACTION_ACT_BG.equals(intent.getAction())) {
            BackgroundThread.post(new Runnable() {

                @Override
                public void run() {
                    new newsrepublicsohu_actbg().report();
                    stopSelf(startId);
                }
            });
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
