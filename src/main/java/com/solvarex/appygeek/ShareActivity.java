/*
 * Offers a bottom-sheet grid of apps that ShareProvider finds for a share, then starts the chosen
 * one. params are read by position: [0] the News, absent meaning provider mode 1, [1] an index,
 * and [2] a fullscreen flag. m_finish links the sheet's click and dismiss listeners: it stays true
 * unless an app is picked, so dismissing without a choice finishes the activity.
 */
package com.solvarex.appygeek;

import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.cocosw.bottomsheet.BottomSheet;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.social.ShareProvider;
import com.solvarex.appygeek.stats.Stats;

import java.util.ArrayList;

public class ShareActivity extends BaseActivity
{
	/**
	 * Cleared by the click listener so the dismissal that follows a pick does not call finish.
	 */
	private boolean m_finish = true;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] params)
	{
		final boolean fullscreen;
		if (params.length > 2)
			fullscreen = (Boolean)params[2];
		else
			fullscreen = false;

		if (fullscreen)
			setWindowFullscreen(true);

		final News news;
		if (params.length > 0)
			news = (News)params[0];
		else
			news = null;

		int index = 0;
		if (params.length > 1)
			index = (Integer)params[1];

		// Mode 1 is used only when no News was passed, 0 otherwise.
		int mode = (news == null) ? 1 : 0;
		final ShareProvider provider = new ShareProvider(this, mode);
		createChooser(provider, news, index);
	}

	@Override
	protected void onResume(boolean restart)
	{
		super.onResume(restart);
		Stats.onOpenDialog("share", true);
	}

	private void createChooser(final ShareProvider provider, final News news, final int index)
	{
		final ArrayList<ResolveInfo> results = provider.queryIntentActivities();
		// With no app to handle the share, a toast is shown and the activity closes without a
		// sheet.
		if (results.size() == 0)
		{
			makeToast("No application found for this action.");
			finish();
		}
		else
		{

			BottomSheet.Builder bs = new BottomSheet.Builder(this).title(R.string.dialog_share_title).grid().limit(R.integer.share_limit);


			// Sheet ids are positions in results, and the click handler indexes results with
			// which, so the two must stay aligned.
			int i = 0;
			for (ResolveInfo resolveInfo : results) {

				Drawable drawable = resolveInfo.loadIcon(getPackageManager());
				CharSequence label = resolveInfo.loadLabel(getPackageManager());
				bs.sheet(i++, drawable, label);
			}

			DialogInterface.OnClickListener action = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					ResolveInfo resolveInfo = results.get(which);

					provider.startActivity(ShareActivity.this, resolveInfo, news, index, true);

					// Set after starting the chosen app so the sheet's dismiss listener leaves the
					// activity open.
					m_finish = false;
				}
			};

			bs.listener(action).setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					if (m_finish)
						finish();
				}
			});

			bs.show();
		}

	}
}
