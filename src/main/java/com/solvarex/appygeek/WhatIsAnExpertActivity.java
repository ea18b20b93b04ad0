package com.solvarex.appygeek;

import android.os.Bundle;

import com.solvarex.appygeek.stats.Stats;

/**
 * A page that tells what an expert is and how one becomes an expert.
 */
public class WhatIsAnExpertActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle state, Object[] args) {
		if (isNightMode())
			setTheme(R.style.Theme_Black_Toolbar);

		setContentView(R.layout.what_is_an_expert);
		setActionBarTitle(getString(R.string.what_is_an_expert));
	}

	@Override
	protected void onResume(boolean restart) {
		super.onResume(restart);

		Stats.onOpenAccount("what-is-an-expert", null, 0);
	}
}
