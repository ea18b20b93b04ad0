package com.solvarex.appygeek.adapters;

import android.ext.text.format.DateUtils;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.TextViewUtils;
import android.ext.widget.Workspace;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.FlowActivity;
import com.solvarex.appygeek.GalleryActivity;
import com.solvarex.appygeek.NewsActivity;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.adapters.cards.Card;
import com.solvarex.appygeek.adapters.cards.Cards;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Item;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.stats.Stats;
import com.solvarex.appygeek.tasks.FlowTask;

import java.util.ArrayList;

/**
 * The list of a flow: news rows (the first one as a header with a big preview on phones),
 * cards, and a trailing null item that asks the activity's FlowTask for more. A click opens the
 * news, or shows it in the pager of a tablet FlowActivity, whose positions match this list.
 */
public class FlowAdapter extends BaseAdapter<Item>
{
	private static final int TYPE_NEWS = 0;
	private static final int TYPE_MORE = 1;
	private static final int TYPE_HEADER = 2;
	// Card view types are 7 + the card type (Card.getViewType), so 13 at most.
	private static final int TYPE_COUNT = 14;

	private final Tag m_tag;
	private final int m_filter;
	private final ArrayList<Card> m_cards;
	private final ArrayList<Item> m_viewed = new ArrayList<Item>();
	private int m_selection = -1;

	private final View.OnClickListener CLICK = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			Item item = (Item) view.getTag();
			if (item == null) return;

