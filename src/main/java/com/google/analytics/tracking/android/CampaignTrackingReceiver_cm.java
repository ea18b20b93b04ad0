/*
 * Handles install-referrer broadcasts: onReceive checks the action and the referrer extra, then
 * passes the referrer both to a background CampainThread and to Stats.onTracker. The thread
 * URL-decodes the referrer as GBK, stores the whole decoded string, derives a numeric channel from
 * utm_source, a deep-link content id from utm_content, and a pid#af_sub1#af_sub2 string. All
 * values are kept in the private ".ch" shared preferences, which getChannel, setChannel, setMeta
 * and setCN2 read and write with synchronous commit.
 */
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.cm.kinfoc.CH;
import com.cm.kinfoc.KInfocClient;
import com.cm.kinfoc.NewsPublicDataHelper;
import com.cm.kinfoc.ServiceConfigManager;
import com.cm.kinfoc.api.CnParser;
import com.solvarex.appygeek.stats.Stats;

import java.net.URLDecoder;

public class CampaignTrackingReceiver_cm extends BroadcastReceiver {
    public static String ORION_URL = "http://sdk.tracking.example/postback/ds/?tid=";
    
    /**
     * Takes the raw utm_source text of the latest referrer whose value parsed as an integer; it is
     * written from the worker thread.
     */
    private String newChannleId = "";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("gp", "action:" + action);
        // A null or empty action ends handling before the referrer extra is read.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        
        Log.i("gp", "CampaignTrackingReceiver comed.");
        
        String campaign = intent.getStringExtra("referrer");
        
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) &&
            campaign != null && context != null) {
            Log.i("gp", campaign);
            
            // Decoding and the preference writes run off the main thread, so onReceive returns
            // without waiting for them.
            CampainThread thread = new CampainThread(context, campaign);
            thread.start();

            // The app's own trackers (Adjust, AppsFlyer) take the referrer too.
            Stats.onTracker(context, intent);
        } else {
            // Ignore broadcasts that don't contain a campaign string
            Log.i("gp", "param error");
        }
    }
    
    /**
     * Static synchronized locks on the class, so concurrent setChannel calls run one after
     * another; the header invalidation and channel refresh follow the commit so they see the new
     * id.
     */
    public synchronized static void setChannel(Context context, int chid) {
      SharedPreferences ssPref;
      ssPref = context.getSharedPreferences(".ch", Context.MODE_PRIVATE);
      ssPref.edit().putInt(":chid", chid).commit();
      
      KInfocClient.getInstance().setPublicHeaderInvalidate();
      NewsPublicDataHelper.getInstance(context).freshChannel();
    }
    
    public static int getChannel(Context context) {
      SharedPreferences ssPref;
      ssPref = context.getSharedPreferences(".ch", Context.MODE_PRIVATE);
      int channelid = ssPref.getInt(":chid", 0);
      
      // A stored 0 counts as unset, so the CnParser value is persisted; if that value is also 0,
      // every later call asks CnParser again.
      if (0 == channelid) {
          // Fall back to the channel id resolved by CnParser
          channelid = CnParser.getInstance(context).getCN();
          ssPref.edit().putInt(":chid", channelid).commit();
      }
      
      return channelid;
    }
    
    public static void setMeta(Context context, String pref) {
      SharedPreferences ssPref;
      ssPref = context.getSharedPreferences(".ch", Context.MODE_PRIVATE);
      // Stores the entire decoded referrer under this key, not only the utm_source value.
      ssPref.edit().putString(":utm_source", pref).commit();
    }
    
    public static void setCN2(Context context, String cn2) {
    	SharedPreferences ssPref;
    	ssPref = context.getSharedPreferences(".ch", Context.MODE_PRIVATE);
    	ssPref.edit().putString(":gp_cn2", cn2).commit();
    }
    
    
    
    private void utm_source(Context context, String campaignDecode) {
        // Matches the text "utm_source=" anywhere in the string; for "utm_source=105&utm_medium=x"
        // the value is "105", giving channel 105.
        String[] utm_sourceSplit = campaignDecode.split("utm_source=");
        if (utm_sourceSplit.length > 1) {
            String[] source = utm_sourceSplit[1].split("&");
            if (source.length > 0) {
                int channelId;

                try {
                    channelId = Integer.valueOf(source[0]);

                    newChannleId = source[0];

                    // Keep old channel if the old one is not default channel
                    int oldChid = CampaignTrackingReceiver_cm.getChannel(context);
                    // Example: a stored channel of 200 that is not the default wins over a
                    // referrer value of 105; when the stored id equals the default channel, 105
                    // replaces it.
                    if (channelId != oldChid && oldChid != CH.getDefaultChannelId()) {
                        channelId = oldChid;
                    }

                    CampaignTrackingReceiver_cm.setChannel(context, channelId);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class CampainThread extends Thread {

        private Context mCtx = null;
        private String mCampaign = null;

        public CampainThread(Context context, String campaign) {
            mCtx = context;
            mCampaign = campaign;
        }

        public void run() {
            try {
                String campaignDecode;
                // An unsupported charset or malformed escape throws here, and the catch below
                // skips every remaining step.
                campaignDecode = URLDecoder.decode(mCampaign, "GBK");
                Log.i("gp", "DECODE: " + campaignDecode);
                CampaignTrackingReceiver_cm.setMeta(mCtx, campaignDecode);

                if (!TextUtils.isEmpty(campaignDecode)) {
                    utm_source(mCtx, campaignDecode);
                }
                // Each getParam call decodes the referrer again and rewrites the stored meta
                // string.
                String contentid = getParam("utm_content", "");
                Log.d("gp", "DECODE: " + "contentId = " + contentid);
                if (!TextUtils.isEmpty(contentid)) {
                ServiceConfigManager.getInstanse(mCtx).setDeepLinkNewsContentId(contentid);
                }

                // Keep the last install referrer's pid and af_sub values
                String pid = getParam("pid", "N/A");
                String af_sub1 = getParam("af_sub1", "N/A");
                String af_sub2 = getParam("af_sub2", "N/A");
                // Absent parameters fall back to "N/A", so a referrer without them stores
                // "N/A#N/A#N/A".
                setCN2(mCtx, pid+"#"+af_sub1+"#"+af_sub2);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the text after the first "paramName=" up to the next '&', or def when the name
         * is absent, the value is empty or decoding fails; for "pid=abc&af_sub1=" pid yields "abc"
         * and af_sub1 yields def.
         */
        String getParam(String paramName, String def) {
            String ret = def;
            try {
                String campaignDecode;
                campaignDecode = URLDecoder.decode(mCampaign, "GBK");
                Log.i("gp", "DECODE: " + campaignDecode);
                CampaignTrackingReceiver_cm.setMeta(mCtx, campaignDecode);

                if (!TextUtils.isEmpty(campaignDecode)) {
                    // String.split reads its argument as a regular expression; the names passed
                    // here contain only letters, digits and underscores, so they match literally.
                    String[] paramSplit = campaignDecode.split(paramName + "=");
                    if (paramSplit.length > 1) {
                        String[] valueSplit = paramSplit[1].split("&");
                        if (valueSplit.length > 0 && !TextUtils.isEmpty(valueSplit[0])) {
                            ret = valueSplit[0];
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }
    }
}
