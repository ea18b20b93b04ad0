package com.solvarex.appygeek.adapters;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;

import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.cms.Tag;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A grid of tags to pick favorites from: a click adds or removes the tag, the check shows it.
 */
public class TagsCatalogAdapter extends TagsAdapter
{
	public TagsCatalogAdapter(BaseActivity activity, ArrayList<Tag> tags, Comparator<Tag> comparator)
	{
		super(activity, tags, comparator);
	}

	@Override
	protected void populateView(int type, View view, Tag tag)
	{
		super.populateView(type, view, tag);
		setChecked(view, tag);
	}

	private void setChecked(View view, Tag tag)
	{
		CheckedTextView check = (CheckedTextView) findViewById(view, R.id.check);
		check.setVisibility(View.VISIBLE);
		check.setChecked(getActivity().isFavorite(tag));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
	{
		final Tag tag = getItem(position);
		if (tag == null) return;

		getActivity().toggleFavorite(tag, new Runnable()
		{
			@Override
			public void run()
			{
				// The view is updated at once: it may sit outside an AdapterView (cards).
				setChecked(view, tag);
				notifyDataSetChanged();
			}
		}, false);
	}

	public int getSpacing()
	{
		return dip(8);
	}

	/**
	 * As many columns of at least 100dp as the window width holds, and 2 at least.
	 */
	public int getNumColumns()
	{
		return Math.max(2, (getActivity().getWindowWidth() - getSpacing()) / (dip(100) + getSpacing()));
	}

	public int getColumnWidth()
	{
		int columns = getNumColumns();
		return (getActivity().getWindowWidth() - getSpacing() * (columns + 1)) / columns;
	}

	@Override
	protected int getImageSize()
	{
		return getColumnWidth();
	}
}
