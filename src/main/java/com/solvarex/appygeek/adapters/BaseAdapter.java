package com.solvarex.appygeek.adapters;

import android.ext.view.ViewUtils;
import android.ext.widget.ArrayAdapter;
import android.view.View;

import com.solvarex.appygeek.BaseActivity;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * ArrayAdapter of a BaseActivity, with a stored sort order. The cards of a flow reach their
 * activity through it.
 */
public abstract class BaseAdapter<T> extends ArrayAdapter<T>
{
	private final BaseActivity m_activity;
	private Comparator<T> m_comparator;

	public BaseAdapter(BaseActivity activity, int layout, ArrayList<T> items)
	{
		this(activity, new int[] { layout }, items);
	}

	protected BaseAdapter(BaseActivity activity, int[] layouts, ArrayList<T> items)
	{
		super(activity, layouts, items);

		m_activity = activity;
	}

	public BaseActivity getActivity()
	{
		return m_activity;
	}

	public void setComparator(Comparator<T> comparator)
	{
		m_comparator = comparator;
	}

	/**
	 * Sorts with the comparator given to setComparator; without one the order is kept.
	 */
	public void sort()
	{
		if (m_comparator != null) sort(m_comparator);
	}

	public View findViewById(View view, int id)
	{
		return ViewUtils.findViewById(view, id);
	}

	public int dip(int size)
	{
		return m_activity.dip(size);
	}

	public boolean isTablet()
	{
		return m_activity.isTablet();
	}

	public boolean isLandscape()
	{
		return m_activity.isLandscape();
	}
}
