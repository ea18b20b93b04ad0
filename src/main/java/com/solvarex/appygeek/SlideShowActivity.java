/*
 * Runs a non-interactive slideshow for the tag in params[0], keeping the screen on and using the
 * low-profile system bar flag. The SlideShow is configured and started in onCreate, and each
 * lifecycle event is forwarded to it: pause, resume, stop on destroy, and configuration changes.
 * This class also serves as the SlideShow's Activity callback, which asks it to fit views to
 * system windows.
 */
package com.solvarex.appygeek;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.dreams.SlideShow;
import com.solvarex.appygeek.stats.Stats;

public class SlideShowActivity extends BaseActivity implements SlideShow.Activity
{
	private SlideShow m_slideshow;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] params)
	{
		setKeepScreenOn(true);
		setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

		// Create slideshow
		m_slideshow = new SlideShow(this, this);
		// params[0] must be a Tag; the cast fails otherwise.
		m_slideshow.setTag((Tag)params[0]);
		m_slideshow.setSize(getResources().getInteger(R.integer.slideshow_size));
		// Slides flip after a delay of 5000, with refresh delay 0 and interaction disabled.
		m_slideshow.setFlippingDelay(5000);
		m_slideshow.setRefreshDelay(0);
		m_slideshow.setInteractive(false);
		m_slideshow.setSource("slideshow");
		m_slideshow.start();
	}

	@Override
	protected void onPause()
	{
		m_slideshow.pause();

		super.onPause();
	}

	@Override
	protected void onResume(boolean restart)
	{
		m_slideshow.resume();

		super.onResume(restart);

		Stats.onOpenSlideShow();
	}

	@Override
	protected void onDestroy()
	{
		m_slideshow.stop();

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		m_slideshow.onConfigurationChanged(newConfig);
	}

	@Override // SlideShow.Activity
	public void fitsSystemWindows(View view)
	{
		// Passes null as the first argument of the inherited two-argument fitsSystemWindows.
		fitsSystemWindows(null, view);
	}

}
