/*
 * Runs the first-launch wizard in one of two layouts: mode 0 shows a grid of top tags to pick
 * favorites, and any other mode shows a slide show with sign-in buttons. onCreate picks the mode
 * and builds the layout, and clicks and ConnectionManager callbacks lead into finish(boolean).
 * That method records stats, clears the persisted "wizard" pending flag and opens HomeActivity.
 * The favorites that existed before the wizard are held in the static DEFAULTS list while the
 * wizard runs and are put back by finish() if nothing new was chosen.
 */
package com.solvarex.appygeek;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.content.res.ResourcesUtils;
import android.ext.graphics.drawable.CenterDrawable;
import android.ext.preference.Preferences;
import android.ext.util.Log;
import android.ext.view.ViewUtils;
import android.ext.widget.DotsPageIndicator;
import android.ext.widget.ViewSlider;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.solvarex.appygeek.accounts.Account;
import com.solvarex.appygeek.accounts.AccountManager;
import com.solvarex.appygeek.accounts.ConnectionManager;
import com.solvarex.appygeek.adapters.TagsCatalogAdapter;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.friends.FriendsManager;
import com.solvarex.appygeek.stats.Stats;
import com.solvarex.appygeek.tasks.BaseTask;
import com.solvarex.appygeek.test.Test;

import java.util.ArrayList;

public class WizardActivity extends BaseActivity implements ConnectionManager.Listener {

	/**
	 * Holds the favorites taken away when mode 0 starts fresh. It is static so it survives the
	 * activity being recreated, because a recreated activity skips saveFavorites and must not
	 * overwrite the stash with the emptied list.
	 */
	private static final ArrayList<Tag> DEFAULTS = new ArrayList<Tag>();

