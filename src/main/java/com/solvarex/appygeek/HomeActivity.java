/*
 * Hosts the four-tab home screen: tab 0 is a feed loaded by a HomeTask inside this activity, while
 * tabs 1 to 3 are separate activities embedded through Fragment containers created on their first
 * visit. Lifecycle callbacks are relayed to the current tab through the start, pause, resume, stop
 * and destroy helpers, and bottom-navigation clicks pause and stop the other tabs before flipping
 * the view. Tag observer callbacks set flags that onStart and onTagUpdated consume, and onUpdate
 * then shows at most one prompt per start. The selected tab and one-shot prompt flags persist in
 * preferences, and retained feed items skip a reload after recreation.
 */
package com.solvarex.appygeek;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Fragment;
import android.ext.content.res.ResourcesUtils;
import android.ext.net.NetworkUtils;
import android.ext.os.AsyncTask;
import android.ext.util.Log;
import android.ext.widget.BottomNavigation;
import android.ext.widget.DialogAdapter;
import android.ext.widget.GridView;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.Scrollable;
import android.ext.widget.ViewFlipper;
import android.ext.widget.Workspace;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Provider;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.stats.Stats;
import com.solvarex.appygeek.tasks.HomeTask;
import com.solvarex.appygeek.widget.RatingDialog;
import com.solvarex.appygeek.widget.ScrollHandler;

import java.util.ArrayList;
import java.util.Collections;

public class HomeActivity extends BaseActivity implements BottomNavigation.OnItemClickListener, BaseActivity.TagsObserver {
	
	/**
	 * Indexed by tab; tabs 1 and 2 open a FlowActivity for the tag built from these ids, and a
	 * non-zero entry also marks the tabs that receive bottom-bar animation callbacks.
	 */
	private static final int[] TAG_IDS    = new int[] {   0, -1014, -1015,     0 };
	/**
	 * Container view for each embedded tab; the home tab needs none because it is drawn in this
	 * activity's own layout.
	 */
	private static final int[] LAYOUT_IDS = { 0, R.id.one_feed, R.id.digest, R.id.account };
	
	/**
	 * When false, the next switch in onItemClicked flips without animation; every switch sets it
	 * back to true.
	 */
	private boolean m_animate;
	private boolean m_warning;
	private boolean m_catalog;
	private boolean m_tutorial;
	/**
	 * Limits onUpdate to one run per start; onStart clears it.
	 */
	private boolean m_updated;
	/**
	 * Pending feed refresh, set when a tag arrives without content or after the data warning, and
	 * consumed by onStart or onTagUpdated.
	 */
	private boolean m_refresh;
	/**
	 * Set when tags are reset while the activity is not started, so onStart resets the HomeTask
	 * later.
	 */
	private boolean m_reset;
	
	/**
	 * Id of the last featured tag offered, persisted so the same featured tag is proposed only
	 * once.
	 */
	private int m_featured;
	
    private HomeTask m_home;
    /**
     * Embedded activity per tab, created lazily by startActivity(int, int) and nulled when
     * destroyed; slot 0 stays null.
     */
    private final Fragment[] m_fragments = new Fragment[4];

    /**
     * Guards the home tab's Stats pause and resume calls against duplicates; starting true lets
     * the first resume report an opening.
     */
    private boolean m_paused = true;
    /**
     * Set when this activity launches another one, so the resume on return does not count as a
     * fresh home visit. Cleared by that resume.
     */
    private boolean m_starting = false;
    
