/*
 * Drives sign-in, account creation, settings edits and sign-out through AccountManager and the
 * API, and reports each outcome to one Listener. connect shows a form dialog and sets
 * m_connecting. On OK it builds an Account and hands it to signIn, which runs API.syncAccount in
 * an AsyncTask and passes back either the account or the caught exception through publishProgress.
 * setup fills a settings view from the stored account. update reads the same view back into a
 * clone of that account and calls AccountManager.update only when the clone differs.
 */
package com.solvarex.appygeek.accounts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.ext.os.AsyncTask;
import android.ext.os.OnResultListener;
import android.ext.os.ParcelableUtils;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.R;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.stats.Stats;

import java.util.Collections;

/**
 * Signs in, creates, edits and signs out the user's account. Only the app's own account ("MR",
 * an e-mail and a password) is offered: social sign-in is not part of this build.
 */
public class ConnectionManager
{
	/**
	 * Each flow ends in one callback: onConnect after a sign-in, onUpdate after update,
	 * onDisconnect after disconnect or when update finds no stored account, and onError or
	 * onCancel from connect, update or signIn.
	 */
	public interface Listener
	{
		void onConnect(Account account, boolean created);

		void onUpdate(boolean changed);

		void onDisconnect();

		void onError(Throwable error);

		void onCancel();
	}

	/**
	 * The only provider accepted by connect, and the value written to Account.provider on every
	 * sign-in.
	 */
	private static final String MR = "MR";

	private final BaseActivity m_activity;
	private final Listener m_listener;
	/**
	 * Set when the connect dialog is shown and cleared when it is cancelled or when the sign-in
	 * result arrives, so it stays true during the server call.
	 */
	private boolean m_connecting;

	public ConnectionManager(BaseActivity activity, Listener listener)
	{
		m_activity = activity;
		m_listener = listener;
	}

	/**
	 * The list always holds just MR.
	 */
	public Iterable<String> getAvailableProviders()
	{
		return Collections.singletonList(MR);
	}

	/**
	 * The provider argument is ignored and the text always names MR; no click listener is set
	 * here.
	 */
	public View getButton(String provider)
	{
		Button button = new Button(m_activity);
		button.setText(m_activity.getString(R.string.account_connect_with, m_activity.getString(R.string.account_provider_mr)));
		return button;
	}

	public boolean isConnecting()
	{
		return m_connecting;
	}

