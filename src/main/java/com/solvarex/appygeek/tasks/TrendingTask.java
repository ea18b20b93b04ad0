package com.solvarex.appygeek.tasks;

import android.view.View;
import android.widget.GridView;

import com.solvarex.appygeek.FlowActivity;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.adapters.TagsAdapter;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;

import java.util.ArrayList;

/**
 * The trending topics tab of a flow: the tags of the news of the trending topics tag, as tiles
 * in the R.id.grid of the flow, in place of the list (mode 0, phones) or of the magazine
 * workspace (mode 1, tablets). A tile opens the flow of its tag.
 */
public class TrendingTask {

	private static final long REFRESH_DELAY = 10 * 60 * 1000L;

	private final FlowActivity m_activity;
	private final Tag m_tag;
	private final ArrayList<Tag> m_items = new ArrayList<Tag>();
	private final TagsAdapter m_adapter;
	private final GridView m_grid;
	private final View m_flow;

	private BaseTask<ArrayList<Tag>> m_loader;
	private long m_time;
	private boolean m_destroyed;

	public TrendingTask(FlowActivity activity, Tag tag, int mode) {
		m_activity = activity;
		m_tag = tag;
		m_adapter = new TagsAdapter(activity, m_items, null);

		m_grid = (GridView)activity.findViewById(R.id.grid);
		m_flow = activity.findViewById(mode == 0 ? R.id.list : R.id.workspace);

		m_grid.setNumColumns(GridView.AUTO_FIT);
		m_grid.setColumnWidth(activity.dip(120));
		m_grid.setAdapter(m_adapter);
		m_grid.setOnItemClickListener(m_adapter);

		m_flow.setVisibility(View.GONE);
		m_grid.setVisibility(View.VISIBLE);
	}

	public void execute() {
		load(true);
	}

	public void touch() {
		m_adapter.notifyDataSetChanged();
	}

	public void refresh(boolean force) {
		if (force || m_loader == null && System.currentTimeMillis() - m_time > REFRESH_DELAY)
			load(false);
	}

	/**
	 * On stop: the tiles let go of their images; touch() brings them back.
	 */
	public void recycle() {
		HomeTask.recycle(m_grid);
	}

	public void destroy() {
		m_destroyed = true;
		m_loader = null;
	}

	/**
	 * Leaves the tab: the flow view is shown again in place of the tiles.
	 */
	public void reset() {
		destroy();

		m_grid.setAdapter(null);
		m_grid.setOnItemClickListener(null);
		m_grid.setVisibility(View.GONE);
		m_flow.setVisibility(View.VISIBLE);
	}

	private void load(final boolean cached) {
		if (m_destroyed)
			return;

		m_loader = new BaseTask<ArrayList<Tag>>(m_activity) {
			@Override
			protected void doInBackground() throws Exception {
				int size = m_activity.getResources().getInteger(R.integer.flow_size);

				// Each tag once, in the order of the news.
				ArrayList<Tag> tags = new ArrayList<Tag>();
				for (News news : API.getFlow(m_activity, m_tag, 1, 0, size, cached))
					for (Tag tag : news.tags)
						if (!tags.contains(tag))
							tags.add(tag);

				publishProgress(tags);
			}

			@Override
			protected void onProgressUpdate(ArrayList<Tag> tags) {
				if (m_loader != this || m_activity.isDestroyed())
					return;

				m_items.clear();
				m_items.addAll(tags);
				m_adapter.notifyDataSetChanged();
				m_time = cached ? 0 : System.currentTimeMillis();
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();

				if (m_loader == this) {
					m_loader = null;
					// The cached topics are followed by the server's.
					if (cached)
						refresh(false);
				}
			}
		};
		m_loader.execute();
	}
}
