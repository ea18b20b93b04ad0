/*
 * Card that invites the user to link one friends provider, or to follow people once that provider
 * is connected. populateView fills the title, a provider-specific overlay and an action label
 * chosen by isConnected, and routes the delete and action buttons to onClick. Tapping the card or
 * the action opens the follow screen, or first sends the friend list and then opens it. Dismissing
 * the card stores a per-provider flag in the "account" preferences, which isAllowed reads back.
 */
package com.solvarex.appygeek.adapters.cards;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.ext.util.Log;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeek.AccountActivity;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.friends.FriendsManager;
import com.solvarex.appygeek.friends.FriendsProvider;

public class CardConnect extends Card
{
	private FriendsProvider m_provider;

	public CardConnect(FriendsProvider provider)
	{
		super(1);
		
		m_provider = provider;
	}

	@Override
	public int getViewTypeResource()
	{
		return R.layout.flow_list_card_connect;
	}
	
	@Override
	public void populateView(View view)
	{
        TextView title = (TextView) findViewById(view, R.id.title);
        title.setText(getContext().getString(R.string.card_connect_title));

        FrameLayout overlay = (FrameLayout) findViewById(view, R.id.overlay);
        overlay.setForeground(getForegroundDrawable(m_provider.getIdentifier()));

        // When the card is stretched to fill its height, the image is stretched with it.
        if (view.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT)
        {
	        ImageView img = (ImageView) findViewById(view, R.id.img);
	        img.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        View delete = findViewById(view, R.id.delete);
        setOnClickListener(delete);
        
        TextView action = (TextView) findViewById(view, R.id.action);
        action.setText(getContext().getString(m_provider.isConnected() ? R.string.account_follow_people : R.string.account_connect_with, m_provider.getLocalizedName()));
        setOnClickListener(action);
	}
	
    private Drawable getForegroundDrawable(String providerIdentifier)
    {
        int resourceId;
        switch (providerIdentifier)
        {
        case "Facebook":
            resourceId = R.drawable.facebook_overlay;
            break;
        case "Twitter":
            resourceId = R.drawable.twitter_overlay;
            break;
        case "Google":
            resourceId = R.drawable.google_overlay;
            break;
        case "Weibo":
            resourceId = R.drawable.weibo_overlay;
            break;
        case "QQ":
            resourceId = R.drawable.qq_overlay;
            break;
        default:
            // Only these five identifiers have an overlay, and any other one makes populateView
            // throw.
            throw new IllegalArgumentException("Unknown friends provider " + providerIdentifier);    
        }
        
        return getContext().getResources().getDrawable(resourceId);
    }
	
	@Override
	public void onItemClick(View view)
	{
		// Connected providers go straight to the follow screen, while others must send their
		// friends first.
		if (m_provider.isConnected()) showFollowPeople();
		else sendFriends();
	}
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.delete:
			getActivity().showConfirmationMessage(getContext().getString(R.string.ask_remove_card), new Runnable()
			{
				@Override
				public void run()
				{
					// Storing false keeps isAllowed false for this provider from now on.
					setAllowed(getContext(), m_provider.getIdentifier(), false);
					getAdapter().remove(CardConnect.this);
				}
			});
			break;
		case R.id.action:
			onItemClick(view);
			break;
		}
	}
	
	private void sendFriends()
	{
		final ProgressDialog progress = getActivity().makeProgress(getContext().getString(R.string.loading));
		// The dialog stays up until one of the three callbacks dismisses it.
		progress.show();
		new FriendsManager(getActivity()).sendFriends(m_provider, new FriendsManager.SendFriendsListener()
		{
			@Override
			public void onSuccess()
			{
				showFollowPeople();
				// Once the friends are sent, the follow screen opens and the card drops out of the
				// adapter.
				getAdapter().remove(CardConnect.this);
				progress.dismiss();
			}
			
			@Override
			public void onFailure(Throwable e)
			{
				Log.e(e);
				getActivity().makeToast(getContext().getString(R.string.account_invite_error));
				progress.dismiss();			
			}

			@Override
			public void onCancel()
			{
				// Cancel only closes the dialog and leaves the card in place.
				progress.dismiss();			
			}
		});
	}
	
	private void showFollowPeople()
	{
        getActivity().startActivity(AccountActivity.class, 3, 2);
	}

	public static void setAllowed(Context context, String providerIdentifier, boolean allowed)
	{
		SharedPreferences.Editor editor = Preferences.getSharedPreferences(context, "account").edit();
		// The key is "connect." plus the identifier, for example "connect.Twitter".
		editor.putBoolean("connect." + providerIdentifier, allowed);
		editor.apply();
	}
	
	public static boolean isAllowed(Context context, String providerIdentifier)
	{
	    // The "MR" provider never gets this card, whatever is stored.
	    if (providerIdentifier.equals("MR"))
	    {
	        return false;
	    }
	    
		SharedPreferences prefs = Preferences.getSharedPreferences(context, "account");
		// A provider with no stored flag is allowed.
		boolean allowed = prefs.getBoolean("connect." + providerIdentifier, true);
		return allowed;
	}
}
