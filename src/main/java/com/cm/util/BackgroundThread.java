package com.cm.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared worker thread: posted work runs in order.
 */
public class BackgroundThread {

    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    public static void post(Runnable runnable) {
        sExecutor.execute(runnable);
    }
}
