/*
 * Base class for feed cards: each subclass passes its type code to the constructor, names its
 * layout and overrides the empty populate, recycle and click hooks. Context, activity and dip
 * sizes all come through the adapter, so setAdapter must run before any of them.
 */
package com.solvarex.appygeek.adapters.cards;

import android.content.Context;
import android.ext.view.ViewUtils;
import android.view.View;

import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.adapters.BaseAdapter;
import com.solvarex.appygeek.cms.FixedItem;

public abstract class Card extends FixedItem implements View.OnClickListener
{
	public int type;
	private BaseAdapter m_adapter;
	
	public Card(int type)
	{
		this.type = type;
	}
	
	@Override
	public long getId()
	{
		// Type sits above the low eight bits of the position, so type 2 at position 5 gives 512 +
		// 5 = 517.
		return (type << 8) + position;
	}

	@Override
	public int getType()
	{
		return 3;
	}

	public void setAdapter(BaseAdapter adapter)
	{
		m_adapter = adapter;
	}
	
	public BaseAdapter getAdapter()
	{
		return m_adapter;
	}
	
	public abstract int getViewTypeResource();
	
	public Context getContext()
	{
		return m_adapter.getContext();
	}
	
	public BaseActivity getActivity()
	{
		return m_adapter.getActivity();
	}
	
	public View findViewById(View view, int id)
	{
		return ViewUtils.findViewById(view, id);
	}
	
	public void setOnClickListener(View view)
	{
		view.setOnClickListener(this);
		view.setFocusable(false);
	}
	
	public int dip(int size)
	{
		return getAdapter().dip(size);
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof Card) && ((Card) o).getId() == getId();
	}

	public final int getViewType()
	{
		// Card types 0 to 6 map to view types 7 to 13.
		return 7 + type;
	}
	
	public void populateView(View view)
	{
	}
    
    public void recycleView(View view)
    {
    }
    
    public void onItemClick(View view)
    {
    }

    public void onItemLongClick(View view)
	{
	}

	@Override
	public void onClick(View view)
	{
	}
}
