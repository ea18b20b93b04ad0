/*
 * Digest card that sends the user to the account screen: type 4 asks them to connect and type 5
 * asks them to follow, each with its own texts and target.
 */
package com.solvarex.appygeek.adapters.cards;

import android.view.View;
import android.widget.TextView;

import com.solvarex.appygeek.AccountActivity;
import com.solvarex.appygeek.R;

public class CardDigest extends Card
{
	public CardDigest(boolean connected)
	{
		// Connected users get type 5 and others get type 4.
		super(connected ? 5 : 4);
	}
	
	@Override
	public int getViewTypeResource()
	{
		return R.layout.flow_digest_card_connect;
	}
	
	@Override
	public void populateView(View view)
	{
        TextView header = (TextView) findViewById(view, R.id.header);
        setOnClickListener(header);

		TextView action = (TextView) findViewById(view, R.id.action);
        setOnClickListener(action);

		TextView title = (TextView) findViewById(view, R.id.title);
		if (type == 4)
		{
	        title.setText(getContext().getString(R.string.card_digest_connect));
	        action.setText(getContext().getString(R.string.card_connect_action));
		}
		else
		{
	        title.setText(getContext().getString(R.string.card_digest_follow));
	        action.setText(getContext().getString(R.string.card_follow_action));
		}
	}
	
	@Override
	public void onItemClick(View view)
	{
		// Type 4 opens AccountActivity with 0, and type 5 opens it with 3.
		if (type == 4) getActivity().startActivity(AccountActivity.class, 0);
		else getActivity().startActivity(AccountActivity.class, 3);
	}
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.header:
		// The header and action buttons behave like a tap on the whole card.
		case R.id.action:
			onItemClick(view);
			break;
		}
	}
}
