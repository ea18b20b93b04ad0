/*
 * Shows an interstitial advert over a progress layout and finishes with a result: RESULT_OK once
 * an advert loaded, -2 when it could not be set up or failed, RESULT_CANCELED on back. After a
 * load the close is armed and happens on the next resume; after a failure it happens on the next
 * message-loop pass. Static capping counters, shared by every instance, let callers skip a number
 * of requests.
 */
package com.solvarex.appygeek;

import android.content.Intent;
import android.ext.util.Log;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.solvarex.appygeek.advert.AdvertView;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Advert;

import java.util.ArrayList;

public class InterstitialActivity extends BaseActivity {
	
	private boolean m_video = false;
	private boolean m_close = false;
	private boolean m_success = false;
	
	/**
	 * Number of upcoming isCapping calls that report a skip.
	 */
	private static int m_count = 0;
	
	private boolean m_starting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object... arguments) {
		ArrayList<Advert> adverts = (ArrayList<Advert>)arguments[0];
		// Only the first advert's type decides video mode, which selects the black theme and
		// fullscreen.
		if (adverts != null && adverts.size() > 0) m_video = adverts.get(0).type.equalsIgnoreCase("VideoInterstitial");

		if (isNightMode() || m_video) setTheme(R.style.Theme_Black_Dialog);
    	if (m_video) setWindowFullscreen(true);
    	
		setContentView(R.layout.progress);
		addContentView(R.layout.interstitial);
    	
	    // If the advert cannot be set up the activity closes at once with m_success still false.
	    if (!setupAdvert(R.id.interstitial, adverts, null, false)) onInterstitialClosed();
	    else if (!m_video) showProgress(true);
	}
	
    @Override
	protected void onResume(boolean restart) {
	    super.onResume(restart);
	    // Closes on returning from the advert unless isStarting reports a launch to be ignored.
	    if (m_close && !isStarting()) {
	    	onInterstitialClosed();
	    	m_close = false;
	    }
    }
	
	@Override
	protected void onDestroy() {
	    // Runs pause handling if the activity is destroyed without having been paused.
	    if (!isPaused()) onPause();
	    super.onDestroy();
	}
	
	public void addContentView(int id) {
		View view = getLayoutInflater().inflate(id, null, false);
		addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	@Override
	public boolean isDialog() {
		return false;
	}
	
	public static void initCapping() {
		m_count = 1;
	}
	
	/**
	 * Each true result consumes one skip. Example: interstitial_capping 3 makes resetCapping set
	 * 2, so the next two calls skip and the third returns false.
	 */
	public static boolean isCapping() {
		if (m_count > 0) {
			Log.d("Skipped interstitial request!");
			m_count--;
			return true;
		}
		return false;
	}
	
	public static void resetCapping() {
		m_count = API.getInt("interstitial_capping") - 1;
	}
	
	@Override
    public void startActivity(Intent intent) {
    	super.startActivity(intent);
    	m_starting = true;
    }
    
    private boolean isStarting() {
        // One-shot: true only if this activity launched something and the current advert's id
        // equals 25; the flag clears on every call.
        boolean starting = m_starting && getAdvert() != null && getAdvert().id == 25;
        m_starting = false;
        return starting;
    }
	
	private void showProgress(boolean progress) {
	    View view = findViewById(R.id.progress);
	    view.setVisibility(progress ? View.VISIBLE : View.GONE);
	}
	
	private void scheduleCloseInterstitial(int delay) { // -1 = no auto-close.
		// Hides the progress and arms the close; a delay posts it, unless back or an earlier close
		// has cleared m_close by then.
		if (!isDestroyed()) {
			onInterstitialShown();
			m_close = true;
			if (delay != -1) {
				postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (!isDestroyed() && m_close) {
							onInterstitialClosed();
							m_close = false;
						}
					}
					
				}, delay);
			}
		}
	}
	
	@Override
	protected void onAdvertLoaded(AdvertView view, int impr) {
		m_success = true;
		
		// A successful load resets the capping of the matching advert kind.
		if (!m_video) resetCapping();
		else VideoActivity.resetCapping();
		
	    View interstitial = findViewById(R.id.interstitial);
	    interstitial.setVisibility(View.VISIBLE); // Open when loaded.
	    interstitial.startAnimation(AnimationUtils.loadAnimation(this, R.anim.activity_open_enter));
		
		super.onAdvertLoaded(view, impr);
		
		scheduleCloseInterstitial(-1);
	}
	
	@Override
	protected void onAdvertFailed(AdvertView view, int impr) {
		super.onAdvertFailed(view, impr);
		
		scheduleCloseInterstitial(0);
	}
	
	protected void onInterstitialShown() {
		showProgress(false);
	}
	
	protected void onInterstitialClosed() {
		setResult(m_success ? RESULT_OK : -2);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		m_close = false;
		setResult(RESULT_CANCELED);
		finish();
	}

}