    @Override
	protected void onCreate(Bundle savedInstanceState, Object... arguments) {
    	// Tab priority: launch argument, then saved instance state, then the stored preference,
    	// with -1 meaning none chosen yet.
    	int index = -1;
    	ArrayList<Tag> items = null;
    	int currentPage = 0;
    	
		if (arguments.length > 0 && arguments[0] instanceof Integer) index = (Integer)arguments[0];
		
		if (savedInstanceState != null) {
			items = (ArrayList<Tag>)getRetainedInstanceState();
			index = savedInstanceState.getInt("currentItem");
			// The page is restored only together with retained feed items, since without them the
			// feed is loaded from scratch.
			currentPage = (items != null) ? savedInstanceState.getInt("currentPage") : 0;
			Bundle state = savedInstanceState.getBundle("state");
			restoreInstanceState(state);
		}
    	
    	SharedPreferences preferences = getPreferences();
    	m_catalog = preferences.getBoolean("catalog", false);
    	m_tutorial = preferences.getBoolean("tutorial", false);
    	m_warning = preferences.getBoolean("warning", false);
    	m_featured = preferences.getInt("featured", 0);

    	if (index == -1) index = preferences.getInt("currentItem", 0);

    	if (isNightMode()) setTheme(R.style.Theme_Black_Toolbar);
        setupNavigationDrawer(null);
        setContentView(R.layout.home);
        
        setActionBarHomeVisibility(false);
        setActionBarLogo(ResourcesUtils.getDrawable(this, R.attr.homeLogo));
        setActionBarButton(R.id.search, R.string.options_search, R.drawable.ic_btn_search);
        setActionButton(R.id.more);
        setActionButtonVisibility(R.id.more, index == 0);
        
        setupBottomNavigation(index);
        
        int mosaic = isTablet() ? 1 : 0;
        m_home = new HomeTask(this, mosaic, items, currentPage);
        // Retained items mean a recreation, so loading runs only when there are none.
        if (items == null) m_home.execute();
        setupScroll();
        
        registerTagsObserver(this);
        registerTagsObserver(m_home);
        
        checkProviders();
    }
    
    @Override
	protected void onRestart(Object... arguments) {
    	if (arguments.length > 0) {
    		m_animate = false;
    		setCurrentItem((Integer)arguments[0]);
    	}
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	if (m_home != null) {
	        // Applies a tag reset that arrived while stopped, then refreshes the feed, fully only
	        // if a refresh was left pending.
	        if (m_reset) {
	        	m_home.reset();
	        	m_reset = false;
	        }
	        m_home.touch();
	        // Clearing this lets the next onTagUpdated run onUpdate once for this start.
	        m_updated = false;
	        m_home.refresh(m_refresh);
	        m_refresh = false;
    	}
        // The one-argument overload only restarts an already created embedded tab; the home tab
        // needs nothing here.
        startActivity(getCurrentItem());
    }
    
    @Override
    protected void onPause() {
	    super.onPause();
	    pauseActivity(getCurrentItem());
    }
    
    @Override
	protected void onResume(boolean restart) {
	    super.onResume(restart);
	    if (isCreated()) {
		    setActionButtonVisibility(R.id.more, getCurrentItem() == 0);
		    setBottomBarVisibility(true, false);
	    }
	    // A restart, or a return from an activity launched here, does not touch the home.
	    if (m_home != null && !restart && !m_starting) m_home.touch();
	    m_starting = false;
	    resumeActivity(getCurrentItem());
    }
    
    @Override
    protected void onStop() {
    	if (m_home != null) m_home.recycle();
	    super.onStop();
	    stopActivity(getCurrentItem());
	    // Only the current tab survives a stop; the other embedded activities are destroyed and
	    // rebuilt on their next visit.
	    for (int i = 0; i < 4; i++) if (i != getCurrentItem()) destroyActivity(i);
    }

    @Override
    protected void onDestroy() {
    	unregisterTagsObserver(this);
    	unregisterTagsObserver(m_home);
    	if (m_home != null) {
    		m_home.destroy();
    		m_home = null;
    	}
    	for (int i = 0; i < 4; i++) destroyActivity(i);
	    super.onDestroy();
    }
    
