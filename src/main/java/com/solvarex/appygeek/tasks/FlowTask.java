package com.solvarex.appygeek.tasks;

import android.ext.widget.ListView;
import android.ext.widget.SwipeRefreshLayout;
import android.ext.widget.ViewSlider;
import android.ext.widget.Workspace;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.FlowActivity;
import com.solvarex.appygeek.NewsActivity;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.adapters.FlowAdapter;
import com.solvarex.appygeek.adapters.FlowGroupAdapter;
import com.solvarex.appygeek.adapters.FlowMagAdapter;
import com.solvarex.appygeek.adapters.NewsAdapter;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Item;
import com.solvarex.appygeek.cms.Items;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;

import java.util.ArrayList;

/**
 * Loads the flow of a tag page by page into the adapter of the flow view (list, grid or
 * magazine workspace) and into the article pager, whose pages follow the same items. A trailing
 * null item means that more can be loaded.
 */
public class FlowTask {

	/**
	 * The first page is loaded again by refresh(false) once it is older than this.
	 */
	private static final long REFRESH_DELAY = 10 * 60 * 1000L;

	private static final int FIRST = 0, NEXT = 1, MERGE = 2;

	private final BaseActivity m_activity;
	private final int m_type;
	private final NewsAdapter m_news;
	private final ArrayList<Item> m_items;
	private final int m_size;

	private Tag m_tag;
	private int m_filter;
	private FlowAdapter m_adapter;
	private int m_currentId;
	private boolean m_load = true;

	private Loader m_loader;
	private long m_time;
	private boolean m_destroyed;

	/**
	 * type: 0 list, 1 grid (phone gallery), 2 grid (tablet gallery), 3 magazine. news is the
	 * adapter of the article pager, if any. items, when given, are shown at once with the news
	 * currentId current in the pager.
	 */
	public FlowTask(FlowActivity activity, Tag tag, int filter, int type, NewsAdapter news, ArrayList<Item> items, int currentId) {
		this((BaseActivity)activity, tag, filter, type, news, items, currentId);
	}

	public FlowTask(NewsActivity activity, Tag tag, int filter, NewsAdapter news, ArrayList<Item> items, int currentId) {
		this((BaseActivity)activity, tag, filter, -1, news, items, currentId);
	}

	private FlowTask(BaseActivity activity, Tag tag, int filter, int type, NewsAdapter news, ArrayList<Item> items, int currentId) {
		m_activity = activity;
		m_tag = tag;
		m_filter = filter;
		m_type = type;
		m_news = news;
		m_items = items != null ? items : new ArrayList<Item>();
		m_currentId = currentId;
		m_size = activity.getResources().getInteger(R.integer.flow_size);

		// Without a flow view (NewsActivity) there is only the pager.
		if (type != -1) {
			setupAdapter();

			SwipeRefreshLayout refresh = activity.getRefreshLayout();
			if (refresh != null && !activity.isChild())
				refresh.setOnRefreshListener(new OnRefreshListener() {
					@Override
					public void onRefresh() {
						refresh(true);
						if (m_loader == null)
							m_activity.getRefreshLayout().setRefreshing(false);
					}
				});
		}

		if (items != null) {
			m_time = System.currentTimeMillis();
			notifyChanged();
		}
	}

	/**
	 * First load, from the cache when it has the first page.
	 */
	public void execute() {
		load(FIRST, true);
	}

	/**
	 * With next, loads the page after the last news. Without, brings the news already there up
	 * to date and keeps them as they are (items given at the start).
	 */
	public void update(boolean next) {
		if (next) {
			if (m_items.contains(null))
				load(NEXT, false);
		}
		else
			load(MERGE, false);
	}

	/**
	 * Loads the first page again: always when force is set, else only when it is old and no
	 * other load runs.
	 */
	public void refresh(boolean force) {
		if (force || m_loader == null && System.currentTimeMillis() - m_time > REFRESH_DELAY)
			load(FIRST, false);
	}

	/**
	 * Redraws the items (read and saved states, font size): the pager, and with all the flow
	 * view too.
	 */
	public void touch(boolean all) {
		if (m_adapter != null && (all || m_news == null))
			m_adapter.notifyDataSetChanged();
		if (m_news != null)
			m_news.notifyDataSetChanged();
	}

	/**
	 * On stop: the views of the flow let go of what they hold; touch() binds them again.
	 */
	public void recycle() {
		if (m_type == -1)
			return;

		ViewGroup view = getView();
		if (view instanceof ListView)
			((ListView)view).recycle();
		else
			for (int i = 0; i < view.getChildCount(); i++)
				if (view.getChildAt(i).getTag(R.id.view_type) != null)
					m_adapter.recycleView(view.getChildAt(i));
	}

	public void destroy() {
		m_destroyed = true;
		m_loader = null;
	}

	public Tag getTag() {
		return m_tag;
	}

	public int getIndex() {
		return m_filter;
	}

	/**
	 * Shows the flow of another tag, or filter. Without load the flow stays empty until the next
	 * setTag with load (another view shows that tag, as trending topics do).
	 */
	public void setTag(Tag tag, int filter, boolean load) {
		m_tag = tag;
		m_filter = filter;
		m_load = load;
		m_loader = null;
		m_time = 0;
		m_items.clear();

		if (m_type != -1)
			setupAdapter();
		notifyChanged();

		if (load)
			execute();
	}

	public FlowAdapter getAdapter() {
		return m_adapter;
	}

	public ArrayList<Item> getItems() {
		return m_items;
	}

