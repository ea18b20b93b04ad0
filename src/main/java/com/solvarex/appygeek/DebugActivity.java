/*
 * Debug settings screen that loads its preferences from R.xml.settings_debug, registers this
 * activity as click or change listener on each one, and dispatches by preference key in
 * onPreferenceClick and onPreferenceChange. The actions open choosers for advert test ids, wizard,
 * tutorials and test type, or run TagNav work on an AsyncTask behind a progress dialog, or reset
 * the stored tutorial flags. Several of them end in restartApp, which reloads config and session
 * and relaunches HomeActivity in a fresh task. The advert chooser's adapter and its dialog
 * listeners share one boolean selection array, and only the OK button writes it back.
 */
package com.solvarex.appygeek;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.os.AsyncTask;
import android.ext.os.StrictMode;
import android.ext.preference.Preferences;
import android.ext.util.Log;
import android.ext.widget.DialogAdapter;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.google.gcm.PushReceiver;
import com.htc.blinkfeed.Blinkfeed;
import com.solvarex.appygeek.accounts.AccountManager;
import com.solvarex.appygeek.advert.AdvertTest;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.stats.Stats;
import com.solvarex.appygeek.tagnav.TagNav;
import com.solvarex.appygeek.test.Test;
import com.solvarex.appygeek.widget.Disclaimer;
import com.solvarex.appygeek.widget.RatingDialog;
import com.samsung.Rainbow;

import java.util.ArrayList;

