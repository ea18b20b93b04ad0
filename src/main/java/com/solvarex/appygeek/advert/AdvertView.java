package com.solvarex.appygeek.advert;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.ext.location.LocationManager;
import android.ext.util.Log;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.solvarex.appygeek.InterstitialActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * A container for one network's banner, rectangle or interstitial. The network class gives its
 * view (getView) and loads into it (load); this class places the view, times the request out and
 * reports the first answer to its listener.
 */
public abstract class AdvertView extends ViewGroup {
	/**
	 * A request still unanswered after this many milliseconds fails as a timeout.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * Network ids of the advert and affiliation classes. An unknown id gives the fake network.
	 */
	static final SparseArray<Class> ADVERTS = new SparseArray();
	static final SparseArray<Class> AFFILIATIONS = new SparseArray();

	static {
		ADVERTS.put(0,  FakeAdvertView.class);
		ADVERTS.put(25, SmartAdvertView.class);
		ADVERTS.put(46, FacebookAdvertView.class);
		ADVERTS.put(57, YandexAdvertView.class);
		ADVERTS.put(60, PresageAdvertView.class);
		ADVERTS.put(99, TestAdvertView.class);

		AFFILIATIONS.put(0,  FakeAffiliationView.class);
		AFFILIATIONS.put(46, FacebookVideoAdvertView.class);
		AFFILIATIONS.put(53, OutbrainAffiliationView.class);
		AFFILIATIONS.put(99, TestAffiliationView.class);
	}

	private final Handler   m_handler = new Handler(Looper.getMainLooper());
	private String          m_name;
	private int             m_type;
	private AdvertListener  m_listener;
	private ArrayList<String> m_keywords;
	/**
	 * Set in test mode: the network's default params, used instead of the advert's.
	 */
	private String[]        m_params;
	private long            m_start;
	private boolean         m_done;
	private boolean         m_timeout;
	private boolean         m_detached;

	private final Runnable m_timer = new Runnable() {
		public void run() {
			m_timeout = true;
			notifyFailure();
		}
	};

	protected AdvertView(Context context, int id, String name, int type) {
		super(context);
		m_name = name;
		m_type = type;
	}

	/**
	 * Builds the advert view of a network for a placement type (0 interstitial, 1 banner, 2
	 * rectangle). A test id set for the type in the debug screen replaces the network. Any
	 * failure, such as a network that does not serve the type, gives the fake view.
	 */
	public static AdvertView createAdvertView(Activity activity, int id, int type) {
		return create(ADVERTS, activity, id, type);
	}

	public static AffiliationView createAffiliationView(Activity activity, int id, int type) {
		return (AffiliationView) create(AFFILIATIONS, activity, id, type);
	}

	private static AdvertView create(SparseArray<Class> classes, Activity activity, int id, int type) {
		int test = AdvertTest.getTestId(activity, type);
		if (test!=0) id = test;
		Class clazz = classes.get(id, classes.get(0));
		AdvertView view;
		try {
			view = newInstance(clazz, activity, type);
		} catch (Throwable e) {
			Log.e(e);
			clazz = classes.get(0);
			view = newInstance(clazz, activity, type);
		}
		if (test!=0) view.m_params = getDefaultParams(clazz, type);
		return view;
	}

