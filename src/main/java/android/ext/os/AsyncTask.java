package android.ext.os;

import android.content.Context;
import android.util.Log;

/**
 * Background task bound to a context. doInBackground runs on a worker thread; onPreExecute runs
 * in execute(); onProgressUpdate and onPostExecute run on the UI thread. onPostExecute runs after
 * an error too: exceptions from doInBackground are logged and absorbed.
 */
public abstract class AsyncTask<P> {

    private final Context m_context;
    private final Task m_task = new Task();

    public AsyncTask(Context context) {
        m_context = context;
    }

    public Context getContext() {
        return m_context;
    }

    protected void onPreExecute() {
    }

    protected abstract void doInBackground() throws Exception;

    protected void onProgressUpdate(P progress) {
    }

    protected void onPostExecute() {
    }

    protected void publishProgress(P progress) {
        m_task.progress(progress);
    }

    public void execute() {
        // The pool runs tasks in parallel, so one slow request does not hold up the others.
        m_task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class Task extends android.os.AsyncTask<Void, Object, Void> {

        void progress(Object progress) {
            publishProgress(new Object[] { progress });
        }

        @Override
        protected void onPreExecute() {
            AsyncTask.this.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                AsyncTask.this.doInBackground();
            } catch (Throwable e) {
                Log.e("AsyncTask", "" + e.getMessage(), e);
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onProgressUpdate(Object... values) {
            AsyncTask.this.onProgressUpdate((P) values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            AsyncTask.this.onPostExecute();
        }
    }
}