public class DebugActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
	/**
	 * The position picked in this array is passed straight to WizardActivity, so the order of the
	 * entries is significant.
	 */
	private static final String[] ENTRIES = { "With topics", "With account creation" };
	/**
	 * The index picked here is passed to TutorialActivity along with "test", so the order must
	 * match the tutorials it expects.
	 */
	private static final String[] TUTORIALS = new String[] { "Home edit", "Home catalog", "List cloud", "List favorite", "List trained", "News swipe" };
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle state) {
		// These defaults are registered before super.onCreate and before the XML is inflated. The
		// blinkfeed default mirrors whether Blinkfeed is enabled right now.
		setDefaultValue("blinkfeed", Blinkfeed.isEnabled(this));
		setDefaultValue("http_logs", false);
		super.onCreate(state);
		addPreferencesFromResource(R.xml.settings_debug);
		
		Preference crash = findPreference("crash_report");
		crash.setOnPreferenceClickListener(this);
		
		SwitchPreference advert = (SwitchPreference) findPreference("advert_test");
		// The checked state is derived from the stored advert test ids rather than a saved value.
		// onPreferenceChange refuses toggles, so the chooser dialog is the only way to change it.
		advert.setChecked(AdvertTest.hasTestIds(this));
		advert.setOnPreferenceClickListener(this);
		advert.setOnPreferenceChangeListener(this);
		
		EditTextPreference region = (EditTextPreference) findPreference("region");
		// This only sets the keyboard type. Text that does not parse as a number is still refused
		// in onPreferenceChange.
		region.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		region.setOnPreferenceChangeListener(this);
		
		// When Blinkfeed.getPackageId returns 0, the switch is removed from the screen instead of
		// being wired. The rainbow switch below follows the same rule.
		if( Blinkfeed.getPackageId(this) != 0 ) {
			SwitchPreference blinkfeed = (SwitchPreference) findPreference("blinkfeed");
			blinkfeed.setOnPreferenceChangeListener(this);
		} else {
			removePreference("blinkfeed");
		}
		
		if( Rainbow.getPackageId(this) != 0 ) {
			SwitchPreference rainbow = (SwitchPreference) findPreference("rainbow");
			rainbow.setOnPreferenceChangeListener(this);
		} else {
			removePreference("rainbow");
		}
		
		SwitchPreference preprod = (SwitchPreference) findPreference("preprod");
		preprod.setOnPreferenceChangeListener(this);
		
		SwitchPreference expert = (SwitchPreference) findPreference("expert");
		expert.setOnPreferenceChangeListener(this);
		
		Preference dump = findPreference("tagnav_dump");
		dump.setOnPreferenceClickListener(this);
		
		Preference train = findPreference("tagnav_train");
		train.setOnPreferenceClickListener(this);
		
		Preference clear = findPreference("tagnav_clear");
		// The summary shows how many articles TagNav has recorded as read. clear and train rewrite
		// it later.
		clear.setSummary(getString(R.string.settings_tagnav_clear_summary, TagNav.getNbRead(this)));
		clear.setOnPreferenceClickListener(this);
		
		Preference wizard  = findPreference("wizard");
		wizard.setOnPreferenceClickListener(this);
		
		Preference disclaimer  = findPreference("disclaimer");
		disclaimer.setOnPreferenceClickListener(this);
		
		Preference cgu  = findPreference("cgu");
		cgu.setOnPreferenceClickListener(this);
		
		Preference rating  = findPreference("rating");
		rating.setOnPreferenceClickListener(this);
		
		Preference tutorial  = findPreference("tutorial");
		tutorial.setOnPreferenceClickListener(this);
		
		Preference tutorials  = findPreference("tutorials");
		tutorials.setOnPreferenceClickListener(this);
		
		Preference test  = findPreference("test");
		test.setSummary(Test.getName(Test.getType(this)));
		test.setOnPreferenceClickListener(this);
		
		Preference infos  = findPreference("infos");
		infos.setOnPreferenceClickListener(this);
		
		removePreference("strict_mode");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Stats.onOpenSettings("debug");
	}
	
	/**
	 * Builds one flat list holding a group per advert type: a header row (id -1), one row per
	 * available id, then a "Default" row (id 0). For example, a type with ids 5 and 7 yields
	 * header, 5, 7, Default.
	 */
	private void showAdvertTestChooser() {
		final ArrayList<AdvertTestItem> items = new ArrayList<>();
		for( int type : AdvertTest.getAvailableTypes() ) {
			items.add(new AdvertTestItem(-1, type, AdvertTest.getTypeName(type)));
			for( int id : AdvertTest.getAvailableIds(type) ) {
				items.add(new AdvertTestItem(id, type, AdvertTest.getName(id)));
			}
			items.add(new AdvertTestItem(0, type, "Default"));
		}
		// Parallel to items, this marks the selected row within each type group. Header rows
		// always stay false.
		final boolean[] indexes = new boolean[items.size()];
		{
			int id = 0;
			for( int i = 0; i < indexes.length; i++ ) {
				AdvertTestItem item = items.get(i);
				if( item.id == -1 ) {
					// Each header row reloads the stored id for its type, and the rows after it
					// are compared against that id. A stored id of 0 therefore checks the
					// "Default" row.
					id = AdvertTest.getTestId(this, item.type);
				} else {
					indexes[i] = item.id == id;
				}
			}
		}
		
		final MultiChoiceAdapter adapter = new MultiChoiceAdapter(this, items, indexes);
		AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.settings_advert_test_title))
			.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AdvertTestItem item = items.get(which);
					// Header clicks are ignored. A row click selects that row and clears the
					// others of the same type, which makes each group behave like its own radio
					// group.
					if( item.id != -1 ) {
						for( int i = 0; i < indexes.length; i++ ) {
							AdvertTestItem other = items.get(i);
							if( other.type == item.type ) {
								indexes[i] = other.id == item.id;
							}
						}
						adapter.notifyDataSetChanged();
					}
				}
			})
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Exactly one row per type is true here, so each type gets one setTestId call.
					// The "Default" row writes id 0.
					for( int i = 0; i < indexes.length; i++ ) {
						AdvertTestItem item = items.get(i);
						if( indexes[i] ) {
							AdvertTest.setTestId(DebugActivity.this, item.type, item.id);
						}
					}
					// Re-derives the switch after saving. Cancel saves nothing, because indexes
					// lives only inside this dialog.
					SwitchPreference advert = (SwitchPreference) findPreference("advert_test");
					advert.setChecked(AdvertTest.hasTestIds(DebugActivity.this));
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create();
		dlg.getListView().setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		dlg.show();
	}
	
	private void dump() {
		final ProgressDialog progress = makeProgress("Dumping...");
		
		new AsyncTask<String>(this) {
			@Override
			protected void onPreExecute() {
				progress.show();
			}
			
			@Override
			protected void doInBackground() throws Exception {
				// The dump is built off the UI thread. Publishing it lets onProgressUpdate show it
				// on the UI thread.
				String dump = TagNav.dump(DebugActivity.this);
				publishProgress(dump);
			}
			
			@Override
			protected void onProgressUpdate(String dump) {
				showInformationMessage(getString(R.string.settings_tagnav_dump_title), dump);
			}
			
			@Override
			protected void onPostExecute() {
				progress.dismiss();
			}
		}.execute();
	}
	
	private void train() {
		final ProgressDialog progress = makeProgress("Training...");
		
		new AsyncTask<Long>(this) {
			@Override
			protected void onPreExecute() {
				progress.show();
			}
			
			@Override
			protected void doInBackground() throws Exception {
				// Trains TagNav on a flow fetched for tag id -1000. TagNav.train returns a
				// duration that is displayed divided by 1000 as seconds.
				Tag tag = Tag.makeTag(DebugActivity.this, -1000, null, 0, null);
				ArrayList<News> flow = API.getFlow(DebugActivity.this, tag, 1, 0, 500, false, "test");
				long time = TagNav.train(DebugActivity.this, flow);
				publishProgress(time);
			}
			
			@SuppressWarnings("deprecation")
			@Override
			protected void onProgressUpdate(Long time) {
				// For example, a time of 1500 prints as "1.50s".
				String msg = TagNav.getNbRead(DebugActivity.this) + " articles read in " + String.format("%.02f", time / 1000.f) + "s";
				showInformationMessage(getString(R.string.settings_tagnav_train_title), msg);
				
				// Training changes the read count, so the clear preference's summary is refreshed
				// here.
				Preference clear = findPreference("tagnav_clear");
				clear.setSummary(getString(R.string.settings_tagnav_clear_summary, TagNav.getNbRead(DebugActivity.this)));
			}
			
			@Override
			protected void onPostExecute() {
				progress.dismiss();
			}
		}.execute();
	}
	
	private void showWizardChooser() {
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.settings_wizard_title))
			.setItems(ENTRIES, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(WizardActivity.class, which);
				}
			})
			.create().show();
	}
	
	private void showTutorialsChooser() {
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.settings_tutorial_title))
			.setItems(TUTORIALS, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(TutorialActivity.class, new Object[] {which, "test"});
				}
			})
			.create().show();
	}
	
	/**
	 * Rewrites the stored flags in each activity's own preference file, then resets Disclaimer and
	 * RatingDialog. The tutorials click calls restartApp right afterwards so the app starts again
	 * from this state.
	 */
	private void resetTutorials() {
		setPreference(HomeActivity.class, "sessions", 1);
		setPreference(HomeActivity.class, "tutorial", false);
		setPreference(HomeActivity.class, "catalog", false);
		setPreference(HomeActivity.class, "warning", false);
		
		setPreference(FlowActivity.class, "tutorial2", false);
		setPreference(FlowActivity.class, "tutorial3", false);
		setPreference(FlowActivity.class, "trained", false);
		setPreference(FlowActivity.class, "crouton", false);
		setPreference(FlowActivity.class, "rss", false);
		// A long 0 is stored here, while swipes below stores an int 0. The stored type must match
		// the getter that reads the key, because SharedPreferences throws ClassCastException on a
		// mismatch.
		setPreference(FlowActivity.class, "later", 0L);
		setPreference(FlowActivity.class, "tutorial", false);
		setPreference(FlowActivity.class, "account", false);
		
		setPreference(NewsActivity.class, "later", 0L);
		setPreference(NewsActivity.class, "tutorial", false);
		setPreference(NewsActivity.class, "account", false);
		setPreference(NewsActivity.class, "swipes", 0);
		
		Disclaimer.onReset(this);
		
		RatingDialog.onReset(this);
	}
	
	/**
	 * Only Boolean, Integer, Long and String values are written. For any other type, apply still
	 * runs but the editor holds no change.
	 */
	private void setPreference(Class activityClass, String key, Object value) {
		SharedPreferences.Editor editor = Preferences.getSharedPreferences(this, activityClass).edit();
		if( value instanceof Boolean ) {
			editor.putBoolean(key, (Boolean) value);
		} else if( value instanceof Integer ) {
			editor.putInt(key, (Integer) value);
		} else if( value instanceof Long ) {
			editor.putLong(key, (Long) value);
		} else if( value instanceof String ) {
			editor.putString(key, (String) value);
		}
		editor.apply();
	}
	
	/**
	 * Config and session are loaded for regionId off the main thread. Then HomeActivity starts
	 * with NEW_TASK and CLEAR_TASK and this screen finishes. start is taken before the requests,
	 * so the session time includes the loading.
	 */
	private void restartApp(final int regionId) {
		final ProgressDialog progress = makeProgress(getString(R.string.restart_app));
		final long start = System.currentTimeMillis();
		
		new AsyncTask<Void>(this) {
			@Override
			protected void onPreExecute() {
				progress.show();
			}
			
			@Override
			protected void doInBackground() throws Exception {
				API.getConfig(DebugActivity.this, regionId);
				API.getSession(DebugActivity.this, "settings");
				
				// Nothing is published if either request throws, so the restart in
				// onProgressUpdate happens only after both succeed.
				publishProgress(null);
			}
			
			@Override
			protected void onProgressUpdate(Void param) {
				Stats.onOpenSession(DebugActivity.this, start, "debug");
				
				SplashActivity.startServices(DebugActivity.this);
				
				// NEW_TASK together with CLEAR_TASK leaves HomeActivity alone in a fresh task, and
				// finish also drops this screen.
				startActivity(HomeActivity.class, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				finish();
			}
			
			@Override
			protected void onPostExecute() {
				progress.dismiss();
			}
		}.execute();
	}
	
	private void showTestChooser() {
		// Counts the valid test indices by calling getName(0), getName(1) and so on until it
		// throws. Because i++ runs before the throwing call returns, i ends up one past the count.
		// For example, with valid indices 0 to 2 the call with 3 throws and leaves i at 4.
		int i = 0;
		while( true ) {
			try {
				Test.getName(i++);
			} catch( IndexOutOfBoundsException e ) {
				break;
			}
		}
		
		final String[] TESTS = new String[i];
		// Slot 0 holds the name for type -1, and slot k holds type k-1. With the example above,
		// TESTS has 4 entries covering types -1, 0, 1 and 2.
		TESTS[0] = Test.getName(-1);
		for( i = 1; i < TESTS.length; i++ ) {
			TESTS[i] = Test.getName(i - 1);
		}
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.settings_test_title))
		.setItems(TESTS, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// This undoes the one-slot shift, so the first entry maps back to type -1.
				int type = which - 1;
				Test.setType(DebugActivity.this, type);
				
				Preference test  = findPreference("test");
				test.setSummary(Test.getName(type));
			}
		})
		.create().show();
	}
	
	private void showUserInfos() {
		// The text is kept in a final local so the share listener sends exactly what the dialog
		// displays.
		final String USER_INFOS = "PackageId: " + API.getPackageId() + "\n\nRegionId: " + API.getRegionId()
				+ "\n\nUserId: " + API.getUserId() + "\n\nAccountId: " + AccountManager.getAccountId(this)
				+ "\n\nPushId: " + PushReceiver.getRegistrationId(this);
		
		new AlertDialog.Builder(this)
			.setMessage(USER_INFOS)
			.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(Intent.EXTRA_TEXT, USER_INFOS);
					
					// The plain-text ACTION_SEND intent is started directly, with no chooser
					// wrapped around it.
					startActivity(share);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create().show();
	}
	
	@Override
	public boolean onPreferenceClick(Preference pref) {
		String key = pref.getKey();
		// Every key is reported as handled by returning true. Keys not listed here are handled by
		// nothing.
		switch( key ) {
		case "crash_report":
			Log.sendCrashReport(this, "developer.one@mail.example, developer.two@mail.example", getAppName() + " " + getAppVersion() + " crash report", null);
			break;
		case "advert_test":
			showAdvertTestChooser();
			break;
		case "tagnav_dump":
			dump();
			break;
		case "tagnav_train":
			train();
			break;
		case "tagnav_clear":
			TagNav.clearProfile(this);
			pref.setSummary(getString(R.string.settings_tagnav_clear_summary, 0));
			break;
		case "wizard":
			showWizardChooser();
			break;
		case "disclaimer":
			Disclaimer.showDisclaimerDialog(this, null);
			break;
		case "cgu":
			Disclaimer.showCguDialog(this, null);
			break;
		case "rating":
			RatingDialog.show(this);
			break;
		case "tutorial":
			showTutorialsChooser();
			break;
		case "tutorials":
			resetTutorials();
			// Restarts with the current region so the reset flags take effect from HomeActivity.
			restartApp(API.getRegionId());
			break;
		case "test":
			showTestChooser();
			break;
		case "infos":
			showUserInfos();
			break;
		}
		return true;
	}
	
	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		String key = pref.getKey();
		switch( key ) {
		case "advert_test":
			// the switch state is set from the chooser dialog
			return false;
		case "region":
			// The new region is passed directly. The preference itself is only stored after this
			// returns true; a value that is not a number is refused.
			try {
				restartApp(Integer.parseInt((String) newValue));
			} catch (NumberFormatException e) {
				return false;
			}
			break;
		case "blinkfeed":
			// Blinkfeed, rainbow and preprod changes all restart the app with the current region.
			// Returning true lets the new switch value be stored.
			restartApp(API.getRegionId());
			break;
		case "rainbow":
			restartApp(API.getRegionId());
			break;
		case "preprod":
			restartApp(API.getRegionId());
			break;
		case "expert":
			AccountManager.sync(this);
			break;
		case "strict_mode":
			// A true value passes 0 to StrictMode.setPolicy and false passes 1.
			StrictMode.setPolicy((Boolean) newValue ? 0 : 1);
			break;
		}
		return true;
	}
	
	// ------------------------------------------------------------------------
	private static class AdvertTestItem {
		/**
		 * Holds -1 for a type header row, 0 for the "Default" row, or a real advert test id.
		 */
		public int id;
		public int type;
		public String name;
		
		public AdvertTestItem(int id, int type, String name) {
			this.id = id;
			this.type = type;
			this.name = name;
		}
	}
	
	// ------------------------------------------------------------------------
	private static class MultiChoiceAdapter extends DialogAdapter<AdvertTestItem> {
		private boolean[] m_indexes;
		
		public MultiChoiceAdapter(Context context, ArrayList<AdvertTestItem> items, boolean[] indexes) {
			// View type 0 uses category_item for header rows and view type 1 uses the
			// single-choice layout for selectable rows, matching the order of this layout array.
			super(context, new int[] { R.layout.category_item, android.R.layout.select_dialog_singlechoice }, items);
			m_indexes = indexes;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Only header rows, with id -1, get type 0.
			return getItem(position).id == -1 ? 0 : 1;
		}
		
		@Override
		protected void populateView(int type, View view, int position, AdvertTestItem item) {
			if( type == 0 ) {
				TextView name = (TextView) view.findViewById(R.id.name);
				name.setText(item.name);
				// Headers reuse category_item but hide its check and expand views, so they show
				// only a name.
				view.findViewById(R.id.check).setVisibility(View.GONE);
				view.findViewById(R.id.expand).setVisibility(View.GONE);
			} else {
				CheckedTextView check = (CheckedTextView) view;
				check.setText(item.name);
				// Reads the array shared with the dialog listeners. Those listeners update it and
				// then call notifyDataSetChanged to redraw.
				check.setChecked(m_indexes[position]);
			}
		}
	}
}
