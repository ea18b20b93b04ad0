/*
 * Shows a search box whose typed text, after a one-second pause, runs a background tag search
 * whose results fill the box's autocomplete drop-down. Edits flow from afterTextChanged into
 * search, which keeps a single pending Runnable through _postDelayed, so each keystroke replaces
 * the previously scheduled lookup. loadResults runs the query and applies results only while their
 * text still equals m_text, and the adapter sorts them by count with RSS and null entries moved
 * last. Picking an item opens FlowActivity with that tag, and a speech result is written into the
 * box, which triggers the same text-change path.
 */
package com.solvarex.appygeek;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.ext.content.res.ResourcesUtils;
import android.ext.support.TintManager;
import android.ext.widget.ArrayAdapter;
import android.ext.widget.TextViewUtils;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.solvarex.appygeek.adapters.BaseAdapter;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.social.RSS;
import com.solvarex.appygeek.stats.Stats;
import com.solvarex.appygeek.tasks.BaseTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SearchActivity extends BaseActivity implements TextWatcher, AdapterView.OnItemClickListener, TextView.OnEditorActionListener
{
	/**
	 * Only _postDelayed posts to this handler, so at most one delayed lookup is pending on it at a
	 * time.
	 */
	private final Handler m_handler = new Handler();
	/**
	 * Last text that reached the threshold and was scheduled for search, or null when the box is
	 * below the threshold; it is used to skip repeated searches and to drop stale results.
	 */
	private String m_text;
	/**
	 * The Runnable currently posted on m_handler, kept so the next call can remove it before
	 * posting another.
	 */
	private Runnable m_lastMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] params)
	{
		setWindowAnimations(R.anim.none, R.anim.fade_enter, R.anim.fade_exit, R.anim.none);
		// Pan mode with a visible input state opens the keyboard over the search window when it
		// appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		if (isNightMode())
			setTheme(R.style.Theme_Black_Dialog);
		setContentView(R.layout.search);
		setActionBarHomeVisibility(false);
		setActionBarButton(R.id.close, R.string.close, R.drawable.ic_btn_close);
		setActionBarButton(R.id.speak, R.string.options_search, R.drawable.ic_btn_speak);
		// The speak button appears only when some activity can handle a speech recognition intent.
		setActionBarButtonVisibility(R.id.speak, isSpeechRecognizerEnabled());

		// Edit text
		AutoCompleteTextView edit = (AutoCompleteTextView)findViewById(R.id.edit);
		// With a threshold of 2, enoughToFilter is true only from the second character on;
		// afterTextChanged uses that to choose between searching and clearing.
		edit.setThreshold(2);
		// Keeps the RGB of the default text color and forces alpha to 0x80, so a default of
		// 0xFF333333 gives a half-transparent hint of 0x80333333.
		edit.setHintTextColor(0x80000000 | (edit.getTextColors().getDefaultColor() & 0xffffff));
		edit.addTextChangedListener(this);
		edit.setDropDownBackgroundDrawable(TintManager.getDrawable(this, R.drawable.abc_popup_background_mtrl_mult, android.R.attr.colorBackground));
		edit.setOnEditorActionListener(this);
		edit.setOnItemClickListener(this);
		edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		// In onClick the action bar id does nothing, while the content id finishes, so a tap
		// outside the bar closes the search.
		findViewById(R.id.action_bar_).setOnClickListener(this);
		findViewById(android.R.id.content).setOnClickListener(this);
	}

	@Override
	protected void onResume(boolean restart)
	{
		super.onResume(restart);
		// The open is logged only for this class, not for the CatalogActivity subclass.
		if (!(this instanceof CatalogActivity))
			Stats.onOpenSearch();

		restoreSoftKeybord();
	}

	@Override
	protected void onDestroy()
	{
		// Passing null removes any pending lookup, so it cannot call loadResults after the
		// activity is gone.
		_postDelayed(null, 0); // cancels last message
		super.onDestroy();
	}

	@Override
	public boolean isDialog()
	{
		return false;
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (!(this instanceof CatalogActivity))
		{
			View actionBar = findViewById(R.id.action_bar_);
			ViewGroup.LayoutParams lp = actionBar.getLayoutParams();
			// Resizes the bar to the action bar height for the new configuration, then re-runs
			// onResume with restart true, which logs the open again and reopens the keyboard if
			// the box has focus.
			lp.height = getActionBarHeight();

			onResume(true);
		}
	}

	// async search here
	private void loadResults(final String text)
	{
		// Read once, before the task starts, so both queries in the background use the same
		// setting.
		final boolean rss = RSS.isEnabled(this);
		new BaseTask<ArrayList<Tag>>(this)
		{
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();

				// The close button stays hidden while a lookup runs and is shown again in
				// onPostExecute.
				setActionBarButtonVisibility(R.id.close, false);
			}

			@Override
			protected void doInBackground() throws Exception
			{
				int size = getResources().getInteger(R.integer.tags_search_size);
				// The first query has a last flag of false; when RSS is enabled a second query of
				// the same size with the flag true is appended to the same list.
				ArrayList<Tag> tags = API.searchTags(SearchActivity.this, text, size, 0, false, false);
				if (rss)
					tags.addAll(API.searchTags(SearchActivity.this, text, size, 0, false, true));
				publishProgress(tags);
			}

			@Override
			protected void onProgressUpdate(ArrayList<Tag> tags)
			{
				// Drops results if the activity was destroyed or the box text changed since this
				// lookup was scheduled, so a slow older query cannot replace newer results.
				if (!SearchActivity.this.isDestroyed() && text.equals(m_text))
					setResults(tags);
			}

			@Override
			protected void onPostExecute()
			{
				super.onPostExecute();

				setActionBarButtonVisibility(R.id.close, true);
			}
		}.execute();
	}

	/**
	 * Drop-down adapter whose sort applies the given comparator and then fixSort, so RSS entries
	 * follow all other tags.
	 */
	private class TagsSearchAdapter extends BaseAdapter<Tag>
	{
		public TagsSearchAdapter(BaseActivity activity, ArrayList<Tag> tags, Comparator<Tag> comparator)
		{
			super(activity, R.layout.search_item, tags);
			setComparator(comparator);
		}

		@Override
		protected void populateView(int position, View view, Tag item)
		{
			TextView name = (TextView)findViewById(view, R.id.name);
			name.setText(item.name);

			int resid = item.isRSS() ? R.drawable.ic_rss : R.drawable.ic_tag;
			name.setCompoundDrawablesWithIntrinsicBounds(0, 0, resid, 0);

			TextViewUtils.setColorFilter(name, 2, name.getCurrentTextColor());

			TextView count = (TextView)findViewById(view, R.id.count);
			count.setText(getQuantityString(item, item.count));
			// INVISIBLE rather than GONE keeps the count's space in the row when the count is zero
			// or less.
			count.setVisibility(item.count > 0 ? View.VISIBLE : View.INVISIBLE);
		}

		@Override
		protected void performSort(ArrayList<Tag> items, Comparator comparator)
		{
			super.performSort(items, comparator);
			fixSort(items);
		}
	}

	private String getQuantityString(Tag tag, int count)
	{
		// Chooses the plural resource by tag kind, photos first, then videos, else news, and lets
		// count select the plural form.
		int type = R.plurals.news;
		if (tag.isPhotos())
			type = R.plurals.photos;
		else if (tag.isVideos())
			type = R.plurals.videos;

		return ResourcesUtils.getQuantityString(this, type, count);
	}

	// moves RSS (and null) entries to the end of the list
	private void fixSort(ArrayList<Tag> items)
	{
		// count shrinks whenever an item is moved, so moved items at the tail are not visited
		// again, and i stays put because the next item shifts into slot i. Example: [R1, A, R2, B]
		// becomes [A, R2, B, R1], then [A, B, R1, R2], keeping the moved entries in their order.
		for (int i = 0, count = items.size(); i < count; )
		{
			Tag item = items.get(i);
			if (item == null || item.isRSS())
			{
				items.remove(item);
				items.add(item);

				count--;
			}
			else
				i++;
		}
	}

	protected void _postDelayed(Runnable r, long delay)
	{
		// Any pending Runnable is removed first, so a null argument only cancels and a new one
		// replaces the previous.
		if (m_lastMessage != null)
		{
			m_handler.removeCallbacks(m_lastMessage);
			m_lastMessage = null;
		}
		if (r != null)
		{
			m_handler.postDelayed(r, delay);
			m_lastMessage = r;
		}
	}

	private void search(final String text)
	{
		if (text == null || text.length() == 0)
		{
			// Below the threshold the adapter is removed, hiding old results, and any pending
			// lookup is cancelled.
			AutoCompleteTextView edit = (AutoCompleteTextView)findViewById(R.id.edit);
			edit.setAdapter((ArrayAdapter)null);

			_postDelayed(null, 0); // cancels last message
		}
		else
		{
			// Delay search by 1 second until typing stops
			_postDelayed(new Runnable()
			{
				public void run()
				{
					loadResults(text);
				}
			}, 1000);
		}
	}

	private boolean clear()
	{
		boolean res = false;

		AutoCompleteTextView edit = (AutoCompleteTextView)findViewById(R.id.edit);
		// Returns true only when there was text to clear; setText(null) fires afterTextChanged,
		// which then cancels any pending lookup. The close button uses this to clear on the first
		// tap and finish on the next.
		if (edit.getText().length() != 0)
		{
			edit.setText(null);
			res = true;
		}

		return res;
	}

	private void setResults(ArrayList<Tag> tags)
	{
		AutoCompleteTextView edit = (AutoCompleteTextView)findViewById(R.id.edit);
		TagsSearchAdapter adapter = new TagsSearchAdapter(this, tags, Tag.ORDER_BY_COUNT);
		// The adapter is set before sort is called, then the drop-down is shown; m_text here
		// equals the text searched, since onProgressUpdate checks that.
		edit.setAdapter(adapter);
		adapter.sort();
		edit.showDropDown();

		Stats.onSearchResults(m_text, tags);
	}

	@Override // TextWatcher
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// N/A
	}

	@Override // TextWatcher
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// N/A
	}

	@Override // TextWatcher
	public void afterTextChanged(Editable s)
	{
		// Cross check text
		AutoCompleteTextView edit = (AutoCompleteTextView)findViewById(R.id.edit);
		if (edit != null)
		{
			if (!edit.enoughToFilter())
			{
				// Resetting m_text means retyping the same text after dropping below the threshold
				// starts a new search.
				m_text = null;
				search(null);
			}
			else
			{
				// Unchanged text, for example a setText with the same content, does not reschedule
				// the lookup.
				if (!s.toString().equals(m_text))
				{
					m_text = s.toString();

					search(m_text);
				}
			}
		}
	}

	@Override // OnEditorActionListener
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
	{
		boolean processed = false;
		switch (actionId)
		{
			case EditorInfo.IME_ACTION_SEARCH:
				// The search key only shows the current drop-down and hides the keyboard;
				// searching is already driven by text changes.
				showDropDown();
				closeSoftKeyboard();

				processed = true;
				break;

			case EditorInfo.IME_NULL:
				if (event != null)
				{
					// A hardware Enter acts on key down only, but both down and up are reported as
					// processed.
					if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
					{
						if (event.getAction() == KeyEvent.ACTION_DOWN)
						{
							showDropDown();
							closeSoftKeyboard();
						}

						processed = true;
					}
				}
				break;
		}

		return processed;
	}

	private void showDropDown()
	{
		EditText edit = (EditText)findViewById(R.id.edit);
		// The cast is done only if the view really is an AutoCompleteTextView.
		if (edit instanceof AutoCompleteTextView)
		{
			AutoCompleteTextView autocomplete = (AutoCompleteTextView)edit;
			autocomplete.showDropDown();
		}
	}

	@Override
	protected boolean onClick(int id)
	{
		boolean res = false;

		switch (id)
		{
			case R.id.close:
				// First tap clears the text; a tap with an empty box closes the search.
				if (!clear())
					finish();
				res = true;
				break;

			case R.id.action_bar_:
				res = true;
				break;

			case android.R.id.content:
				finish();
				res = true;
				break;

			case R.id.speak:
				closeSoftKeyboard();
				startSpeechRecognizer();
				res = true;
				break;
		}

		return res;
	}

	@Override // OnItemClickListener
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		Tag tag = (Tag)parent.getItemAtPosition(position);
		Stats.onSearchSelection(tag);

		closeSoftKeyboard();

		// The search finishes after opening the tag, so going back does not return to it.
		startActivity(FlowActivity.class, tag);
		finish();
	}


	//-----------------------------------------------------------------------------------
	// Keyboard
	//-----------------------------------------------------------------------------------


	protected void openSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(findViewById(R.id.edit), 0);
	}

	protected void closeSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.edit).getWindowToken(), 0);
	}

	private void restoreSoftKeybord()
	{
		View view = getCurrentFocus();
		// Reopens the keyboard after 100 ms, and only when the search box holds focus.
		if (view != null && view.getId() == R.id.edit)
			postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					openSoftKeyboard();
				}
			}, 100);
	}

	//-----------------------------------------------------------------------------------
	// Speech recognizer
	//-----------------------------------------------------------------------------------

	// returns true if a speech recognition activiy exists
	protected boolean isSpeechRecognizerEnabled()
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);

		return activities.size() > 0;
	}

	// starts the speech recognition activity if possible
	protected void startSpeechRecognizer()
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

		// Request code 1234 is the one onActivityResult matches.
		startActivityForResult(intent, 1234);
	}

	// receives the search term looked up via the speech recognition activity
	// and fires the search
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1234 && resultCode == Activity.RESULT_OK)
		{
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			EditText edit = (EditText)findViewById(R.id.edit);

			if (matches.size() > 0)
				edit.setText(matches.get(0));
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
