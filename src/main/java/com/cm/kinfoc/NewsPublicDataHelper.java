/*
 * Caches device, carrier and app attributes in one process-wide instance, fetching each lazily
 * from tracer and common helpers on first read and reusing it afterwards. The sentinels -1 and
 * ":init" mark values not yet fetched. A locale-change receiver registered at construction
 * refreshes the cached language, and freshChannel re-reads the channel on demand.
 */
package com.cm.kinfoc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cm.NiApplication;
import com.google.analytics.tracking.android.CampaignTrackingReceiver_cm;

public class NewsPublicDataHelper{

	private Context mContext;
	
	/**
	 * -1 means not fetched yet, so if a helper itself returns -1 the lookup is repeated on every
	 * call.
	 */
	private int mVersionCode = -1;
	
	private int mMcc = -1;
	private int mMnc = -1;
	private int mChannel = -1;
	/**
	 * ":init" is compared ignoring case, so a fetched value equal to it would be fetched again on
	 * every call.
	 */
	private String mAndroidID = ":init";
	private String mDeviceBrand = ":init";
	private String mDeviceModel = ":init";
	private String mCurrentLanguage = ":init";
	
	private static NewsPublicDataHelper sInstance;
	
	private NewsPublicDataHelper(Context context){
		// Using the application context keeps the receiver registration tied to the process rather
		// than to a caller's Activity.
		mContext = context.getApplicationContext();
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
		mContext.registerReceiver(myReceiver, filter);
	}
	
	/**
	 * Synchronized so concurrent first calls create only one instance; the context passed on later
	 * calls is ignored.
	 */
	public static synchronized NewsPublicDataHelper getInstance(Context context){
		if(sInstance == null){
			sInstance = new NewsPublicDataHelper(context);
		}
		
		return sInstance;
	}
	
	public synchronized int getVersionCode(){
		
		if(mVersionCode == -1){
			mVersionCode = AbstractTracer.getVersionCode(mContext, mContext.getPackageName());
		}
		
		return mVersionCode;
	}
	
	public synchronized int getMCC(){
		
		if(mMcc == -1){
			mMcc = KInfocCommon.getMCC(mContext);
		}
		
		return mMcc;
	}

	public synchronized int getMNC(){
		
		if(mMnc == -1){
			mMnc = KInfocCommon.getMNC(mContext);
		}
		
		return mMnc;
	}
	
	public synchronized String getAndroidID(){
		
		if(":init".equalsIgnoreCase(mAndroidID)){
			mAndroidID = AbstractTracer.getAndroidID(mContext);
		}
		
		return mAndroidID;
	}
	
	public synchronized String getDeviceBrand(){
		
		if(":init".equalsIgnoreCase(mDeviceBrand)){
			mDeviceBrand = AbstractTracer.brand(mContext);
		}
		
		return mDeviceBrand;
	}
	
	public synchronized String getDeviceModel(){
		
		if(":init".equalsIgnoreCase(mDeviceModel)){
			mDeviceModel = AbstractTracer.model(mContext);
		}
		
		return mDeviceModel;
	}
	
	public synchronized int getChannel(){
		
		if(mChannel == -1){
			mChannel = CampaignTrackingReceiver_cm.getChannel(NiApplication.getAppContext());
		}
		
		return mChannel;
	}
	
	/**
	 * Unlike getChannel, this always re-reads, replacing any cached channel.
	 */
	public synchronized void freshChannel(){
		
		mChannel = CampaignTrackingReceiver_cm.getChannel(NiApplication.getAppContext());
	}
	
	// Refreshes the cached language when the system locale changes
	private BroadcastReceiver myReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			freshLanguage();
		}
    	
    };
	
	public synchronized String getmCurrentLanguage(){
		
		if(":init".equalsIgnoreCase(mCurrentLanguage)){
			mCurrentLanguage = AbstractTracer.getCurrentLanguange();
		}
		
		return mCurrentLanguage;
	}
	
	/**
	 * Overwrites the cache unconditionally, so the next getmCurrentLanguage returns the new
	 * locale's language.
	 */
	public void freshLanguage(){
		this.mCurrentLanguage = AbstractTracer.getCurrentLanguange();
	}
}
