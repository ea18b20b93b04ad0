/*
 * Holds the process-wide Application and base Context in static fields so the tracer classes can
 * reach them, and starts the reporting setup. SetAppBaseContext must run before getAppContext
 * returns non-null, and it hands the current process name to RuntimeCheck.Init. onCreate then
 * records the Application, stamps mStartTime and passes the application context to
 * InfocInitHelper.init. The process name comes from /proc/self/cmdline first, then the running
 * process list, then the package's ApplicationInfo.
 */
package com.cm;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.cm.kinfoc.RuntimeCheck;
import com.cm.kinfoc.api.InfocInitHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

public class NiApplication {
    /**
     * Wall-clock milliseconds at the moment onCreate ran; zero until then.
     */
    public static long mStartTime;
    /**
     * The base Context given to SetAppBaseContext, not the application context; null before that
     * call.
     */
    private static Context mAppContext;
    private static Application mApplication;
    private static String[] misbehavingClasses = {
            "com.google.android.gms.ads",
            "com.android.org.chromium.android_webview.AwContents$AwComponentCallbacks"
    };
    private String mProcName = "";

    public static Context getAppContext() {
        return mAppContext;
    }

    public static Application getApplication() {
        return mApplication;
    }

    public void onCreate(Application app) {
        mApplication = app;
        mStartTime = System.currentTimeMillis();
        InfocInitHelper.init(mApplication.getApplicationContext());
    }

    public void SetAppBaseContext(Context base) {
        // Resolved before RuntimeCheck.Init is called, so Init receives the name of the process
        // this instance runs in.
        mProcName = getProcessName(base);
        RuntimeCheck.Init(mProcName);
        mAppContext = base;
    }

    public String getProcessName(Context context) {
        String proc_name = null;
        File file_cmdline = new File("/proc/self/cmdline");
        if (file_cmdline.exists() && !file_cmdline.isDirectory()) {
            BufferedReader bufferReader = null;
            try {
                bufferReader = new BufferedReader(new InputStreamReader(new FileInputStream(file_cmdline)));
                String line = bufferReader.readLine();
                if (!TextUtils.isEmpty(line)) {
                    // The file holds NUL-separated arguments with no newline, so readLine returns
                    // them all at once; trim strips characters at or below a space, so the process
                    // name followed by its trailing NUL becomes the bare name.
                    proc_name = line.trim();
                    return proc_name;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (bufferReader != null) {
                    try {
                        bufferReader.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // Fall back to the running process list on API level 21 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = am.getRunningAppProcesses();
                if (appProcessInfoList != null) {
                    for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfoList) {
                        // Matches this process by pid, and the first entry with the same pid wins.
                        if (appProcessInfo.pid == android.os.Process.myPid()) {
                            proc_name = appProcessInfo.processName.trim();
                            return proc_name;
                        }
                    }
                }
            }
        }
        return context.getApplicationInfo().processName;
    }

}
