package com.solvarex.appygeek.tasks;

import android.ext.os.AsyncTask;
import android.ext.util.Log;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.SwipeRefreshLayout;
import android.ext.widget.Workspace;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.GridView;
import android.widget.ImageView;

import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.HomeActivity;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.adapters.TagsAdapter;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Tag;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The home grid of the favorite tags, each tile with the latest news of its tag: a GridView
 * (R.id.grid_) on phones, pages of tiles in a Workspace (R.id.workspace_) on tablets. It follows
 * the favorites as a TagsObserver.
 */
public class HomeTask implements BaseActivity.TagsObserver {

	/**
	 * Flows older than this are loaded again by refresh(false).
	 */
	private static final long REFRESH_DELAY = 15 * 60 * 1000L;

	private final HomeActivity m_activity;
	private final ArrayList<Tag> m_items;
	private final TagsAdapter m_adapter;
	private final PagesAdapter m_pages;
	private final ViewGroup m_view;

	private Loader m_loader;
	private long m_time;
	private boolean m_destroyed;

	/**
	 * mosaic is 0 for the phone grid, 1 for the tablet pages. Retained items are shown as they
	 * are, on page currentPage.
	 */
	public HomeTask(HomeActivity activity, int mosaic, ArrayList<Tag> items, int currentPage) {
		m_activity = activity;
		m_items = items != null ? items : new ArrayList<Tag>();

		// Items and tiles are kept in favorite order, so no comparator.
		m_adapter = new TagsAdapter(activity, m_items, null);
		m_pages = new PagesAdapter();

		GridView grid = (GridView)activity.findViewById(R.id.grid_);
		Workspace workspace = (Workspace)activity.findViewById(R.id.workspace_);

		grid.setVisibility(mosaic == 0 ? View.VISIBLE : View.GONE);
		workspace.setVisibility(mosaic == 1 ? View.VISIBLE : View.GONE);

		if (mosaic == 0) {
			grid.setAdapter(m_adapter);
			grid.setOnItemClickListener(m_adapter);
			m_view = grid;
		}
		else {
			workspace.setCurrentPage(currentPage);
			workspace.setAdapter(m_pages);
			m_view = workspace;
		}

		if (items != null)
			m_time = System.currentTimeMillis();

		SwipeRefreshLayout refresh = activity.getRefreshLayout();
		if (refresh != null)
			refresh.setOnRefreshListener(new OnRefreshListener() {
				@Override
				public void onRefresh() {
					// The layout is shared with the child tabs; only the home tab refreshes.
					if (m_activity.getCurrentItem() == 0)
						refresh(true);
					else
						m_activity.getRefreshLayout().setRefreshing(false);
				}
			});
	}

	/**
	 * First load: the tiles of the favorites come in, then the news of their tags.
	 */
	public void execute() {
		setItems();

		m_view.setLayoutAnimation(new LayoutAnimationController(AnimationUtils.loadAnimation(m_activity, android.R.anim.fade_in)));
		m_view.scheduleLayoutAnimation();

		refresh(false);
	}

	/**
	 * The favorites were reset (positions, sizes): the tiles are built again.
	 */
	public void reset() {
		setItems();
	}

	public void touch() {
		notifyDataSetChanged();
	}

	/**
	 * Loads the news of the tags: of every tag when all is set or the last load is old, else only
	 * of the tags that have none yet.
	 */
	public void refresh(boolean all) {
		// A running load is only replaced by a load of every tag.
		if (m_destroyed || m_loader != null && !all)
			return;

		boolean stale = System.currentTimeMillis() - m_time > REFRESH_DELAY;

		ArrayList<Tag> tags = new ArrayList<Tag>();
		for (Tag tag : m_items)
			// The saved news are local and the aggregate tags are made from the others.
			if (tag.id != -1002 && !tag.isAggregate() && (all || stale || tag.flow.isEmpty()))
				tags.add(tag);

		if (all || stale)
			m_time = System.currentTimeMillis();

		if (tags.size() > 0) {
			m_loader = new Loader(tags, !(all || stale));
			m_loader.execute();
		}
		else if (m_activity.getRefreshLayout() != null)
			m_activity.getRefreshLayout().setRefreshing(false);
	}

	/**
	 * On stop: the tiles let their images go; touch() brings them back.
	 */
	public void recycle() {
		recycle(m_view);
	}

	public void destroy() {
		m_destroyed = true;
		m_loader = null;
	}

	public boolean isAnimating() {
		LayoutAnimationController animation = m_view.getLayoutAnimation();
		return animation != null && !animation.isDone();
	}

	public int getCount() {
		return m_items.size();
	}

	public ArrayList<Tag> getItems() {
		return m_items;
	}