	/**
	 * The number of items, the trailing null aside.
	 */
	public int getCount() {
		return m_items.size() - (m_items.contains(null) ? 1 : 0);
	}

	private ViewGroup getView() {
		return (ViewGroup)m_activity.findViewById(m_type == 0 ? R.id.list : m_type == 3 ? R.id.workspace : R.id.grid);
	}

	/**
	 * The adapter of the tag in the view of the type, the other flow views hidden.
	 */
	private void setupAdapter() {
		View list = m_activity.findViewById(R.id.list);
		View grid = m_activity.findViewById(R.id.grid);
		View workspace = m_activity.findViewById(R.id.workspace);

		list.setVisibility(m_type == 0 ? View.VISIBLE : View.GONE);
		if (grid != null)
			grid.setVisibility(m_type == 1 || m_type == 2 ? View.VISIBLE : View.GONE);
		workspace.setVisibility(m_type == 3 ? View.VISIBLE : View.GONE);

		switch (m_type) {
			case 0:
				m_adapter = new FlowAdapter(m_activity, m_tag, m_filter, m_items);
				((ListView)list).setAdapter(m_adapter);
				break;

			case 1:
			case 2:
				m_adapter = new FlowGroupAdapter(m_activity, m_tag, m_filter, m_items);
				((GridView)grid).setNumColumns(m_type == 1 ? 2 : m_activity.isLandscape() ? 4 : 3);
				((GridView)grid).setAdapter(m_adapter);
				break;

			case 3:
				m_adapter = new FlowMagAdapter(m_activity, m_tag, m_filter, m_items);
				((Workspace)workspace).setAdapter(m_adapter);
				break;
		}
	}

	/**
	 * The items changed: the flow view, and the pager, which gets the same items.
	 */
	private void notifyChanged() {
		if (m_adapter != null)
			m_adapter.notifyDataSetChanged();

		if (m_news != null) {
			ArrayList<Item> pages = m_news.getAllItems();
			pages.clear();
			pages.addAll(m_items);
			m_news.notifyDataSetChanged();

			// The news asked for at the start becomes the current page, once it is there.
			if (m_currentId != 0)
				for (News news : Items.filter(m_items))
					if (news.id == m_currentId) {
						((ViewSlider)m_activity.findViewById(R.id.slider)).setCurrentView(m_items.indexOf(news));
						m_currentId = 0;
						break;
					}
		}
	}

	private void load(int mode, boolean cached) {
		// A first page replaces a load that runs; other loads wait for it to end.
		if (m_destroyed || !m_load || m_loader != null && mode != FIRST)
			return;

		// The saved news are on the device, all of them at once.
		if (m_tag.id == -1002) {
			if (mode != NEXT)
				apply(FIRST, new ArrayList<News>(m_activity.getSavedNews()));
			return;
		}

		int startId = 0;
		if (mode == NEXT)
			for (News news : Items.filter(m_items))
				startId = news.id;

		m_loader = new Loader(mode, startId, cached && m_filter == 1);
		m_loader.execute();
	}

	private void apply(int mode, ArrayList<News> flow) {
		switch (mode) {
			case FIRST:
				m_items.clear();
				m_items.addAll(flow);
				if (flow.size() >= m_size && m_tag.id != -1002)
					m_items.add(null);
				if (m_tag.id == -1002)
					m_tag.count = flow.size();
				break;

			case NEXT:
				m_items.remove(null);
				for (News news : flow)
					if (!m_items.contains(news))
						m_items.add(news);
				if (flow.size() >= m_size)
					m_items.add(null);
				break;

			case MERGE:
				for (News news : Items.filter(m_items)) {
					int i = flow.indexOf(news);
					if (i != -1)
						News.updateNews(news, flow.get(i));
				}
				break;
		}

		// Native ads take their positions among the news of a new page; none beside a pager.
		if (mode != MERGE && m_news == null && m_tag.isAdvertisable())
			m_activity.setupNativeAds(m_items, API.getAdverts(m_activity, "NativeAd"));

		notifyChanged();
	}

	private class Loader extends BaseTask<ArrayList<News>> {

		private final int m_mode;
		private final int m_startId;
		private final boolean m_cached;
		private final Tag m_tag0 = m_tag;
		private final int m_filter0 = m_filter;

		Loader(int mode, int startId, boolean cached) {
			super(m_activity);
			m_mode = mode;
			m_startId = startId;
			m_cached = cached;
		}

		@Override
		protected void onPreExecute() {
			// The progress view only stands for an empty flow; more news load under the
			// trailing item.
			if (m_items.isEmpty())
				super.onPreExecute();
		}

		@Override
		protected void doInBackground() throws Exception {
			publishProgress(API.getFlow(m_activity, m_tag0, m_filter0, m_startId, m_size, m_cached));
		}

		@Override
		protected void onProgressUpdate(ArrayList<News> flow) {
			if (m_loader != this || m_activity.isDestroyed())
				return;

			apply(m_mode, flow);

			if (m_mode == FIRST) {
				// A page from the cache may be old, so the next refresh(false) asks the server.
				m_time = m_cached ? 0 : System.currentTimeMillis();
			}
		}

		@Override
		protected void onPostExecute() {
			super.onPostExecute();

			if (m_loader == this) {
				m_loader = null;

				SwipeRefreshLayout refresh = m_activity.getRefreshLayout();
				if (refresh != null && !m_activity.isChild())
					refresh.setRefreshing(false);

				// The cached first page is followed by the server's.
				if (m_mode == FIRST && m_cached)
					refresh(false);
			}
		}
	}
}