	/**
	 * Asks the e-mail and password (and the name, to create an account) of provider (null: any,
	 * thus "MR"), then signs in. The server creates the account when the e-mail is new.
	 */
	public void connect(String provider, final boolean create)
	{
		// A null provider is taken as MR; any other name goes to onError before any dialog is
		// shown, and m_connecting is left unchanged.
		if (provider != null && !provider.equals(MR))
		{
			m_listener.onError(new IllegalArgumentException("Unknown provider " + provider));
			return;
		}

		LinearLayout form = new LinearLayout(m_activity);
		form.setOrientation(LinearLayout.VERTICAL);
		int padding = m_activity.dip(20);
		form.setPadding(padding, padding, padding, 0);
		// The name fields exist only when creating an account and are null otherwise, which is why
		// the OK handler reads them only under create.
		final EditText firstName = create ? addField(form, R.string.account_first_name, InputType.TYPE_TEXT_VARIATION_PERSON_NAME) : null;
		final EditText lastName = create ? addField(form, R.string.account_last_name, InputType.TYPE_TEXT_VARIATION_PERSON_NAME) : null;
		final EditText email = addField(form, R.string.account_email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		final EditText password = addField(form, R.string.account_password, InputType.TYPE_TEXT_VARIATION_PASSWORD);

		// Cancelling rather than dismissing makes the cancel listener run, so the Cancel button
		// also clears m_connecting and calls onCancel.
		DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		};

		AlertDialog dialog = new AlertDialog.Builder(m_activity)
			.setTitle(create ? R.string.account_create : R.string.account_login)
			.setView(form)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Account account = new Account();
					account.provider = MR;
					account.regionId = API.getRegionId();
					// The e-mail and names are trimmed, but the password is kept as typed, so its
					// spaces count; nothing is checked here, and empty fields go to the server as
					// they are.
					account.email = email.getText().toString().trim();
					account.password = password.getText().toString();
					if (create)
					{
						account.firstName = firstName.getText().toString().trim();
						account.lastName = lastName.getText().toString().trim();
					}
					signIn(account);
				}
			})
			.setNegativeButton(android.R.string.cancel, cancel)
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					m_connecting = false;
					m_listener.onCancel();
				}
			})
			.create();

		// Set before the dialog shows, so isConnecting is already true while the form is open.
		m_connecting = true;
		m_activity.showDialog(dialog);
	}

	/**
	 * Fills the settings form (account_settings) from the signed-in account.
	 */
	public void setup(View root)
	{
		// With no stored account the views keep whatever they held; the public_profile box is the
		// negation of isPrivate.
		Account me = AccountManager.getAccount(m_activity);
		if (me != null)
		{
			((TextView) root.findViewById(R.id.first_name)).setText(show(me.firstName));
			((TextView) root.findViewById(R.id.last_name)).setText(show(me.lastName));
			((TextView) root.findViewById(R.id.description)).setText(show(me.description));
			((CompoundButton) root.findViewById(R.id.newsletter)).setChecked(me.newsletter);
			((CompoundButton) root.findViewById(R.id.digest)).setChecked(me.digest);
			((CompoundButton) root.findViewById(R.id.public_profile)).setChecked(!me.isPrivate());
		}
	}

	/**
	 * Sends the settings form when it differs from the signed-in account, then calls onUpdate
	 * (with whether anything was sent) or onError.
	 */
	public void update(View root)
	{
		Account me = AccountManager.getAccount(m_activity);
		if (me == null)
		{
			// With no stored account the user is treated as signed out, and nothing is sent.
			m_listener.onDisconnect();
			return;
		}

		// The clone takes the edits so that the stored account stays untouched and can serve as
		// the reference for equals below.
		Account account = (Account) ParcelableUtils.clone(me);
		// read returns the stored value when the field shows what show() made of it; for example,
		// a null firstName is shown as "" and read back as null, so an untouched form stays equal
		// to me.
		account.firstName = read(root, R.id.first_name, me.firstName);
		account.lastName = read(root, R.id.last_name, me.lastName);
		account.description = read(root, R.id.description, me.description);
		account.newsletter = ((CompoundButton) root.findViewById(R.id.newsletter)).isChecked();
		account.digest = ((CompoundButton) root.findViewById(R.id.digest)).isChecked();
		boolean isPublic = ((CompoundButton) root.findViewById(R.id.public_profile)).isChecked();
		// privacy is rewritten only when the box disagrees with the stored state: 1 when switching
		// to public, 0 when switching to private; otherwise the stored value is kept.
		if (isPublic == me.isPrivate())
		{
			account.privacy = isPublic ? 1 : 0;
		}

		// Nothing differs, so no request is made and onUpdate gets false.
		if (account.equals(me))
		{
			m_listener.onUpdate(false);
			return;
		}

		// The progress dialog is dismissed in each of the three callbacks before the listener is
		// told.
		final ProgressDialog progress = m_activity.makeProgress(m_activity.getString(R.string.loading));
		progress.show();
		AccountManager.update(m_activity, account, new OnResultListener<Account>()
		{
			@Override
			public void onSuccess(Account result)
			{
				progress.dismiss();
				m_listener.onUpdate(true);
			}

			@Override
			public void onFailure(Throwable e)
			{
				progress.dismiss();
				m_listener.onError(e);
			}

			@Override
			public void onCancel()
			{
				progress.dismiss();
				m_listener.onCancel();
			}
		});
	}

	public void disconnect()
	{
		// Only the local account is cleared; no server call is made here.
		AccountManager.setAccount(m_activity, null);
		m_listener.onDisconnect();
	}

	private void signIn(final Account account)
	{
		// Shown before the task starts and dismissed in onProgressUpdate whatever the result.
		final ProgressDialog progress = m_activity.makeProgress(m_activity.getString(R.string.loading));
		progress.show();
		new AsyncTask<Object>(m_activity)
		{
			@Override
			protected void doInBackground() throws Exception
			{
				try
				{
					// The result or the exception goes through publishProgress rather than being
					// thrown, so onProgressUpdate handles both through one path.
					publishProgress(API.syncAccount(getContext(), account));
				}
				catch (Exception e)
				{
					publishProgress(e);
				}
			}

			@Override
			protected void onProgressUpdate(Object result)
			{
				progress.dismiss();
				m_connecting = false;
				// Any result that is not an Account is the exception caught above, hence the cast
				// to Throwable.
				if (result instanceof Account)
				{
					Account me = (Account) result;
					// Status 3 is CREATION_OK; otherwise an existing account signed in.
					boolean created = me.status == 3;
					// Stored before the Stats calls and the listener run, so they all see the new
					// account through AccountManager.
					AccountManager.setAccount(m_activity, me);
					if (created)
					{
						Stats.onCreateAccount(me);
					}
					else
					{
						Stats.onConnectAccount(me);
					}
					// Reported for both new and existing accounts.
					Stats.onSyncAccount(me, false);
					m_listener.onConnect(me, created);
				}
				else
				{
					m_listener.onError((Throwable) result);
				}
			}
		}.execute();
	}

	/**
	 * The variation is combined with TYPE_CLASS_TEXT because a variation alone carries no input
	 * class; each field is single-line and full-width.
	 */
	private EditText addField(LinearLayout form, int hint, int variation)
	{
		EditText field = new EditText(m_activity);
		field.setHint(hint);
		field.setSingleLine();
		field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
		form.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return field;
	}

	/**
	 * The field's text, or value itself when the text is what show(value) put there.
	 */
	private static String read(View root, int id, String value)
	{
		String text = ((TextView) root.findViewById(id)).getText().toString().trim();
		return text.equals(show(value)) ? value : text;
	}

	/**
	 * Values that Account.isEmpty accepts are shown as an empty field; read relies on this to
	 * restore them unchanged.
	 */
	private static String show(String value)
	{
		return Account.isEmpty(value) ? "" : value;
	}
}