	private ConnectionManager m_connect;
	private int m_mode;
	private boolean m_returning;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args)
	{
		// The optional first launch argument forces the mode. Any value of -1, including no
		// argument, lets the test type decide.
		m_mode = (args.length > 0) ? (Integer) args[0] : -1;
		if (m_mode == -1)
		{
			// pick the wizard layout from the test type
			int type = Test.getType(this);
			// Type 0 gives mode 1, and every other type gives mode 0.
			switch (type)
			{
				case 0:
					m_mode = 1;
					break;
				case 2:
					m_mode = 0;
					break;
				default:
					m_mode = 0;
					break;
			}
		}
		// This must be created before onCreateB, because updateChooser asks it for providers and
		// buttons.
		m_connect = new ConnectionManager(this, this);

		if (m_mode == 0)
		{
			onCreateA(savedInstanceState);
		}
		else
		{
			onCreateB(savedInstanceState);
		}

		// The flag stays true until finish(boolean) clears it, so onPause can tell an abandoned
		// wizard from a completed one.
		setPending(this, true);
		// The stats treat the open as a return visit when there have been earlier sessions or the
		// activity is being restored from saved state.
		m_returning = getSessionCount() > 1 || savedInstanceState != null;
	}

	private void onCreateA(Bundle savedInstanceState)
	{
		setContentView(R.layout.wizard_a);

		ViewUtils.setPaddingBottom(getContentView(), 0);

		// The activity itself is the click listener, and these ids are handled in onClick(int).
		findViewById(R.id.connect).setOnClickListener(this);
		findViewById(R.id.done).setOnClickListener(this);

		loadResults();

		if (savedInstanceState == null)
		{
			// This runs only on a fresh start: existing favorites move into DEFAULTS and the list
			// empties, so the user picks from scratch.
			saveFavorites();
		}
	}

	private void onCreateB(Bundle savedInstanceState)
	{
		// The theme is set before setContentView so that the inflated views use it.
		setTheme(R.style.Theme_Black_NoActionBar);
		setContentView(R.layout.wizard_b);

		final ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
		slider.setPageIndicator((DotsPageIndicator) findViewById(R.id.dots));
		View content = getContentView();

		// The image is swapped into the centerCrop layer when it can be loaded. Any failure is
		// ignored and the layout's own background stays.
		try
		{
			LayerDrawable background = (LayerDrawable) content.getBackground();
			background.setDrawableByLayerId(R.id.centerCrop, ResourcesUtils.getDrawable(this, "social.jpg"));
		}
		catch (Throwable error)
		{}
		updateBackground(content.getBackground());

		LayerDrawable background = (LayerDrawable) content.getBackground();
		// Layer 0 is the drawable whose center follows the slider.
		final CenterDrawable centerDrawable = (CenterDrawable) background.getDrawable(0);

		slider.setOnScrollChangedListener(new ViewSlider.OnScrollChangedListener() {
			@Override
			public void onScrollChanged(int page, float delta)
			{
				// This maps the scroll position to a 0..1 fraction. For example, with 3 views,
				// page 1 scrolled halfway gives (1 + 0.5) / 2 = 0.75.
				float offset = (page + delta) / (slider.getViewCount() - 1);
				centerDrawable.setCenter(offset, 0);
			}
		});
		slider.notifyViewChanged();

		findViewById(R.id.create).setOnClickListener(this);
		findViewById(R.id.connect).setOnClickListener(this);
		findViewById(R.id.later).setOnClickListener(this);

		updateChooser();
	}

	@Override
	protected void onPause()
	{
		// The close is counted as "Quit" only when no connection is in progress and
		// finish(boolean) has not already cleared the pending flag.
		if (!isConnecting() && isPending(this))
		{
			Stats.onCloseWizard(0, "Quit");
		}
		super.onPause();
	}

	@Override
	protected void onResume(boolean restart)
	{
		super.onResume(restart);

		// Coming back from a provider's connection flow is not counted as a new wizard open.
		if (!isConnecting())
		{
			Stats.onOpenWizard(m_mode, m_returning || restart);

		}
	}

	private void loadResults()
	{
		// The top 7 tags are fetched off the UI thread. Publishing them as progress delivers them
		// to onProgressUpdate.
		new BaseTask<ArrayList<Tag>>(this) {
			@Override
			protected void doInBackground() throws Exception
			{
				ArrayList<Tag> topTags = API.getTopTags(WizardActivity.this, 7);
				publishProgress(topTags);
			}

			@Override
			protected void onProgressUpdate(ArrayList<Tag> topTags)
			{
				// The result may arrive after the activity has been destroyed, and then the grid
				// is not touched.
				if (!WizardActivity.this.isDestroyed())
				{
					setResults(topTags);
				}
			}

		}.execute();
	}

	private void setResults(ArrayList<Tag> data)
	{
		GridView results = (GridView) findViewById(R.id.results);

		// The grid's columns, width and spacing all come from the adapter, which also handles item
		// clicks.
		TagsCatalogAdapter adapter = new TagsCatalogAdapter(this, data, null);
		int spacing = adapter.getSpacing();

		results.setAdapter(adapter);
		results.setNumColumns(adapter.getNumColumns());
		results.setColumnWidth(adapter.getColumnWidth());
		results.setHorizontalSpacing(spacing);
		results.setVerticalSpacing(spacing);
		results.setPadding(spacing, spacing, spacing, spacing);
		results.setOnItemClickListener(adapter);
	}

	private void saveFavorites()
	{
		DEFAULTS.addAll(getFavorites());
		getFavorites().clear();
	}

	private void restoreFavorites()
	{
		getFavorites().addAll(DEFAULTS);
		DEFAULTS.clear();
	}

	private void updateChooser()
	{
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View view)
			{
				// A single listener serves every button, and the provider comes back from the tag
				// set in the loop below.
				String provider = (String) view.getTag();
				m_connect.connect(provider, true);
			}
		};

		ViewGroup chooser = (ViewGroup) findViewById(R.id.chooser);
		for (String provider : m_connect.getAvailableProviders())
		{
			// "MR" gets no button here, because connect uses it directly in mode 1.
			if (!provider.equals("MR"))
			{
				View button = m_connect.getButton(provider);
				button.setOnClickListener(listener);
				button.setTag(provider);
				chooser.addView(button);
			}
		}
	}

	private void connect(boolean newProfile)
	{
		if (m_mode == 0)
		{
			// Mode 0 passes no provider, while mode 1 always uses "MR".
			m_connect.connect(null, newProfile);
		}
		else
		{
			m_connect.connect("MR", newProfile);
		}
	}

	private boolean isConnecting()
	{
		// This returns false before onCreate has created the manager.
		return (m_connect != null) ? m_connect.isConnecting() : false;
	}

	@Override
	public void onConnect(Account account, final boolean newProfile)
	{
		// Friends are sent first. finish is then told it is connected only when an existing
		// profile was used, so a newly created profile finishes as not connected.
		sendFriends(account.provider, new Runnable() {
			@Override
			public void run()
			{
				finish(!newProfile);
			}
		});
	}

	@Override
	public void onUpdate(boolean timeout)
	{}

	@Override
	public void onDisconnect()
	{}

	@Override
	public void onError(Throwable error)
	{
		Log.e(error);
		showErrorMessage(error.getMessage(), false);
	}

	@Override
	public void onCancel()
	{}

	private void sendFriends(String provider, final Runnable next)
	{
		// The "MR" provider skips sending friends and continues at once.
		if (provider.equals("MR"))
		{
			next.run();
		}
		else
		{
			FriendsManager friends = new FriendsManager(this);
			// Success, failure and cancel all continue to next, so the wizard finishes even when
			// sending fails, and a failure is only logged.
			friends.sendFriends(provider, new FriendsManager.SendFriendsListener() {
				@Override
				public void onSuccess()
				{
					next.run();
				}

				@Override
				public void onFailure(Throwable error)
				{
					Log.e(error);
					next.run();
				}

				@Override
				public void onCancel()
				{
					next.run();
				}
			});
		}
	}

	@Override
	protected boolean onClick(int id)
	{
		switch (id)
		{
			case R.id.create:
				connect(true);
				return true;

			case R.id.connect:
				connect(false);
				return true;

			case R.id.done:
				// With favorites chosen this case falls through to later and finishes without a
				// connection. With none, it warns and stays open.
				if (getFavorites().isEmpty())
				{
					makeToast(getString(R.string.wizard_warning));
					return true;
				}
			case R.id.later:
				finish(false);
				return true;

			default:
				return false;
		}
	}

	/**
	 * This stores the pending state under "wizard" in the default preferences. isPending reads it
	 * back and defaults to false.
	 */
	public static void setPending(Context context, boolean pending)
	{
		SharedPreferences.Editor editor = Preferences.getSharedPreferences(context).edit();
		editor.putBoolean("wizard", pending);
		editor.apply();
	}

	public static boolean isPending(Context context)
	{
		return Preferences.getSharedPreferences(context).getBoolean("wizard", false);
	}

	public static void setRequired(Context context, boolean required)
	{
		SharedPreferences.Editor editor = Preferences.getSharedPreferences(context, SplashActivity.class).edit();
		// The time of completion is stored, and 0 marks the wizard as required again.
		editor.putLong("time", !required ? System.currentTimeMillis() : 0);
		editor.apply();
	}

	public static boolean isRequired(Context context)
	{
		// Test type 4 never requires the wizard. Otherwise it is required until setRequired(false)
		// has stored a nonzero time.
		return Test.getType(context) != 4 && Preferences.getSharedPreferences(context, SplashActivity.class).getLong("time", 0) == 0;
	}

	private void finish(boolean connected)
	{
		setPending(this, false);
		// The HomeActivity "catalog" flag is set after mode 0, or after any connected finish.
		if (m_mode == 0 || connected)
		{
			SharedPreferences.Editor editor = Preferences.getSharedPreferences(this, HomeActivity.class).edit();
			editor.putBoolean("catalog", true);
			editor.apply();
		}

		// The number of favorites is reported only for mode 0 without a connection, and is 0 in
		// every other case.
		int count = (m_mode == 0 && !connected) ? getFavorites().size() : 0;
		// Connected gives "Sign In". Otherwise an account that is now connected (for example a
		// newly created profile) gives "Register", and no account gives "Later".
		String event = connected ? "Sign In" : (AccountManager.isConnected(this))
			? "Register"
			: "Later";
		Stats.onCloseWizard(count, event);

		startActivity(HomeActivity.class);
		finish();
	}

	@Override
	public void finish()
	{
		// An empty list in mode A means nothing was chosen, so the stashed favorites come back.
		// Otherwise the new choice replaces them and the stash is dropped.
		if (m_mode == 0 && getFavorites().size() == 0)
		{
			restoreFavorites();
		}
		// The stash is always emptied, so the next wizard run starts with a clean DEFAULTS.
		DEFAULTS.clear();
		resetFavorites(true);
		super.finish();
	}
}
