/*
 * Card listing suggested experts (type 2) or suggested friends (type 3), with a follow or invite
 * button on each row. Both candidate lists live in static caches shared by every instance.
 * initPeople fetches them through API, fetches again when the region or the signed-in account
 * changes, strips accounts already followed and the user's own account, and shuffles them. The
 * constructor takes a list from getSuggestedExperts or getSuggestedFriends, and populateView shows
 * as many rows as fit the card height. Invitations are remembered only per instance.
 */
package com.solvarex.appygeek.adapters.cards;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.ext.content.res.ResourcesUtils;
import android.ext.preference.Preferences;
import android.ext.support.TintManager;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.ext.widget.ImageView_;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvarex.appygeek.AccountActivity;
import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.accounts.Account;
import com.solvarex.appygeek.accounts.AccountManager;
import com.solvarex.appygeek.adapters.FlowGroupAdapter;
import com.solvarex.appygeek.adapters.FlowMagAdapter;
import com.solvarex.appygeek.adapters.Utils;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.friends.FriendsManager;
import com.solvarex.appygeek.friends.FriendsProvider;

import java.util.ArrayList;
import java.util.Collections;

public class CardSuggestedPeople extends Card
{
	/**
	 * One shared empty list is returned whenever a cache is not loaded.
	 */
	private static final ArrayList<Account> NONE = new ArrayList();
	private static ArrayList<Account> m_experts = null;
	private static ArrayList<Account> m_friends = null;
	/**
	 * These record the region and account the caches were fetched for; a change in either drops
	 * the matching cache.
	 */
	private static int m_regionId = -1;
	private static Account m_account = null;
	
	private ArrayList<Account> m_accounts = null;
	/**
	 * Accounts invited from this card instance, kept so their buttons stay unchecked.
	 */
	private ArrayList<Account> m_invites = new ArrayList();
	
	public CardSuggestedPeople(boolean experts, ArrayList<Account> accounts)
	{
		super(experts ? 2 : 3);
		
		m_accounts = accounts;
	}

	/**
	 * Calls are serialized on the class, so only one caller at a time rebuilds the caches.
	 */
	public static synchronized void initPeople(Context context)
	{
		try
		{
			Account me = AccountManager.getAccount(context);
			if (m_regionId != API.getRegionId()) m_experts = null;
			// The account is compared by reference, so a different Account object counts as a new
			// user.
			if (m_account != me) m_friends = null;
			
			if (m_experts == null)
			{
				m_experts = API.getAccounts(context, 4, null, -1, 200);
				m_regionId = API.getRegionId();
			}

			if (m_friends == null)
			{
				// With nobody signed in there are no friend suggestions, and the cache stays null.
				m_friends = (me != null) ? API.getAccounts(context, 2, me, -1, 200) : null;
				m_account = me;
			}
			
			if (m_experts != null)
			{
				// Filtering and shuffling run on every call, even on a cached list, so accounts
				// followed since the fetch drop out and the order changes each time.
				if (me != null) removeFollowings(m_experts, me);
				Collections.shuffle(m_experts);
			}
			
			if (m_friends != null)
			{
				if (me != null) removeFollowings(m_friends, me);
				Collections.shuffle(m_friends);
			}
		}
		catch (Exception ex)
		{
			Log.e(ex);
		}
	}
	
	private static void removeFollowings(ArrayList<Account> accounts, Account me)
	{
		// Walks backwards so that removing index i never shifts an entry still to be checked.
		for (int i = accounts.size() - 1; i >= 0; i--)
		{
			Account account = accounts.get(i);
			if (me.follow(account) || me.id.equals(account.id)) accounts.remove(i);
		}
	}
	
	public static ArrayList<Account> getSuggestedExperts(Context context, Tag tag)
	{
		// Experts are filtered into a new list for the tag, while friends are returned as the
		// cached list itself, so later initPeople calls reorder the list under any card that holds
		// it.
		return (m_experts != null) ? filter(context, m_experts, tag) : NONE;
	}