    /**
     * Starts or resumes a tab: the home tab only reports a resume, an existing embedded tab is
     * resumed, otherwise its activity is launched into the LAYOUT_IDS container under the key
     * "item" plus the index, with this activity's component passed as "caller".
     */
    private void startActivity(int index, int hint) {
    	if (index == 0) resumeActivity(index);
    	else if (m_fragments[index] == null) {
    		Intent intent = null;
    		switch (index) {
    			case 1:
    			case 2: intent = new Intent(this, FlowActivity.class);
    					// Tabs 1 and 2 both use FlowActivity and differ only by the tag id taken
    					// from TAG_IDS.
    					intent.putExtra("arg0", Tag.makeTag(this, TAG_IDS[index], null, 0, null));
    					break;
    			
    			case 3: intent = new Intent(this, AccountActivity.class);
    					break;
    		}
    		intent.putExtra("caller", getComponentName());
    		m_fragments[index] = new Fragment(this);
    		m_fragments[index].start("item" + index, intent, LAYOUT_IDS[index]);
    	}
    	else m_fragments[index].resume();
    }
    
    /**
     * Restarts an existing embedded tab after the whole activity was stopped; never creates one.
     */
    private void startActivity(int index) {
    	if (index != 0 && m_fragments[index] != null) m_fragments[index].start();
    }
    
    private void pauseActivity(int index) {
    	// For the home tab m_paused makes repeated calls harmless, so only a real transition
    	// reaches Stats.
    	if (index == 0) {
		    if (!m_paused) {
		    	Stats.onPauseActivity(this);
		    	m_paused = true;
		    }
    	}
    	else if (m_fragments[index] != null) m_fragments[index].pause();
    }
    
    private void resumeActivity(int index) {
    	if (index == 0) {
		    if (m_paused) {
		    	Stats.onResumeActivity(this);
		    	// Each return of the home tab from paused counts as one opening of the home.
		    	Stats.onOpenHome();
		    	m_paused = false;
		    }
    	}
    	else if (m_fragments[index] != null) m_fragments[index].resume();
    }
    
    private void stopActivity(int index) {
    	// The home tab has no container, so stopping and destroying it fall back to pausing its
    	// statistics.
    	if (index == 0) pauseActivity(index);
    	else if (m_fragments[index] != null) m_fragments[index].stop();
    }
    
    private void destroyActivity(int index) {
    	if (index == 0) stopActivity(index);
    	else if (m_fragments[index] != null) {
    		m_fragments[index].destroy();
    		m_fragments[index] = null;
    	}
    }
	
	/**
	 * Collects every live embedded tab's state into one bundle, read back through the static
	 * Fragment.restoreInstanceState in onCreate.
	 */
	private Bundle saveInstanceState() {
		Bundle state = new Bundle();
        for (int i = 0; i < 4; i++) if (m_fragments[i] != null) m_fragments[i].saveInstanceState(state);
 	   	return state;
    }
    
    private void restoreInstanceState(Bundle state) {
    	Fragment.restoreInstanceState(state);
    }
	
	@Override
    public void startActivity(Intent intent) {
    	super.startActivity(intent);
    	m_starting = true;
    }
    
	@Override
	public void onItemClicked(int index) {
		if (getCurrentItem() == index) m_animate = true;
		else {
			for (int i = 0; i < 4; i++) if (i != index) pauseActivity(i);
			startActivity(index, 0);
			for (int i = 0; i < 4; i++) if (i != index) stopActivity(i);
			ViewFlipper flipper = (ViewFlipper)findViewById(R.id.flipper);
			flipper.setDisplayedChild(index, m_animate);
			m_animate = true;
			// The account tab (index 3) hides the action bar and disables the refresh layout; the
			// more button shows only on the home tab.
			setActionBarVisibility(index != 3, false);
			setActionButtonVisibility(R.id.more, index == 0);
			getRefreshLayout().setEnabled(index != 3);
		}
	}
	
	
	// Scroll
	
	private ScrollHandler SCROLL_HANDLER = null;
    
