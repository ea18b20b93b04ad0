/*
 * Card offering a row of popular tags the user has not made favourites. initProviders loads the
 * top tags into a static cache keyed by region, and on each call removes favourites and shuffles
 * the list. Each card captures the cache list when it is constructed and binds it through a
 * TagsCatalogAdapter, reusing the row's existing child views.
 */
package com.solvarex.appygeek.adapters.cards;

import android.content.Context;
import android.ext.util.Log;
import android.ext.view.ViewUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.adapters.TagsAdapter;
import com.solvarex.appygeek.adapters.TagsCatalogAdapter;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Tag;

import java.util.ArrayList;
import java.util.Collections;

public class CardSuggestedProviders extends Card
{
	private static final ArrayList<Tag> NONE = new ArrayList();
	private static ArrayList<Tag> m_cache = null;
	private static int m_regionId = -1;
	
	private ArrayList<Tag> m_providers;

	public static synchronized void initProviders(Context context)
	{
		try
		{
			if (m_regionId != API.getRegionId()) m_cache = null;
			if (m_cache == null)
			{
				m_cache = API.getTopTags(context, 10);
				m_regionId = API.getRegionId();
			}

			if (m_cache != null)
			{
				// The cast needs a BaseActivity context, and favourites are pruned on every call,
				// whether the list is cached or not.
				removeFavorites((BaseActivity) context, m_cache);
	            Collections.shuffle(m_cache);
			}
		}
		catch (Exception ex)
		{
			Log.e(ex);
		}
	}
	
	private static void removeFavorites(BaseActivity activity, ArrayList<Tag> tags)
	{
		for (int i = tags.size() - 1; i >= 0; i--)
		{
			Tag tag = tags.get(i);
			if (activity.isFavorite(tag)) tags.remove(i);
		}
	}
	
	protected CardSuggestedProviders()
	{
		super(0);
		// Holds the cache object itself, or the shared empty list if initProviders has not filled
		// it.
		m_providers = m_cache != null ? m_cache : NONE;
	}

	@Override
	public int getViewTypeResource()
	{
		return R.layout.flow_list_card_suggested_providers;
	}

	private void setAdapter(LinearLayout layout, final TagsAdapter adapter)
	{
		final View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Tag tag = (Tag) view.getTag();
				// Forwards the tap to the adapter as an item click with no parent list.
				adapter.onItemClick(null, view, adapter.getPosition(tag), adapter.getItemId(tag));
			}
		};
        
        for (int i = 0; i < adapter.getCount(); i++)
        {
        	// The child already at index i is handed back for reuse, and only newly made views are
        	// added.
        	View view = adapter.getView(i, layout.getChildAt(i), layout);
        	if (view.getParent() == null) layout.addView(view);
        	ViewUtils.setMargins(view, 0, 0, layout.getPaddingLeft(), 0);
        	view.setOnClickListener(listener);
        }
        
        while (layout.getChildCount() > adapter.getCount()) layout.removeViewAt(layout.getChildCount() - 1);
	}
	
	@Override
	public void populateView(View view)
	{
        LinearLayout layout = (LinearLayout) findViewById(view, R.id.providers);
        setAdapter(layout, new TagsCatalogAdapter(getActivity(), m_providers, null));
	}
}