	@Override
	public void onTagAdded(Tag tag) {
		if (!m_items.contains(tag)) {
			m_items.add(tag);
			sort();
		}
		notifyDataSetChanged();
	}

	@Override
	public void onTagUpdated(Tag tag) {
		int i = m_items.indexOf(tag);
		if (i != -1) {
			m_items.set(i, tag);
			sort();
			notifyDataSetChanged();
		}
	}

	@Override
	public void onTagRemoved(Tag tag) {
		if (m_items.remove(tag))
			notifyDataSetChanged();
	}

	@Override
	public void onTagsReset() {
		// HomeActivity calls reset(), later when the home is stopped.
	}

	private void setItems() {
		m_items.clear();
		m_items.addAll(m_activity.getFavorites(true));

		Tag saved = m_activity.getFakeFavorite(-1002);
		if (m_activity.isFakeFavorite(saved))
			m_items.add(saved);

		sort();
		notifyDataSetChanged();
	}

	private void sort() {
		Collections.sort(m_items, new Tag.ORDER_BY_POSITION(m_activity));
	}

	private void notifyDataSetChanged() {
		m_adapter.notifyDataSetChanged();
		m_pages.notifyDataSetChanged();
	}

	/**
	 * Lets go of the images of the tiles under view.
	 */
	static void recycle(View view) {
		if (view instanceof ImageView && view.getId() == R.id.img)
			ImageViewUtils.setImageBitmap((ImageView)view, null);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				recycle(((ViewGroup)view).getChildAt(i));
	}

	/**
	 * Loads the first page of each tag, one tag after the other. Each tag that comes back updates
	 * its favorite, which reaches the observers (this task and the home screen).
	 */
	private class Loader extends AsyncTask<Tag> {

		private final ArrayList<Tag> m_tags;
		private final boolean m_cached;

		Loader(ArrayList<Tag> tags, boolean cached) {
			super(m_activity);
			m_tags = tags;
			m_cached = cached;
		}

		@Override
		protected void doInBackground() throws Exception {
			// The page size of the flows, so that the cached first page suits FlowTask too.
			int size = m_activity.getResources().getInteger(R.integer.flow_size);

			for (Tag tag : m_tags) {
				if (m_loader != this)
					return;
				try {
					// The server's count goes to the copy, not to the tag on screen.
					Tag fresh = Tag.makeTag(tag.id, tag.name, tag.regionId, tag.getMediaUrl());
					fresh.count = tag.count;
					// A tag added by its id alone (the featured one) gets its name here.
					if (fresh.name.length() == 0)
						API.getTagNames(m_activity, new ArrayList<Tag>(Collections.singletonList(fresh)));
					fresh.flow = Tag.getFlow(API.getFlow(m_activity, fresh, 1, 0, size, m_cached), 3);
					publishProgress(fresh);
				}
				catch (Exception e) {
					Log.e(e);
				}
			}
		}

		@Override
		protected void onProgressUpdate(Tag fresh) {
			if (m_loader != this || m_activity.isDestroyed())
				return;

			int i = m_items.indexOf(fresh);
			if (i != -1) {
				Tag tag = m_items.get(i);
				if (tag.name.length() == 0)
					tag.name = fresh.name;
				tag.flow = fresh.flow;
				tag.count = fresh.count;
				m_activity.updateFavorite(tag);
			}
		}

		@Override
		protected void onPostExecute() {
			if (m_loader == this) {
				m_loader = null;
				if (m_activity.getRefreshLayout() != null)
					m_activity.getRefreshLayout().setRefreshing(false);
			}
		}
	}

	/**
	 * The pages of the tablet home: each page a grid of tiles.
	 */
	private class PagesAdapter extends android.widget.BaseAdapter {

		private int getColumns() {
			return m_activity.isLandscape() ? 4 : 3;
		}

		private int getPageSize() {
			return getColumns() * (m_activity.isLandscape() ? 2 : 3);
		}

		@Override
		public int getCount() {
			return (m_items.size() + getPageSize() - 1) / getPageSize();
		}

		@Override
		public Object getItem(int page) {
			return m_items.get(page * getPageSize());
		}

		@Override
		public long getItemId(int page) {
			return page;
		}

		@Override
		public View getView(int page, View convertView, ViewGroup parent) {
			GridView grid = convertView != null ? (GridView)convertView : new GridView(m_activity);
			grid.setNumColumns(getColumns());

			int start = page * getPageSize();
			TagsAdapter adapter = new TagsAdapter(m_activity, new ArrayList<Tag>(m_items.subList(start, Math.min(start + getPageSize(), m_items.size()))), null);
			grid.setAdapter(adapter);
			grid.setOnItemClickListener(adapter);
			return grid;
		}
	}
}