    /**
     * On phones only, grid scrolling is fed to a ScrollHandler while the home tab is current, and
     * its visibility callback hides or shows the more button and bottom bar together; the handler
     * is created once and kept.
     */
    private void setupScroll() {
    	if (!isTablet()) { // Scroll only on phone layout.
	    	if (SCROLL_HANDLER == null) SCROLL_HANDLER = new ScrollHandler(this) {
	    		@Override
				protected void onActionButtonVisibilityChanged(Scrollable grid, boolean visible) {
	    			setActionButtonVisibility(R.id.more, (getCurrentItem() == 0) && visible);
	    			setBottomBarVisibility(visible);
	    		}
			};
			GridView grid = (GridView)findViewById(R.id.grid_);
			grid.setOnScrollChangedListener(new Scrollable.OnScrollChangedListener() {
				@Override
				public void onScrollChanged(Scrollable grid, int dy) {
					if (getCurrentItem() == 0) SCROLL_HANDLER.onScrollChanged(grid, dy, null, null);
				}
			});
    	}
    }

    @Override
    public void onBottomBarAnimationStart() {
		// Forwards bottom-bar animations only to the flow tabs, whose TAG_IDS entry is non-zero;
		// the -1 check keeps the array lookup in range.
		int index = getCurrentItem();
		if (index != -1 && TAG_IDS[index] != 0) {
			if (m_fragments[index] != null) ((BaseActivity)m_fragments[index].getActivity()).onBottomBarAnimationStart();
		}
    }
    
    @Override
    public void onBottomBarAnimationEnd() {
		int index = getCurrentItem();
		if (index != -1 && TAG_IDS[index] != 0) {
			if (m_fragments[index] != null) ((BaseActivity)m_fragments[index].getActivity()).onBottomBarAnimationEnd();
		}
    }
    
    private void checkProviders() {
    	// Fetches providers off the UI thread, sorted by name, and hands them to onProgressUpdate;
    	// a failure is only logged, so no dialog appears.
    	new AsyncTask<ArrayList<Provider>>(this) {

			@Override
			protected void doInBackground() throws Exception {
				try {
					ArrayList<Provider> _providers = API.getProviders(HomeActivity.this, false);
					Collections.sort(_providers, Provider.ORDER_BY_NAME);
		    		publishProgress(_providers);
				}
				catch (Exception e) {
					Log.e(e);
				}
			}
			
			@Override
			protected void onProgressUpdate(ArrayList<Provider> _providers) {
				// Keeps only providers missing from the current filter. With an empty filter these
				// are saved directly with their own flags; otherwise the user reviews them in a
				// dialog first.
				if (!isDestroyed()) {
					final ArrayList<Provider> providers = new ArrayList<Provider>();
					for (Provider provider : _providers) if (!getFilter().contains(provider)) providers.add(provider);
					if (providers.size() > 0) {
						if (getFilter().size() == 0) saveFilter(providers);
						else updateFilter(providers);
					}
				}
			}
    		
    	}.execute();
    }
    
    private static class ProvidersAdapter extends DialogAdapter<Provider> {

		public ProvidersAdapter(Context context, ArrayList<Provider> providers) {
			super(context, R.layout.provider_item, providers);
		}
		
		@Override
		protected void populateView(int position, View view, Provider provider) {
			ImageView icon = (ImageView)view.findViewById(R.id.icon);
    		ImageViewUtils.setImageBitmap(icon, API.getProviderIconUrl(getContext(), provider.id, 40));
			TextView name = (TextView)view.findViewById(R.id.name);
    		name.setText(provider.name);
    		View new_ = view.findViewById(R.id.new_);
    		new_.setVisibility(provider.new_ ? View.VISIBLE : View.GONE);
    		TextView desc = (TextView)view.findViewById(R.id.desc);
    		desc.setText(provider.desc);
    		CheckedTextView check = (CheckedTextView)view.findViewById(R.id.check);
    		check.setChecked(!provider.filter);
		}
    }
    
