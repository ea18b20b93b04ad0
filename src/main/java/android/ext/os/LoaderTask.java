/*
 * Runs doInBackground on the shared thread pool, first showing an indeterminate progress dialog if
 * setProgress supplied a message. The anonymous task returns any exception from doInBackground as
 * its result. onPostExecute then runs on the UI thread, dismisses the dialog and shows the error
 * message as a long toast. The value that doInBackground returns is discarded.
 */
package android.ext.os;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Background task that shows a progress dialog (when setProgress was given a message) while it
 * runs, and a toast if it fails.
 */
public abstract class LoaderTask<R> {

    private final Context m_context;
    private String m_message;

    public LoaderTask(Context context) {
        m_context = context;
    }

    protected abstract R doInBackground() throws Exception;

    /**
     * Call this before execute, because onPreExecute reads the message. It returns this so the
     * calls can be chained.
     */
    public LoaderTask<R> setProgress(String message) {
        m_message = message;
        return this;
    }

    public void execute() {
        new android.os.AsyncTask<Void, Void, Throwable>() {
            private ProgressDialog m_progress;

            @Override
            protected void onPreExecute() {
                if (m_message != null) {
                    // Title null, indeterminate true, cancelable false, so the user cannot dismiss
                    // the dialog while the work runs.
                    m_progress = ProgressDialog.show(m_context, null, m_message, true, false);
                }
            }

            @Override
            protected Throwable doInBackground(Void... params) {
                try {
                    LoaderTask.this.doInBackground();
                    return null;
                } catch (Throwable e) {
                    Log.e("LoaderTask", "" + e.getMessage(), e);
                    // The error is returned instead of thrown so that it reaches the UI thread,
                    // where the toast can be shown.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Throwable error) {
                if (m_progress != null && m_progress.isShowing()) {
                    try {
                        m_progress.dismiss();
                    } catch (IllegalArgumentException e) {
                        // The window is already gone with its activity.
                    }
                }
                if (error != null) {
                    Toast.makeText(m_context, "" + error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
