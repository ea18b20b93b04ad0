/*
 * Binds the article pager. View type 0 inflates news_item for a News and type 1 the progress
 * layout for the null item. populateView fills a page from the news, the activity's font size and
 * the tag's rating and comment rules, and routes the clicks of CLICKABLE_IDS to the activity.
 * Comment loads go through the activity with NOTIFY as their callback, and notifyDataSetChanged
 * also refreshes the slider. The slider's visibility callbacks report each item to Stats once.
 */
package com.solvarex.appygeek.adapters;

import android.ext.content.res.ResourcesUtils;
import android.ext.text.Html;
import android.ext.text.format.DateUtils;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.TextViewUtils;
import android.ext.widget.ViewSlider;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Item;
import com.solvarex.appygeek.cms.Items;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.stats.Stats;

import java.util.ArrayList;

/**
 * The pages of the article pager (R.id.slider): one news per page, and a loading page for the
 * trailing null item, on which the activity asks its FlowTask for more. The clickable parts of
 * a page go to the activity's onClick.
 */
public class NewsAdapter extends BaseAdapter<Item> implements ViewSlider.OnVisibilityChangeListener
{
	/**
	 * Each id must exist in news_item, since the found views are used without a null check.
	 */
	private static final int[] CLICKABLE_IDS = { R.id.image, R.id.provider, R.id.filter, R.id.more, R.id.rate, R.id.comment, R.id.reply };

	private final Tag m_tag;
	/**
	 * The items already reported to Stats; duplicates are found with Item.equals through a linear
	 * search.
	 */
	private final ArrayList<Item> m_viewed = new ArrayList<Item>();

	/**
	 * One shared callback handed to the activity, so the pages are rebound once comments arrive.
	 */
	private final Runnable NOTIFY = new Runnable()
	{
		@Override
		public void run()
		{
			notifyDataSetChanged();
		}
	};

	public NewsAdapter(BaseActivity activity, Tag tag, int filter, ArrayList<Item> items)
	{
		// The layouts are listed in view-type order: 0 for news_item and 1 for progress.
		super(activity, new int[] { R.layout.news_item, R.layout.progress }, items);

		m_tag = tag;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Only the null item gets the progress layout.
		return getItem(position) != null ? 0 : 1;
	}

	@Override
	protected void populateView(int type, View view, int position, Item item)
	{
		// The null loading page needs no binding; any non-News item keeps its inflated layout as
		// it is.
		if (item instanceof News) populateNews(view, (News) item);
	}

	private void populateNews(View view, News news)
	{
		BaseActivity activity = getActivity();

		// A page shown again for another news starts at its top.
		if (!news.equals(view.getTag())) view.scrollTo(0, 0);

		for (int id : CLICKABLE_IDS)
			findViewById(view, id).setOnClickListener(activity);

		// setImage reads medias.get(0), so it runs only when there is at least one media.
		boolean media = news.medias.size() > 0;
		findViewById(view, R.id.image).setVisibility(media ? View.VISIBLE : View.GONE);
		if (media) setImage((ImageView) findViewById(view, R.id.img), findViewById(view, R.id.img_progress), news);
		findViewById(view, R.id.play).setVisibility(news.isVideo() ? View.VISIBLE : View.GONE);

		int size = activity.getFontSize();

		TextView title = (TextView) findViewById(view, R.id.title);
		title.setText(news.title);
		// The title is four thirds of the body size, with integer division; for example, size 16
		// gives 64 / 3 = 21 sp.
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, size * 4 / 3);
		TextViewUtils.setTextLocale(title, news.locale);

		TextView provider = (TextView) findViewById(view, R.id.provider);
		// The provider prefix appears only when provName is set, for example "Name - 2 hours ago";
		// otherwise only the date is shown.
		provider.setText((news.provName != null ? news.provName + " - " : "") + DateUtils.getRelativeTimeSpanString(getContext(), news.pubDate, API.currentTimeMillis()));

		TextView text = (TextView) findViewById(view, R.id.text);
		// A null description is rendered as empty HTML.
		text.setText(Html.fromHtml(news.desc != null ? news.desc : "", null, null));
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		TextViewUtils.setTextLocale(text, news.locale);