			Stats.onClickItem(item, m_tag);
			if (item instanceof Card) ((Card) item).onItemClick(view);
			else if (item instanceof News) openNews((News) item);
		}
	};

	private final View.OnLongClickListener LONG_CLICK = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View view)
		{
			if (!(view.getTag() instanceof Card)) return false;
			((Card) view.getTag()).onItemLongClick(view);
			return true;
		}
	};

	public FlowAdapter(BaseActivity activity, Tag tag, int filter, ArrayList<Item> items)
	{
		super(activity, new int[] { R.layout.flow_list_item, R.layout.flow_list_more, R.layout.flow_list_header }, items);

		m_tag = tag;
		m_filter = filter;
		// No cards beside a news pager, whose indexes must match the positions here.
		m_cards = !isPager() ? Cards.getCards(activity, tag) : new ArrayList<Card>();
		placeCards();
	}

	private boolean isPager()
	{
		return !(getActivity() instanceof FlowActivity) || ((FlowActivity) getActivity()).isNews();
	}

	@Override
	public int getViewTypeCount()
	{
		return TYPE_COUNT;
	}

	@Override
	public int getViewTypeResource(int type)
	{
		if (type < 7) return super.getViewTypeResource(type);

		for (Item item : getItems())
			if (item instanceof Card && ((Card) item).getViewType() == type) return ((Card) item).getViewTypeResource();
		return super.getViewTypeResource(TYPE_NEWS);
	}

	@Override
	public int getItemViewType(int position)
	{
		Item item = getItem(position);
		if (item == null) return TYPE_MORE;
		if (item instanceof Card) return ((Card) item).getViewType();
		return (item instanceof News && isHeader(position, (News) item)) ? TYPE_HEADER : TYPE_NEWS;
	}

	protected boolean isHeader(int position, News news)
	{
		return position == 0 && news.medias.size() > 0 && !isTablet();
	}

	@Override
	protected void populateView(int type, View view, int position, Item item)
	{
		populateItem(view, item);
		view.setActivated(position == m_selection);
		setItemViewed(item);
	}

	@Override
	protected void recycleView(int type, View view, int position, Item item)
	{
		if (item instanceof Card) ((Card) item).recycleView(view);
	}

	/**
	 * Fills the view of one item and makes it clickable. Also used for the cells of a page.
	 */
	protected void populateItem(View view, Item item)
	{
		view.setTag(item);
		if (item == null)
		{
			requestMore();
			return;
		}

		if (item instanceof Card)
		{
			Card card = (Card) item;
			card.setAdapter(this);
			card.populateView(view);
		}
		else if (item instanceof News)
		{
			populateNews(view, (News) item);
		}

		view.setOnClickListener(CLICK);
		view.setOnLongClickListener(LONG_CLICK);
	}

	private void populateNews(View view, News news)
	{
		ImageView img = (ImageView) findViewById(view, R.id.img);
		if (img != null) setImage(img, findViewById(view, R.id.img_progress), news);

		View play = findViewById(view, R.id.play);
		if (play != null) play.setVisibility(news.isVideo() ? View.VISIBLE : View.GONE);

		TextView title = (TextView) findViewById(view, R.id.title);
		if (title != null)
		{
			title.setText(news.title);
			TextViewUtils.setTextLocale(title, news.locale);
			// Read news are dimmed.
			title.setAlpha(getActivity().isReadNews(news) ? 0.6f : 1f);
		}

		TextView provider = (TextView) findViewById(view, R.id.provider);
		if (provider != null) provider.setText(news.provName);

		TextView date = (TextView) findViewById(view, R.id.date);
		if (date != null) date.setText(DateUtils.getRelativeTimeSpanString(getContext(), news.pubDate, API.currentTimeMillis()));
	}

	private void setImage(final ImageView img, final View progress, News news)
	{
		if (news.medias.size() == 0)
		{
			ImageViewUtils.setImageBitmap(img, null);
			img.setVisibility(View.GONE);
			if (progress != null) progress.setVisibility(View.GONE);
			return;
		}

		img.setVisibility(View.VISIBLE);
		if (!getActivity().shouldLoadImages())
		{
			ImageViewUtils.setImageResource(img, R.drawable.default_image_big);
			if (progress != null) progress.setVisibility(View.GONE);
			return;
		}

		if (progress != null) progress.setVisibility(View.VISIBLE);
		int[] size = getImageSize(img);
		ImageViewUtils.setImageBitmap(img, API.getImageUrl(getContext(), news.medias.get(0).url, size[0], size[1], 34), new ImageViewUtils.ImageListener()
		{
			@Override
			public void onLoad(Drawable d)
			{
				if (progress != null) progress.setVisibility(View.GONE);
			}

			@Override
			public void onError(Exception e)
			{
				if (progress != null) progress.setVisibility(View.GONE);
				ImageViewUtils.setImageResource(img, R.drawable.default_image_big);
			}
		});
	}

	/**
	 * The size to ask the image server for: the fixed size of the view, else the window width
	 * at 16:9.
	 */
	protected int[] getImageSize(View img)
	{
		ViewGroup.LayoutParams params = img.getLayoutParams();
		int width = params.width > 0 ? params.width : getActivity().getWindowWidth();
		int height = params.height > 0 ? params.height : width * 9 / 16;
		return new int[] { width, height };
	}

	private void openNews(News news)
	{
		BaseActivity activity = getActivity();

		if (activity instanceof FlowActivity && ((FlowActivity) activity).isNews())
		{
			((FlowActivity) activity).setCurrentIndex(getPosition(news));
			return;
		}

		if (m_tag.isVideos() && news.isVideo())
		{
			activity.playVideo(news, m_tag, m_filter);
			return;
		}

		// The screens keep and change the list they get, so they get a copy holding only the
		// news and the trailing null.
		ArrayList<News> flow = new ArrayList<News>();
		for (Item item : getAllItems())
			if (item == null || item instanceof News) flow.add((News) item);

		if (m_tag.isPhotos())
			activity.startActivity(GalleryActivity.class, new Object[] { m_tag, flow, flow.indexOf(news) });
		else
			activity.startActivity(activity.isTablet() ? FlowActivity.class : NewsActivity.class, new Object[] { m_tag, m_filter, flow, news.id });
	}

	/**
	 * The trailing null item is on screen: the flow loads its next page.
	 */
	private void requestMore()
	{
		final BaseActivity activity = getActivity();
		if (!(activity instanceof FlowActivity)) return;

		// Posted, so the load does not start while the list is laying out.
		activity.post(new Runnable()
		{
			@Override
			public void run()
			{
				FlowTask flow = ((FlowActivity) activity).m_flow;
				if (flow != null) flow.update(true);
			}
		});
	}

	/**
	 * Each item is reported once as displayed, until resetItemsViewed.
	 */
	protected void setItemViewed(Item item)
	{
		if (item != null && !m_viewed.contains(item))
		{
			m_viewed.add(item);
			Stats.onDisplayItem(item, m_tag);
		}
	}

	public void resetItemsViewed()
	{
		m_viewed.clear();
	}

	public void onPageChanged(Workspace workspace, int index)
	{
		setItemViewed(getItem(index));
	}

	public int getSelectedItemPosition()
	{
		return m_selection;
	}

	/**
	 * Marks the row of the news the pager shows (activated state).
	 */
	public void setSelection(int position)
	{
		m_selection = position;
		notifyDataSetChanged();
	}

	@Override
	public boolean remove(Item item)
	{
		// A card removed by the user does not come back at the next change.
		if (item instanceof Card) m_cards.remove(item);
		return super.remove(item);
	}

	@Override
	public void notifyDataSetChanged()
	{
		placeCards();
		super.notifyDataSetChanged();
	}

	/**
	 * Puts the cards back at their positions in the items, those the items reach.
	 */
	private void placeCards()
	{
		if (m_cards.size() == 0) return;

		ArrayList<Item> items = getAllItems();
		items.removeAll(m_cards);
		for (Card card : m_cards)
			if (card.position < items.size()) items.add(card.position, card);
	}
}
