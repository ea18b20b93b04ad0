/*
 * Turns a native advert into a filled-in Android view. Subclasses supply the ad's texts, image
 * URLs, rating and information link through the abstract getters, and bindView copies them into
 * the standard child views by id. After filling, the view and its description, image and action
 * children are passed to the provider's register hook. Only one view is tracked per ad in m_view
 * and m_actions, so binding a new view first releases the old one.
 */
package com.solvarex.appygeek.advert;

import android.content.Context;
import android.ext.view.ViewUtils;
import android.ext.widget.ImageViewUtils;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.cms.API;

public abstract class NativeAdBase extends NativeAd {
	/**
	 * m_view and m_actions keep the exact pair handed to the provider's registerView hook, so the
	 * same pair can be given to unregisterView later.
	 */
	private View        m_view;
	private View[]      m_actions;

	protected NativeAdBase(Context context) {
		super(context);
	}

	public abstract String getAction();
	public abstract String getDescription();
	public abstract String getIconUrl();
	public abstract String getImageUrl();
	public abstract Drawable getInformationIcon();
	public abstract String getInformationMessage();
	public abstract String getInformationUrl();
	public abstract float getRating();
	public abstract String getTitle();

	protected abstract void registerView (View view, View[] actions);
	protected abstract void unregisterView (View view, View[] actions);

	public void registerView (View view, int[] actions) {
		// Releases any previously bound view, so the provider never sees two registered views for
		// one ad.
		if (m_view!=null) unregisterView(m_view);

		// Slot 0 is left free for the container, so the array is one longer than the ids; with the
		// desc, img and action ids it holds four views.
		View[] actionViews = new View[actions.length + 1];
		int count = 1;
		for (int action : actions) actionViews[count++] = ViewUtils.findViewById(view, action);

		// The first view is the ad container
		actionViews[0] = view;
		registerView(view, actionViews);

		// Get the information action and set it to a click listener
		ViewUtils.findViewById(view, R.id.info).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String info = getInformationUrl();
				// A null information URL makes the tap do nothing.
				if (info!=null) BaseActivity.openBrowser(getContext(), info, null);
			}
		});

		m_view = view;
		m_actions = actionViews;
	}

	public void unregisterView (View view) {
		if (m_view==view) {
			unregisterView(m_view, m_actions);
			m_view = null;
			m_actions = null;
		}
	}

	public View createView(ViewGroup parent) {
		return createDefaultView(parent);
	}

	public void bindView(View view) {
		populateView(view, this);
	}

	private void populateView(View view, NativeAdBase ad) {
		// Set the icon
		ImageView icon = (ImageView) ViewUtils.findViewById(view, R.id.icon);
		ImageViewUtils.setImageBitmap(icon, API.getProviderIconUrl(getContext(), ad.getIconUrl(), 0, 0, 32));

		// Set the title text
		TextView title = (TextView) ViewUtils.findViewById(view, R.id.title);
		title.setText(ad.getTitle());

		// Set the information string and icon
		TextView infoMsg = (TextView) ViewUtils.findViewById(view, R.id.info_msg);
		infoMsg.setText(ad.getInformationMessage());
		ImageView infoIcon = (ImageView) ViewUtils.findViewById(view, R.id.info_icon);
		infoIcon.setImageDrawable(ad.getInformationIcon());
		// The information icon, rating bar and action button are hidden when the ad gives no
		// drawable, a rating of zero or less, or empty text, so providers may leave those fields
		// out.
		infoIcon.setVisibility(infoIcon.getDrawable()!=null ? View.VISIBLE : View.GONE);

		// Set the description text
		TextView desc = (TextView) ViewUtils.findViewById(view, R.id.desc);
		desc.setText(ad.getDescription());

		// Set the image
		ImageView img = (ImageView) ViewUtils.findViewById(view, R.id.img);
		ImageViewUtils.setImageBitmap(img, ad.getImageUrl());

		// Set the star-rating
		RatingBar stars = (RatingBar) ViewUtils.findViewById(view, R.id.stars);
		stars.setRating(ad.getRating());
		stars.setVisibility(stars.getRating()>0 ? View.VISIBLE : View.GONE);

		// Set the call-to-action string
		Button action = (Button) ViewUtils.findViewById(view, R.id.action);
		action.setText(ad.getAction());
		action.setVisibility(action.getText().length()>0 ? View.VISIBLE : View.GONE);

		// Register the ad with the view
		ad.registerView(view, new int[] {
			R.id.desc, R.id.img, R.id.action
		});
	}
}