    private void updateFilter(final ArrayList<Provider> providers) {
    	final ProvidersAdapter adapter = new ProvidersAdapter(this, providers);
		AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.dialog_providers_title))
			.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	Provider provider = adapter.getItem(which);
	            	provider.filter = !provider.filter;
					adapter.notifyDataSetChanged();
	            }
	        })
			.setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int btn) {
				}
			})
			.create();
		// The continue button's empty handler still dismisses the dialog, and every dismissal
		// saves the choices.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				saveFilter(providers);
			}
			
		});
		showDialog(dlg, "new providers");
    }
    
    /**
     * Applies each provider's flag as a select or unselect with a matching statistics event, then
     * sends the whole resulting filter, not only these providers, to the API.
     */
    private void saveFilter(ArrayList<Provider> providers) {
		for (Provider provider : providers) {
			if (!provider.filter) {
				selectProvider(provider);
				Stats.onSelectProvider(provider);
			}
			else {
				unselectProvider(provider);
				Stats.onUnselectProvider(provider);
			}
		}
		API.updateFilter(this, getFilter());
    }
    
    @Override
    public boolean onNavigateUp() {
    	navigateUp(false);
    	return true;
    }
    
    /**
     * Ignored while the feed animates. An open drawer is closed first; otherwise up opens the
     * drawer and back ends the session and finishes.
     */
    private void navigateUp(boolean back) {
    	if (!m_home.isAnimating()) {
        	if (isNavigationDrawerOpened()) closeNavigationDrawer();
        	else if (!back) openNavigationDrawer();
        	else {
        		Stats.onCloseSession();
        		finish();
        	}
    	}
    }
    
    @Override
    protected void onCreateMenuItems(Menu menu) {
    	int index = getCurrentItem();
		// Embedded tabs build the menu themselves; on API 14 and later the padding of their decor
		// view's first child is zeroed before they do.
		if (index != -1 && index != 0) {
			if (m_fragments[index] != null) {
				BaseActivity activity = (BaseActivity)m_fragments[index].getActivity();
				if (API_LEVEL >= 14) {
					ViewGroup decor = (ViewGroup)activity.getWindow().getDecorView();
					decor.getChildAt(0).setPadding(0, 0, 0, 0);
				}
				activity.onCreateMenuItems(menu);
			}
		}
    }

	@Override
    protected boolean onClick(int id) {
		// An embedded tab gets the click first and the home tab handles only the more button;
		// search is handled on every tab when nothing earlier consumed the click, and an index of
		// -1 handles nothing.
		int index = getCurrentItem();
		if (index != -1) {
			if (index != 0) {
				if (m_fragments[index] != null) {
					BaseActivity activity = (BaseActivity)m_fragments[index].getActivity();
					if (activity.onClick(id)) return true;
				}
			}
			else {
				boolean handled = true;
				switch (id) {
		        	case R.id.more:   startActivity(CatalogActivity.class); break;
		        	default:		  handled = false;
		        }
				if (handled) return true;
			}
			switch (id) {
	        	case R.id.search: startActivity(SearchActivity.class); return true;
			}
		}
        return false;
    }
    
	@Override
	public void onBackPressed() {
		navigateUp(true);
	}
	
	@Override
	public void onSearchPressed() {
    	startActivity(SearchActivity.class);
	}

	@Override
	public void onTagAdded(Tag tag) {
		// A tag with no flow or an empty first title has no content yet, so the feed is marked for
		// a refresh.
		if (tag.flow.size() == 0 || tag.flow.get(0).title.equals("")) m_refresh = true;
	}
	
	@Override
	public void onTagUpdated(Tag tag) {
		// Only acts while started: a pending refresh is posted, and onUpdate runs at most once per
		// start.
		if (isStarted()) {
			if (m_refresh) {
				m_home_refresh(true);
				m_refresh = false;
			}
			if (!m_updated) {
				onUpdate();
				m_updated = true;
			}
		}
	}
	
	@Override
	public void onTagRemoved(Tag tag) {
	}
	
	@Override
	public void onTagsReset() {
		// While stopped, the reset is deferred to onStart and any pending refresh flag is dropped.
		if (!isStarted()) {
			m_refresh = false;
			m_reset = true;
		}
		else m_home.reset();
	}
	
	private final Runnable HOME_REFRESH = new Runnable() {

		@Override
		public void run() {
			if (m_home != null) m_home.refresh(true);
		}
		
	};
	
	/**
	 * Removing before posting merges several requests made in one message-loop pass into a single
	 * full refresh.
	 */
	private void m_home_refresh(boolean all) {
	    removeCallbacks(HOME_REFRESH);
	    post(HOME_REFRESH);
	}
	
	/**
	 * The else-if chain shows at most one prompt per call, in priority order. Example: with the
	 * catalog tutorial already shown and four sessions, the first two branches fail, so the rating
	 * dialog is checked next. Each one-shot flag is persisted by onSavePreferences.
	 */
	private void onUpdate() {
		if (!m_catalog && getSessionCount() >= 3 && getCurrentItem() == 0) { // Shown from the 3rd session.
    		startActivity(TutorialActivity.class, 1);
    		m_catalog = true;
    	}
		else if (!m_tutorial && getSessionCount() >= 5 && getCurrentItem() == 0) { // Shown from the 5th session.
    		startActivity(TutorialActivity.class, 0);
    		m_tutorial = true;
    	}
		else if (RatingDialog.shouldShow(this)) RatingDialog.show(this);
    	else if (!m_warning && (isChina() || isIndia()) && NetworkUtils.isData()) {
    		showWarningMessage();
    		m_warning = true;
    	}
		else {
			int tagId = API.getTagId(-1010); // Featured tag.
			if (tagId != 0 && getCurrentItem() == 0) addTag(tagId);
		}
	}
	
	private void showWarningMessage() {
		showConfirmationMessage(getString(R.string.dialog_data_control_title), getString(R.string.data_control_message), new Runnable() {

			@Override
			public void run() {
				m_refresh = true; // Reload to reflect changes.
		    	startActivity(NetworkActivity.class);
			}
			
		});
	}
	
	/**
	 * m_featured is updated before the favorite check, so a tag is offered at most once even if
	 * already a favorite; returns true only when the prompt is shown, and confirming adds the
	 * favorite and refreshes the feed.
	 */
	private boolean addTag(int tagId) {
		if (m_featured != tagId) {
			m_featured = tagId;
			final Tag tag = Tag.makeTag(this, tagId, "", 0, null);
			if (!isFavorite(tag)) {
				showConfirmationMessage(API.getString("featured"), new Runnable() {

					@Override
					public void run() {
						addFavorite(tag);
						Stats.onAddFavorite(tag);
						m_home.refresh(true);
					}
					
				});
				return true;
			}
		}
		return false;
	}
	
	// State
	
	@Override
	protected Object onRetainInstanceState() {
		// Feed items are retained only when some are loaded, so an empty feed is loaded again
		// after recreation.
		return m_home != null && m_home.getCount() > 0 ? m_home.getItems() : null;
	}
	
	@Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    	// Tab, workspace page and embedded tab states, read back in onCreate.
    	savedInstanceState.putInt("currentItem", getCurrentItem());
    	savedInstanceState.putInt("currentPage", ((Workspace)findViewById(R.id.workspace_)).getCurrentPageIndex());
        Bundle state = saveInstanceState();
        savedInstanceState.putBundle("state", state);
        super.onSaveInstanceState(savedInstanceState);
    }
	
	@Override
	protected void onSavePreferences(SharedPreferences.Editor editor) {
		// Persists the tab and one-shot flags that onCreate reads back.
		editor.putInt("currentItem", getCurrentItem());
		editor.putBoolean("catalog", m_catalog);
		editor.putBoolean("tutorial", m_tutorial);
		editor.putBoolean("warning", m_warning);
		editor.putInt("featured", m_featured);
		super.onSavePreferences(editor);
	}
}
