package com.solvarex.appygeek.advert;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * An in-article advert (HTML injection or video preroll) placed in an article's layout. Besides
 * success and failure it reports when its content has finished.
 */
public abstract class AffiliationView extends AdvertView {
	private AffiliationListener m_listener;

	protected AffiliationView(Context context, int id, String name) {
		super(context, id, name, 1024);
	}

	/**
	 * Detaches every affiliation view that layout holds.
	 */
	public static void detach(ViewGroup layout) {
		for (int i=layout.getChildCount()-1; i>=0; i--) {
			View child = layout.getChildAt(i);
			if (child instanceof AffiliationView) ((AffiliationView) child).detach();
		}
	}

	public void setListener(AffiliationListener listener) {
		m_listener = listener;
	}

	@Override
	public void detach() {
		m_listener = null;
		super.detach();
	}

	@Override
	protected void notifySuccess() {
		if (answer() && m_listener!=null) m_listener.onSuccess(this);
	}

	@Override
	protected void notifyFailure() {
		if (answer() && m_listener!=null) m_listener.onFailure(this);
	}

	protected void notifyFinished() {
		if (m_listener!=null) m_listener.onFinish(this);
	}
}
