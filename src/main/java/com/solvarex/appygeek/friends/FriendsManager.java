/*
 * Offers a single friends provider, the mail one identified "MR", and handles sending friends and
 * e-mail invites for it. sendFriends reports success at once when the account is connected, or
 * signs in through ConnectionManager first. "Sending" here only records a stat and calls
 * onSuccess. The invite methods accept only "MR" and build a share or mailto intent with a
 * localized subject and a text holding a download link that carries the account id as referrer.
 * They then report to the optional listener whether an activity could be started.
 */
package com.solvarex.appygeek.friends;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.ext.util.Log;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.accounts.Account;
import com.solvarex.appygeek.accounts.AccountManager;
import com.solvarex.appygeek.accounts.ConnectionManager;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.stats.Stats;

import java.util.ArrayList;

/**
 * Friends of the providers ConnectionManager offers, that is the app's own account ("MR"): it
 * has no friend list to send, and invites people by e-mail.
 */
public class FriendsManager
{
	public interface SendFriendsListener
	{
		void onSuccess();

		void onFailure(Throwable e);

		void onCancel();
	}

	private static final String MR = "MR";

	private final BaseActivity m_activity;
	/**
	 * Holds only the MailProvider added in the constructor; lookups by identifier search this
	 * list.
	 */
	private final ArrayList<FriendsProvider> m_providers = new ArrayList<FriendsProvider>();

	public FriendsManager(BaseActivity activity)
	{
		m_activity = activity;
		m_providers.add(new MailProvider());
	}

	public Iterable<FriendsProvider> getFriendsProviders()
	{
		return m_providers;
	}

	/**
	 * Signs in to provider first when needed, then sends its friends to the server.
	 */
	public void sendFriends(final FriendsProvider provider, final SendFriendsListener listener)
	{
		// Already signed in, so no connection flow is needed.
		if (provider.isConnected())
		{
			sent(provider, listener);
			return;
		}

		// onConnect reports success, onError and onCancel are passed on to the listener, and
		// onUpdate and onDisconnect are ignored.
		new ConnectionManager(m_activity, new ConnectionManager.Listener()
		{
			public void onConnect(Account account, boolean created)
			{
				sent(provider, listener);
			}

			public void onUpdate(boolean changed)
			{}

			public void onDisconnect()
			{}

			public void onError(Throwable error)
			{
				listener.onFailure(error);
			}

			public void onCancel()
			{
				listener.onCancel();
			}
		}).connect(provider.getIdentifier(), true);
	}

	public void sendFriends(String provider, SendFriendsListener listener)
	{
		// An unknown identifier is reported through listener.onFailure and never thrown.
		FriendsProvider friendsProvider = getFriendsProvider(provider);
		if (friendsProvider != null)
		{
			sendFriends(friendsProvider, listener);
		}
		else
		{
			listener.onFailure(new IllegalArgumentException("Unknown friends provider " + provider));
		}
	}

	/**
	 * Invites anyone the user picks to the app, with a link naming the inviting account.
	 */
	public void sendAppInvite(String provider, String accountId, FriendsProvider.InviteListener listener)
	{
		// Any other provider fails through the listener, or is logged when the listener is null.
		if (!MR.equals(provider))
		{
			failure(listener, new IllegalArgumentException("No app invites for " + provider));
			return;
		}

		String subject = getSubject();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, getText(accountId));
		// The chooser lets the user pick any app that can share text, with the subject as its
		// title.
		start(Intent.createChooser(intent, subject), listener);
	}

	/**
	 * Invites someone who is not a member: for "MR", uid is an e-mail address.
	 */
	public void sendInvite(String provider, String accountId, String uid, FriendsProvider.InviteListener listener)
	{
		if (!MR.equals(provider))
		{
			failure(listener, new IllegalArgumentException("No invites for " + provider));
			return;
		}

		// With ACTION_SENDTO and a mailto URI, only mail apps match, and uid becomes the
		// recipient.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", uid, null));
		intent.putExtra(Intent.EXTRA_SUBJECT, getSubject());
		intent.putExtra(Intent.EXTRA_TEXT, getText(accountId));
		start(intent, listener);
	}

	private FriendsProvider getFriendsProvider(String identifier)
	{
		for (FriendsProvider provider : m_providers)
		{
			// equals is called on the stored identifier, so a null argument returns null instead
			// of throwing.
			if (provider.getIdentifier().equals(identifier))
			{
				return provider;
			}
		}
		return null;
	}

	private void sent(FriendsProvider provider, SendFriendsListener listener)
	{
		// The stat is recorded before onSuccess is called.
		Stats.onSendFriends(provider.getIdentifier());
		listener.onSuccess();
	}

	private String getSubject()
	{
		return m_activity.getString(R.string.account_invite_title, m_activity.getAppName());
	}

	private String getText(String accountId)
	{
		// Uri.Builder appends the account id, encoded, as a referrer query parameter to the
		// download URL.
		String link = Uri.parse(API.getUrl("download")).buildUpon().appendQueryParameter("referrer", accountId).build().toString();
		return m_activity.getString(R.string.account_invite_text, m_activity.getAppName(), link);
	}

	private void start(Intent intent, FriendsProvider.InviteListener listener)
	{
		try
		{
			// Success means only that an app opened, not that the invite went out; onCancel is
			// never called from here.
			m_activity.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			failure(listener, e);
			return;
		}
		// The listener is optional, and a null one skips the success report.
		if (listener != null)
		{
			listener.onSuccess();
		}
	}

	private static void failure(FriendsProvider.InviteListener listener, Throwable error)
	{
		if (listener != null)
		{
			listener.onFailure(error);
		}
		else
		{
			Log.e(error);
		}
	}

	private class MailProvider extends FriendsProvider
	{
		@Override
		public String getIdentifier()
		{
			return MR;
		}

		@Override
		public String getLocalizedName()
		{
			return m_activity.getString(R.string.account_provider_mr);
		}

		@Override
		public Drawable getIcon()
		{
			return m_activity.getResources().getDrawable(R.drawable.ic_btn_email_invite);
		}

		@Override
		public boolean isAvailable()
		{
			return true;
		}

		@Override
		public boolean isConnected()
		{
			// The connected state is that of the app's own account.
			return AccountManager.isConnected(m_activity);
		}

		@Override
		public boolean isAppInviteSupported()
		{
			return true;
		}

		@Override
		public void disconnect()
		{
			// Nothing of its own to drop: signing out of the account is ConnectionManager's.
		}
	}
}
