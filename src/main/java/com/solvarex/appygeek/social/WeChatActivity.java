package com.solvarex.appygeek.social;

import android.app.Activity;
import android.os.Bundle;

/**
 * The screen the messaging app calls back after a share. WeChat sharing is not part of this
 * build, so there is nothing to handle: it closes at once.
 */
public class WeChatActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		finish();
	}
}
