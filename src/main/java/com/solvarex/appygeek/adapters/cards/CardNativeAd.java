/*
 * Card that hosts a NativeAd. populateView empties the container, has the ad build its view inside
 * it and binds it, and recycleView empties the container again so a reused one carries no old ad
 * view.
 */
package com.solvarex.appygeek.adapters.cards;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solvarex.appygeek.R;
import com.solvarex.appygeek.advert.NativeAd;

public class CardNativeAd extends Card
{
	private NativeAd m_ad;

	public CardNativeAd(NativeAd ad)
	{
		super(0);
		
		m_ad = ad;
	}

	@Override
	public int getViewTypeResource()
	{
		return R.layout.flow_list_card_native_ad;
	}
	
	@Override
	public void populateView(View view)
	{
        ViewGroup parent = (ViewGroup) view;
        // Clearing first keeps a single ad view per container when the view is reused.
        parent.removeAllViews();

        View adview = m_ad.createView(parent);
        parent.addView(adview);
        m_ad.bindView(adview);

        if (view.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT)
        {
	        // The image lookup searches the ad view that was just bound.
	        ImageView img = (ImageView) findViewById(view, R.id.img);
	        img.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
	}
    
    @Override
    public void recycleView(View view)
    {
        ViewGroup parent = (ViewGroup) view;
        parent.removeAllViews();
    }

	@Override
	public void onItemClick(View view)
	{
	}

	@Override
	public void onClick(View view)
	{
	}
}
