/*
 * Test affiliation block that shows the shared test rectangle at full width and 200 dp high, and
 * reports success as soon as it is asked to load.
 */
package com.solvarex.appygeek.advert;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

public class TestAffiliationView extends AffiliationView
{
	private View m_adview;

	public TestAffiliationView(Context context)
	{
		super(context, 99, "Test");

		DisplayMetrics m = context.getResources().getDisplayMetrics();

		int width = ViewGroup.LayoutParams.MATCH_PARENT;
		int height = (int)(200 * m.density);

		m_adview = TestAdvertView.createView(context, width, height); 
	}

	public static void getDefaultParams(String[] params, int full)
	{
	}

	@Override
	protected View getView()
	{
		return m_adview;
	}

	@Override
	protected void load(String appid, String id)
	{
		notifySuccess();
	}
}
