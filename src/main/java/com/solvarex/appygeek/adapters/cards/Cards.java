package com.solvarex.appygeek.adapters.cards;

import android.content.Context;

import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.accounts.Account;
import com.solvarex.appygeek.accounts.AccountManager;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.friends.FriendsManager;
import com.solvarex.appygeek.friends.FriendsProvider;

import java.util.ArrayList;

/**
 * Which cards a flow gets, and where. Suggested people come from caches that initialize fills
 * once per session.
 */
public final class Cards
{
	public static void initialize(final Context context)
	{
		final Context app = context.getApplicationContext();
		// The suggestions are fetched from the server, so off the UI thread.
		new Thread("Cards")
		{
			@Override
			public void run()
			{
				CardSuggestedPeople.initPeople(app);
			}
		}.start();
	}

	/**
	 * The cards of the flow of tag, each with its position in the flow: the digest card first
	 * in the digest, the social card first in the social flow, then suggested experts (5th),
	 * suggested friends (10th) and one connect card per friends provider (from the 15th, every
	 * 5th) in aggregate flows. Gallery flows get none.
	 */
	public static ArrayList<Card> getCards(BaseActivity activity, Tag tag)
	{
		ArrayList<Card> cards = new ArrayList<Card>();
		if (tag.isGallery()) return cards;

		if (tag.id == -1015) add(cards, new CardDigest(AccountManager.isConnected(activity)), 0);
		if (tag.id == -1026) add(cards, new CardSocial(), 0);

		if (CardSuggestedPeople.isAllowed(activity, 2))
		{
			ArrayList<Account> experts = CardSuggestedPeople.getSuggestedExperts(activity, tag);
			if (experts.size() > 0) add(cards, new CardSuggestedPeople(true, experts), 4);
		}

		if (tag.isAggregate())
		{
			// A copy: the cached list is reshuffled by the next initialize.
			ArrayList<Account> friends = new ArrayList<Account>(CardSuggestedPeople.getSuggestedFriends());
			if (friends.size() > 0 && CardSuggestedPeople.isAllowed(activity, 3)) add(cards, new CardSuggestedPeople(false, friends), 9);

			int position = 14;
			for (FriendsProvider provider : new FriendsManager(activity).getFriendsProviders())
			{
				if (provider.isAvailable() && CardConnect.isAllowed(activity, provider.getIdentifier()))
				{
					add(cards, new CardConnect(provider), position);
					position += 5;
				}
			}
		}

		return cards;
	}

	private static void add(ArrayList<Card> cards, Card card, int position)
	{
		card.position = position;
		cards.add(card);
	}
}
