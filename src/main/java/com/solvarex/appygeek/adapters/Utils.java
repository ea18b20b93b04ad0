package com.solvarex.appygeek.adapters;

import android.ext.graphics.drawable.ResizeDrawable;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.ImageView_;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.solvarex.appygeek.R;
import com.solvarex.appygeek.accounts.Account;
import com.solvarex.appygeek.accounts.DefaultIconDrawable;
import com.solvarex.appygeek.cms.API;

public final class Utils
{
	public static void setImageBitmap(ImageView_ view, Account account)
	{
		setImageBitmap(view, account, 0, false);
	}

	/**
	 * Shows the avatar of account, or its default icon when it has none or the load fails. With
	 * badge set, an expert also gets the expert mark (badgeSize pixels) over the top-left corner.
	 */
	public static void setImageBitmap(final ImageView_ view, final Account account, int badgeSize, boolean badge)
	{
		if (badge && account.isExpert())
			view.setForeground(new ResizeDrawable(view.getResources().getDrawable(R.drawable.ic_expert), badgeSize, badgeSize));
		else
			view.setForeground(null);

		if (account.icon == null)
		{
			ImageViewUtils.setImageBitmap(view, null);
			view.setImageDrawable(new DefaultIconDrawable(account));
			return;
		}

		// The image is asked at the view's diameter, or its fixed width, else at 128 pixels.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		int size = Math.max(view.getRadius() * 2, params != null ? params.width : 0);
		if (size <= 0) size = 128;

		ImageViewUtils.setImageBitmap(view, API.getImageUrl(view.getContext(), account.icon, size, size, 18), new ImageViewUtils.ImageListener()
		{
			@Override
			public void onLoad(Drawable d)
			{
			}

			@Override
			public void onError(Exception e)
			{
				view.setImageDrawable(new DefaultIconDrawable(account));
			}
		});
	}
}
