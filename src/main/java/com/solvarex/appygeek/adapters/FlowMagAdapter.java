package com.solvarex.appygeek.adapters;

import android.ext.widget.Workspace;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.adapters.cards.Card;
import com.solvarex.appygeek.cms.Item;
import com.solvarex.appygeek.cms.Tag;

import java.util.ArrayList;

/**
 * A flow as magazine pages for the Workspace: each adapter item is one page, a grid of cells
 * (3 x 2 in portrait, 2 x 3 in landscape) that hold news, cards, or the trailing null item.
 */
public class FlowMagAdapter extends FlowAdapter
{
	public FlowMagAdapter(BaseActivity activity, Tag tag, int filter, ArrayList<Item> items)
	{
		super(activity, tag, filter, items);
	}

	private int getColumns()
	{
		return isLandscape() ? 3 : 2;
	}

	private int getRows()
	{
		return isLandscape() ? 2 : 3;
	}

	private int getPageSize()
	{
		return getColumns() * getRows();
	}

	/**
	 * The number of pages; getItems() holds the items.
	 */
	@Override
	public int getCount()
	{
		return (getItems().size() + getPageSize() - 1) / getPageSize();
	}

	/**
	 * The first item of the page.
	 */
	@Override
	public Item getItem(int page)
	{
		int index = page * getPageSize();
		return (page >= 0 && index < getItems().size()) ? getItems().get(index) : null;
	}

	@Override
	public int getItemViewType(int page)
	{
		return 0;
	}

	@Override
	public int getViewTypeResource(int type)
	{
		return R.layout.flow_mag_page;
	}

	@Override
	protected void populateView(int type, View view, int page, Item item)
	{
		LinearLayout layout = (LinearLayout) view;
		recycleCells(layout);
		layout.removeAllViews();

		LinearLayout row = null;
		int padding = dip(4);
		for (int i = 0; i < getPageSize(); i++)
		{
			if (i % getColumns() == 0)
			{
				row = new LinearLayout(getContext());
				layout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			}

			FrameLayout cell = new FrameLayout(getContext());
			cell.setPadding(padding, padding, padding, padding);
			row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

			int index = page * getPageSize() + i;
			if (index < getItems().size()) populateCell(cell, getItems().get(index));
		}
	}

	private void populateCell(FrameLayout cell, Item item)
	{
		int layout = (item == null) ? R.layout.flow_list_more : (item instanceof Card) ? ((Card) item).getViewTypeResource() : R.layout.flow_mag_item;
		View view = getLayoutInflater().inflate(layout, cell, false);
		// Cards see a MATCH_PARENT height and fill the cell.
		view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		cell.addView(view);
		populateItem(view, item);
	}

	@Override
	protected void recycleView(int type, View view, int position, Item item)
	{
		recycleCells((ViewGroup) view);
	}

	private void recycleCells(ViewGroup page)
	{
		for (int i = 0; i < page.getChildCount(); i++)
		{
			ViewGroup row = (ViewGroup) page.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++)
			{
				ViewGroup cell = (ViewGroup) row.getChildAt(j);
				View view = cell.getChildAt(0);
				if (view != null && view.getTag() instanceof Card) ((Card) view.getTag()).recycleView(view);
			}
		}
	}

	/**
	 * Pages next to the current one are built ahead, so items count as displayed only when
	 * their page is shown.
	 */
	@Override
	public void onPageChanged(Workspace workspace, int page)
	{
		for (int i = page * getPageSize(); i < Math.min((page + 1) * getPageSize(), getItems().size()); i++)
			setItemViewed(getItems().get(i));
	}

	@Override
	protected int[] getImageSize(View img)
	{
		return new int[] { getActivity().getWindowWidth() / getColumns(), getItemHeight(img) };
	}

	/**
	 * The height of a cell: the Workspace height (else the window's) over the rows.
	 */
	public int getItemHeight(View view)
	{
		View workspace = getActivity().findViewById(R.id.workspace);
		int height = (workspace != null && workspace.getHeight() > 0) ? workspace.getHeight() : getActivity().getWindowHeight();
		return height / getRows();
	}
}
