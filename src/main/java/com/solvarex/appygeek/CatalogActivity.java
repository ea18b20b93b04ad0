package com.solvarex.appygeek;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.GridView;

import com.solvarex.appygeek.adapters.TagsCatalogAdapter;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.stats.Stats;
import com.solvarex.appygeek.tasks.BaseTask;

import java.util.ArrayList;

/**
 * The catalog of tags to browse and pick as favorites: the app's special tags, then the top tags
 * of the edition. The search field of SearchActivity stays on top.
 */
public class CatalogActivity extends SearchActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] params) {
		super.onCreate(savedInstanceState, params);

		// The catalog is browsed first: the keyboard waits for a tap in the search field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		loadCatalog();
	}

	@Override
	public void setContentView(int resourceId) {
		// The search layout, with the catalog grid under the search field.
		super.setContentView(resourceId == R.layout.search ? R.layout.catalog : resourceId);
	}

	@Override
	protected void onResume(boolean restart) {
		super.onResume(restart);

		Stats.onOpenCatalog("catalog");
	}

	private void loadCatalog() {
		new BaseTask<ArrayList<Tag>>(this) {
			@Override
			protected void doInBackground() throws Exception {
				ArrayList<Tag> tags = new ArrayList<Tag>();

				for (int id = -1000; id >= -1026; id--) {
					Tag tag = Tag.makeTag(CatalogActivity.this, id, null, 0, null);
					if (tag.isFavoritable())
						tags.add(tag);
				}

				int size = getResources().getInteger(R.integer.tags_search_size);
				for (Tag tag : API.getTopTags(CatalogActivity.this, size))
					if (!tags.contains(tag))
						tags.add(tag);

				publishProgress(tags);
			}

			@Override
			protected void onProgressUpdate(ArrayList<Tag> tags) {
				if (!isDestroyed())
					setCatalog(tags);
			}
		}.execute();
	}

	private void setCatalog(ArrayList<Tag> tags) {
		GridView grid = (GridView)findViewById(R.id.grid);

		TagsCatalogAdapter adapter = new TagsCatalogAdapter(this, tags, null);
		int spacing = adapter.getSpacing();

		grid.setAdapter(adapter);
		grid.setNumColumns(adapter.getNumColumns());
		grid.setColumnWidth(adapter.getColumnWidth());
		grid.setHorizontalSpacing(spacing);
		grid.setVerticalSpacing(spacing);
		grid.setPadding(spacing, spacing, spacing, spacing);
		grid.setOnItemClickListener(adapter);
	}
}