	public static ArrayList<Account> getSuggestedFriends()
	{
		return (m_friends != null) ? m_friends : NONE;
	}

	private static ArrayList<Account> filter(Context context, ArrayList<Account> accounts, Tag tag)
	{
		ArrayList<Account> results = new ArrayList();
		
		// An aggregate tag matches accounts that are experts in any favourite tag, a fake tag
		// keeps all accounts, and any other tag needs its own id in the account's expertise. The
		// favourites come from casting the context to BaseActivity.
		if (tag.isAggregate())
		{
			ArrayList<Tag> tags = ((BaseActivity) context).getFavorites();
	        for (Account account : accounts)
	        {
	        	if (match(account, tags)) results.add(account);
	        }
		}
		else if (tag.isFake())
		{
			results.addAll(accounts);
		}
		else
		{
			for (Account account : accounts)
			{
				if (match(account, tag)) results.add(account);
			}
		}

		return results;
	}
	
	private static boolean match(Account account, ArrayList<Tag> tags)
	{
		for (Tag tag : tags)
		{
			if (match(account, tag)) return true;
		}
		
		return false;
	}

	private static boolean match(Account account, Tag tag)
	{
		return IntArray.indexOf(account.expertise, tag.id) != -1;
	}

	@Override
	public int getViewTypeResource()
	{
		return R.layout.flow_list_card_suggested_people;
	}

	private int getCardHeight(View view)
	{
		// The height is only known for these two adapters, and 0 makes populateView fall back to
		// three rows.
		if (getAdapter() instanceof FlowMagAdapter) return ((FlowMagAdapter) getAdapter()).getItemHeight(view);
		else if (getAdapter() instanceof FlowGroupAdapter) return ((FlowGroupAdapter) getAdapter()).getItemHeight(view);
		else return 0;
	}
	
	public static int getInviteIconResourceId(Account account)
	{
		// Accounts without an id can only be invited: "MR" gets the email icon, "Twitter" the
		// Twitter icon, and everything else the follow icon.
		if (account.id == null)
		{
			switch (account.provider)
			{
			case "MR":
				return R.drawable.ic_btn_email_invite;
			case "Twitter":
				return R.drawable.ic_btn_twitter_invite;
			}
		}
		
		return R.drawable.ic_btn_add_follow;
	}
	
	@Override
	public void populateView(View view)
	{
		boolean experts = (type == 2);
		
        TextView title = (TextView) findViewById(view, R.id.title);
        title.setText(getContext().getString(experts ? R.string.card_suggested_experts_title : R.string.card_suggested_friends_title));
        
        LinearLayout layout = (LinearLayout) findViewById(view, R.id.people);
        // Rows are rebuilt from scratch because the view may be reused.
        layout.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(getContext());
        getAdapter().isTablet();
        getAdapter().isLandscape();
		int height = getCardHeight(view);
		// 116dp is reserved and each row takes 72dp, so at density 1 a 400px card gives (400 -
		// 116) / 72 = 3 rows after integer division.
		int max = (height > 0) ? ((height - dip(116)) / dip(72)) : 3;

		int i = 0;
		for (Account account : m_accounts)
        {
        	// Stops once max rows have been added, so a max of 0 adds none.
        	if (i++ == max) break;
        	
        	ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.account_list_item, layout, false);
        	View child = parent.getChildAt(0);
        	// The row is detached from its inflated wrapper so it can be added to the list, since
        	// a view may have only one parent.
        	parent.removeView(child);
        	// The shared id lets onClick tell row taps apart from follow button taps.
        	child.setId(R.id.account);
        	child.setBackgroundDrawable(ResourcesUtils.getDrawable(getContext(), android.R.attr.listSelector));
        	populateView(child, account);
        	setOnClickListener(child);
        	child.setTag(account);
        	layout.addView(child);
        }

        View delete = findViewById(view, R.id.delete);
        setOnClickListener(delete);

