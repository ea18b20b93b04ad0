package android.ext.os;

import android.util.Log;

/**
 * Fire-and-forget background work: doInBackground runs on a worker thread, errors are logged.
 */
public abstract class SimpleAsyncTask {

    protected abstract void doInBackground() throws Exception;

    public void execute() {
        android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            public void run() {
                try {
                    doInBackground();
                } catch (Throwable e) {
                    Log.e("SimpleAsyncTask", "" + e.getMessage(), e);
                }
            }
        });
    }
}
