package com.solvarex.appygeek.adapters;

import android.ext.widget.ImageViewUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.FlowActivity;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Tags as tiles with their picture and name; a click opens the flow of the tag.
 */
public class TagsAdapter extends BaseAdapter<Tag> implements AdapterView.OnItemClickListener
{
	/**
	 * The tags are sorted by comparator, if any.
	 */
	public TagsAdapter(BaseActivity activity, ArrayList<Tag> tags, Comparator<Tag> comparator)
	{
		super(activity, R.layout.tags_item, tags);

		setComparator(comparator);
		sort();
	}

	@Override
	protected void populateView(int type, View view, Tag tag)
	{
		TextView name = (TextView) findViewById(view, R.id.name);
		name.setText(tag.name);

		ImageView img = (ImageView) findViewById(view, R.id.img);
		String url = getImageUrl(tag);
		if (url == null || !getActivity().shouldLoadImages())
			ImageViewUtils.setImageResource(img, R.drawable.default_image_big);
		else
			ImageViewUtils.setImageBitmap(img, API.getImageUrl(getContext(), url, getImageSize(), getImageSize(), 34));

		findViewById(view, R.id.check).setVisibility(View.GONE);
	}

	/**
	 * The picture of the tag, else that of the first news of its flow with one.
	 */
	private static String getImageUrl(Tag tag)
	{
		if (tag.getMediaUrl() != null) return tag.getMediaUrl();

		for (News news : tag.flow)
			if (news != null && news.medias.size() > 0) return news.medias.get(0).url;
		return null;
	}

	protected int getImageSize()
	{
		return dip(120);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Tag tag = getItem(position);
		if (tag != null) getActivity().startActivity(FlowActivity.class, tag);
	}
}
