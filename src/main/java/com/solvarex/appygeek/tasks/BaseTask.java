package com.solvarex.appygeek.tasks;

import android.ext.os.AsyncTask;
import android.view.View;

import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.R;

/**
 * A background task of a screen. The screen's R.id.progress view, when it has one, shows while
 * the task runs.
 */
public abstract class BaseTask<P> extends AsyncTask<P> {

	private final BaseActivity m_activity;

	public BaseTask(BaseActivity activity) {
		super(activity);
		m_activity = activity;
	}

	@Override
	protected void onPreExecute() {
		setProgressVisibility(true);
	}

	@Override
	protected void onPostExecute() {
		setProgressVisibility(false);
	}

	private void setProgressVisibility(boolean visible) {
		View progress = m_activity.isDestroyed() ? null : m_activity.findViewById(R.id.progress);
		if (progress != null)
			progress.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