		TextView action = (TextView) findViewById(view, R.id.action);
		setOnClickListener(action);
	}
	
	private void populateView(View view, Account account)
	{
        ImageView_ icon = (ImageView_) findViewById(view, R.id.icon);
        Utils.setImageBitmap(icon, account);
        
    	TextView name = (TextView) findViewById(view, R.id.name);
        name.setText(account.name());
        name.setTextColor(ResourcesUtils.getColorStateList(getContext(), (account.id != null) ? android.R.attr.textColorPrimary : android.R.attr.textColorSecondary));

    	TextView info1 = (TextView) findViewById(view, R.id.info1);
    	info1.setText(account.description);
        info1.setVisibility((info1.getText().length() > 0) ? View.VISIBLE : View.GONE);
	
    	TextView info2 = (TextView) findViewById(view, R.id.info2);
    	info2.setText(account.info());
        info2.setVisibility((info2.getText().length() > 0) ? View.VISIBLE : View.GONE);
	
		CheckedTextView follow = (CheckedTextView) findViewById(view, R.id.follow);
		follow.setCheckMarkDrawable(TintManager.getDrawable(getContext(), getInviteIconResourceId(account), R.attr.controlColor));
	    // Checked means the action is still open: the account is not yet followed and has not been
	    // invited from this card.
	    follow.setChecked(!getActivity().isFollowing(account) && !isInvited(account));
		setOnClickListener(follow);
	    follow.setTag(account);
	}
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.account:
        	final Account account = (Account) view.getTag();
        	// Only accounts with an id have a profile to open.
        	if (account.id != null) getActivity().startActivity(AccountActivity.class, account);
        	break;
		case R.id.follow:
			final Account _account = (Account) view.getTag();
			// Known accounts toggle following and accounts without an id get an invite; either
			// callback refreshes the check mark.
			if (_account.id != null) getActivity().toggleFollowing(_account, new Runnable()
			{
				@Override
				public void run()
				{
					CheckedTextView follow = (CheckedTextView) view;
					follow.setChecked(!getActivity().isFollowing(_account));
				}
			});
			else sendInvite(_account, new Runnable()
			{
				@Override
				public void run()
				{
					CheckedTextView follow = (CheckedTextView) view;
					follow.setChecked(!isInvited(_account));
				}
			});
			break;
		case R.id.delete:
			getActivity().showConfirmationMessage(getContext().getString(R.string.ask_remove_card), new Runnable()
			{
				@Override
				public void run()
				{
					// Stored as "suggested.<type>", for example "suggested.2" for the experts
					// card.
					setAllowed(getContext(), type, false);
					getAdapter().remove(CardSuggestedPeople.this);
				}
			});
			break;
		case R.id.action:
			// Experts pass 0 to AccountActivity and friends pass 2.
			int tab = (CardSuggestedPeople.this.type == 2) ? 0 : 2;
	        getActivity().startActivity(AccountActivity.class, 3, tab);
			break;
		}
	}

	private void sendInvite(final Account account, final Runnable listener)
	{
		final ProgressDialog progress = getActivity().makeProgress(getContext().getString(R.string.loading));
		progress.show();
		
		// The invite carries the user's own account id plus the target's provider and uid.
		String accountId = AccountManager.getAccountId(getContext());
		new FriendsManager(getActivity()).sendInvite(account.provider, accountId, account.uid, new FriendsProvider.InviteListener()
		{
			@Override
			public void onSuccess()
			{
				// Recorded before the listener runs, so isInvited already sees it when the check
				// mark is refreshed.
				m_invites.add(account);
				listener.run();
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
				progress.dismiss();			
			}
		});
	}
	
	private boolean isInvited(Account account)
	{
		return m_invites.contains(account);
	}

	public static void setAllowed(Context context, int type, boolean allowed)
	{
		SharedPreferences.Editor editor = Preferences.getSharedPreferences(context, "account").edit();
		editor.putBoolean("suggested." + type, allowed);
		editor.apply();
	}
	
	public static boolean isAllowed(Context context, int type)
	{
		SharedPreferences prefs = Preferences.getSharedPreferences(context, "account");
		// A type with no stored flag is allowed.
		boolean allowed = prefs.getBoolean("suggested." + type, true);
		return allowed;
	}
}
