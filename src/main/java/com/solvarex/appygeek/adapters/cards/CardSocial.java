/*
 * Card with a fixed layout and nothing to fill in; tapping it opens AccountActivity with argument
 * 3.
 */
package com.solvarex.appygeek.adapters.cards;

import android.view.View;

import com.solvarex.appygeek.AccountActivity;
import com.solvarex.appygeek.R;

public class CardSocial extends Card
{
	public CardSocial()
	{
		super(6);
	}

	@Override
	public int getViewTypeResource()
	{
		return R.layout.flow_list_card_social;
	}
	
	@Override
	public void populateView(View view)
	{
	}
	
	@Override
	public void onItemClick(View view)
	{
		getActivity().startActivity(AccountActivity.class, 3);
	}
}
