/*
 * Shows the moods dialog for the News passed as first argument, fullscreen when a second Boolean
 * argument is true, logs the dialog opening on each resume and finishes once the moods change.
 */
package com.solvarex.appygeek;

import android.os.Bundle;

import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.stats.Stats;
import com.solvarex.appygeek.widget.MoodsDialog;

public class MoodsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState, Object... arguments) {
		if (arguments.length > 1 ? ((Boolean)arguments[1]).booleanValue() : false) setWindowFullscreen(true);
		News news = (News)arguments[0];
		new MoodsDialog(this).show(news);
	}

	@Override
	protected void onResume(boolean restart) {
		super.onResume(restart);
		Stats.onOpenDialog("moods", true);
	}

	@Override
	public void onMoodsChanged() {
		finish();
	}
}