		findViewById(view, R.id.more).setVisibility(!TextUtils.isEmpty(news.link) ? View.VISIBLE : View.GONE);

		TextView rate = (TextView) findViewById(view, R.id.rate);
		// Surveys count answers and other news count rates, both from nbRates.
		rate.setText(ResourcesUtils.getQuantityString(getContext(), news.isSurvey() ? R.plurals.answers : R.plurals.rates, news.nbRates));
		rate.setVisibility(news.isRateable(m_tag) ? View.VISIBLE : View.GONE);

		// Comments need both the tag's rule and the activity's consent; the count is clamped so
		// that a negative nbComments shows as zero.
		boolean commentable = news.isCommentable(m_tag) && activity.canComment(news);

		TextView comment = (TextView) findViewById(view, R.id.comment);
		comment.setText(ResourcesUtils.getQuantityString(getContext(), R.plurals.comments, Math.max(0, news.nbComments)));
		comment.setVisibility(commentable ? View.VISIBLE : View.GONE);
		findViewById(view, R.id.reply).setVisibility(commentable ? View.VISIBLE : View.GONE);

		TextView comments = (TextView) findViewById(view, R.id.comments);
		boolean hasComments = commentable && news.comments != null && news.comments.size() > 0;
		// The comments are joined with a blank line between them, and the view is cleared when
		// there are none.
		comments.setText(hasComments ? TextUtils.join("\n\n", news.comments) : null);
		comments.setVisibility(hasComments ? View.VISIBLE : View.GONE);

		// The activity fills the slot of the current page; another news' advert is hidden.
		View affiliation = findViewById(view, R.id.affiliation);
		if (!news.equals(affiliation.getTag())) affiliation.setVisibility(View.GONE);
	}

	private void setImage(final ImageView img, final View progress, News news)
	{
		// When the activity declines image loading, a placeholder is shown and no request is made.
		if (!getActivity().shouldLoadImages())
		{
			ImageViewUtils.setImageResource(img, R.drawable.default_image_big);
			progress.setVisibility(View.GONE);
			return;
		}

		ViewGroup.LayoutParams params = img.getLayoutParams();
		// The width is always the window width, whatever the layout says; the height is the fixed
		// layout height or 16:9 of the width, for example 1080 gives 607.
		int width = getActivity().getWindowWidth();
		int height = params.height > 0 ? params.height : width * 9 / 16;

		progress.setVisibility(View.VISIBLE);
		ImageViewUtils.setImageBitmap(img, API.getImageUrl(getContext(), news.medias.get(0).url, width, height, 34), new ImageViewUtils.ImageListener()
		{
			@Override
			public void onLoad(Drawable d)
			{
				progress.setVisibility(View.GONE);
			}

			@Override
			public void onError(Exception e)
			{
				progress.setVisibility(View.GONE);
				ImageViewUtils.setImageResource(img, R.drawable.default_image_big);
			}
		});
	}

	/**
	 * The slider does not watch its adapter, so it is told here.
	 */
	@Override
	public void notifyDataSetChanged()
	{
		// super runs first, so the data is current before the slider redraws.
		super.notifyDataSetChanged();

		View slider = getActivity().findViewById(R.id.slider);
		if (slider instanceof ViewSlider) ((ViewSlider) slider).notifyViewChanged();
	}

	/**
	 * Fetches the comments of the news that have none yet, then shows them.
	 */
	public void updateComments()
	{
		// NOTIFY runs when the activity is done, so the pages rebind with the fetched comments.
		getActivity().updateComments(Items.filter(getItems()), NOTIFY);
	}

	public void showComments(News news)
	{
		// The same refresh follows once the activity has shown this news' comments.
		getActivity().showComments(news, NOTIFY);
	}

	/**
	 * A news counts as displayed once its page comes on screen.
	 */
	@Override
	public void onVisibilityChanged(View view, int index, boolean visible)
	{
		Item item = getItem(index);
		// Hidden pages and the null loading page are not counted.
		if (visible && item != null && !m_viewed.contains(item))
		{
			m_viewed.add(item);
			Stats.onDisplayItem(item, m_tag);
		}
	}
}
