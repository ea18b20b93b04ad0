package com.solvarex.appygeek.friends;

import android.graphics.drawable.Drawable;

/**
 * A network whose friends can be sent to the server or invited to the app.
 */
public abstract class FriendsProvider
{
	public interface InviteListener
	{
		void onSuccess();

		void onFailure(Throwable e);

		void onCancel();
	}

	/**
	 * The provider's name as the server knows it, e.g. "MR" for the app's own account.
	 */
	public abstract String getIdentifier();

	public abstract String getLocalizedName();

	public abstract Drawable getIcon();

	public abstract boolean isAvailable();

	public abstract boolean isConnected();

	public abstract boolean isAppInviteSupported();

	public abstract void disconnect();
}
