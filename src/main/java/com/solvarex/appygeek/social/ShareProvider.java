package com.solvarex.appygeek.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.stats.Stats;

import java.util.ArrayList;

/**
 * The apps text can be shared with. Mode 0 shares a news, mode 1 the app itself.
 */
public class ShareProvider
{
	private final Context m_context;
	private final int m_mode;

	public ShareProvider(Context context, int mode)
	{
		m_context = context;
		m_mode = mode;
	}

	/**
	 * Asked afresh each time, so apps installed or removed meanwhile count.
	 */
	public ArrayList<ResolveInfo> queryIntentActivities()
	{
		return new ArrayList<ResolveInfo>(m_context.getPackageManager().queryIntentActivities(makeIntent(), 0));
	}

	/**
	 * Starts the app of resolveInfo with the link of news (mode 0) or of the app (mode 1), and
	 * finishes activity when finish is set. index (the picture shown) does not change the link.
	 */
	public void startActivity(Activity activity, ResolveInfo resolveInfo, News news, int index, boolean finish)
	{
		Intent intent = makeIntent();
		String appName = m_context.getString(R.string.app_name);
		if (m_mode == 0 && news != null)
		{
			String link = news.shareLink != null ? news.shareLink : news.link;
			intent.putExtra(Intent.EXTRA_SUBJECT, news.title);
			intent.putExtra(Intent.EXTRA_TEXT, news.title + "\n" + link);
		}
		else
		{
			intent.putExtra(Intent.EXTRA_SUBJECT, appName);
			intent.putExtra(Intent.EXTRA_TEXT, appName + "\n" + API.getUrl("download"));
		}
		intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
		activity.startActivity(intent);

		String application = resolveInfo.activityInfo.packageName;
		if (m_mode == 0 && news != null)
		{
			if (activity instanceof BaseActivity)
			{
				((BaseActivity) activity).shareNews(news);
			}
			Stats.onShareNews(news, application);
		}
		else
		{
			Stats.onShareApplication(application);
		}

		if (finish)
		{
			activity.finish();
		}
	}

	private static Intent makeIntent()
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		return intent;
	}
}