	private static AdvertView newInstance(Class clazz, Activity activity, int type) {
		try {
			// Affiliation classes take only the context.
			if (AffiliationView.class.isAssignableFrom(clazz)) {
				return (AdvertView) clazz.getConstructor(Context.class).newInstance(activity);
			}
			return (AdvertView) clazz.getConstructor(Context.class, int.class).newInstance(activity, type);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String[] getDefaultParams(Class clazz, int type) {
		String[] params = new String[2];
		try {
			Method method = clazz.getMethod("getDefaultParams", String[].class, int.class);
			method.invoke(null, params, type);
		} catch (Throwable e) {
			Log.e(e);
		}
		return params;
	}

	/**
	 * Whether the device has a tablet-sized screen (600 dp or more on its shortest side).
	 */
	public static boolean isTablet() {
		return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public Activity getActivity() {
		return (Activity) getContext();
	}

	public String getName() {
		return m_name;
	}

	public void setListener(AdvertListener listener) {
		m_listener = listener;
	}

	public void setKeywords(ArrayList<String> keywords) {
		m_keywords = keywords;
	}

	public ArrayList<String> getKeywords() {
		return m_keywords;
	}

	public Location getLocation() {
		return LocationManager.getLocation(getContext());
	}

	protected boolean isInterstitial() {
		return m_type==0;
	}

	/**
	 * The standard size for the placement: 1 = 320x50, 2 = 300x250, 3 = 468x60, 4 = 728x90, 0 for
	 * an interstitial. A banner takes the widest size the screen holds.
	 */
	protected int getFullType() {
		switch (m_type) {
			case 1:
				int width = getResources().getConfiguration().screenWidthDp;
				return width>=728 ? 4 : (width>=468 ? 3 : 1);
			case 2:
				return 2;
			default:
				return 0;
		}
	}

	protected abstract View getView();

	protected abstract void load(String param1, String param2);

	/**
	 * Releases the network's objects. Called once, by detach.
	 */
	protected void destroy() {
	}

	/**
	 * Adds the network's view (if it has one) into this container, and this container into parent:
	 * full width, and full height for an interstitial.
	 */
	public void attach(ViewGroup parent) {
		View view = getView();
		if (view!=null && view.getParent()==null) addView(view, generateDefaultLayoutParams());
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			isInterstitial() ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Removes the view and destroys it. No answer is reported after this.
	 */
	public void detach() {
		m_handler.removeCallbacks(m_timer);
		m_listener = null;
		ViewGroup parent = (ViewGroup) getParent();
		if (parent!=null) parent.removeView(this);
		if (!m_detached) {
			m_detached = true;
			destroy();
		}
	}

	/**
	 * A paused screen does not count the time toward the request's timeout.
	 */
	public void pause() {
		m_handler.removeCallbacks(m_timer);
	}

	/**
	 * Loads the advert. An exception thrown by the network counts as a failure.
	 */
	public void request(String param1, String param2) {
		if (m_params!=null) {
			param1 = m_params[0];
			param2 = m_params[1];
		}
		m_start = System.currentTimeMillis();
		m_done = false;
		m_timeout = false;
		m_handler.postDelayed(m_timer, TIMEOUT);
		try {
			load(param1, param2);
		} catch (Throwable e) {
			Log.e(e);
			notifyFailure();
		}
	}

	public int getRequestTime() {
		return (int) (System.currentTimeMillis()-m_start);
	}

	public boolean isTimeout() {
		return m_timeout;
	}

	/**
	 * True for the first answer to the current request of a view still attached. Banners that
	 * refresh themselves answer again, and those later answers are dropped.
	 */
	boolean answer() {
		m_handler.removeCallbacks(m_timer);
		boolean first = !m_done && !m_detached;
		m_done = true;
		return first;
	}

	protected void notifySuccess() {
		if (answer() && m_listener!=null) m_listener.onSuccess(this);
	}

	protected void notifyFailure() {
		if (answer() && m_listener!=null) m_listener.onFailure(this);
	}

	protected void notifyInterstitialShown() {
		notifyInterstitial("onInterstitialShown");
	}

	protected void notifyInterstitialHidden() {
		notifyInterstitial("onInterstitialClosed");
	}

	/**
	 * Interstitials are shown by InterstitialActivity (and SplashActivity), whose hooks are
	 * protected, so they are reached by reflection. The call still goes to an override.
	 */
	private void notifyInterstitial(String name) {
		if (!m_detached && getContext() instanceof InterstitialActivity) {
			try {
				Method method = InterstitialActivity.class.getDeclaredMethod(name);
				method.setAccessible(true);
				method.invoke(getContext());
			} catch (Exception e) {
				Log.e(e);
			}
		}
	}

	/**
	 * Full width; an interstitial also fills the height, other placements wrap it.
	 */
	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			isInterstitial() ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility()!=GONE) {
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
				width = Math.max(width, child.getMeasuredWidth());
				height = Math.max(height, child.getMeasuredHeight());
			}
		}
		width += getPaddingLeft()+getPaddingRight();
		height += getPaddingTop()+getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	/**
	 * The views are centred, so a 320 dp banner sits in the middle of a wider screen.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility()!=GONE) {
				int width = child.getMeasuredWidth();
				int height = child.getMeasuredHeight();
				int x = (right-left-width)/2;
				int y = (bottom-top-height)/2;
				child.layout(x, y, x+width, y+height);
			}
		}
	}
}
