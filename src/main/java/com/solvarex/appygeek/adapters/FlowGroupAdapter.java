package com.solvarex.appygeek.adapters;

import android.view.View;
import android.widget.GridView;

import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.cms.Item;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;

import java.util.ArrayList;

/**
 * A flow as square tiles in the R.id.grid GridView: photos and videos. Cards take one tile.
 */
public class FlowGroupAdapter extends FlowAdapter
{
	public FlowGroupAdapter(BaseActivity activity, Tag tag, int filter, ArrayList<Item> items)
	{
		super(activity, tag, filter, items);
	}

	@Override
	public int getViewTypeResource(int type)
	{
		return type == 0 ? R.layout.flow_grid_item : super.getViewTypeResource(type);
	}

	@Override
	protected boolean isHeader(int position, News news)
	{
		return false;
	}

	@Override
	protected void populateView(int type, View view, int position, Item item)
	{
		view.getLayoutParams().height = getItemHeight(view);
		super.populateView(type, view, position, item);
	}

	@Override
	protected int[] getImageSize(View img)
	{
		int size = getItemHeight(img);
		return new int[] { size, size };
	}

	/**
	 * The height of a tile: the column width of the grid, else half the window width.
	 */
	public int getItemHeight(View view)
	{
		View grid = getActivity().findViewById(R.id.grid);
		int width = (grid instanceof GridView) ? ((GridView) grid).getColumnWidth() : 0;
		return width > 0 ? width : getActivity().getWindowWidth() / 2;
	}
}
