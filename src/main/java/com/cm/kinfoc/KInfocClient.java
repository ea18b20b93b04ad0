/*
 * A process-wide singleton that turns each record into a form body and hands it to KHttpPoster.
 * init must run first, since reportData drops every record while no context is set; records are
 * also dropped without the network permission or a usable url. The public header is built once
 * from newsrepublicsohu_public and reused until setPublicHeaderInvalidate clears it.
 */
package com.cm.kinfoc;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.cm.infoc.newsrepublicsohu_public;
import com.solvarex.appygeek.cms.API;

/**
 * Sends the records: each one is posted with the public header to the "infoc" url the content
 * server gives, once the user allows network access.
 */
public class KInfocClient {

    private static KInfocClient sInstance;

    private final IHttpSender mSender = new KHttpPoster();
    private Context mContext;
    // The public header as sent, rebuilt after setPublicHeaderInvalidate
    private String mHeader;

    public static synchronized KInfocClient getInstance() {
        if (sInstance == null) {
            sInstance = new KInfocClient();
        }
        return sInstance;
    }

    private KInfocClient() {
    }

    public synchronized void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public synchronized void setPublicHeaderInvalidate() {
        mHeader = null;
    }

    public synchronized void reportData(final String table, String data) {
        // A record dropped here is lost, not queued for a later try.
        if (mContext == null || !ChooseCallerHelper.getInstance().hasAccessNetworkPerm()) {
            return;
        }
        String url = API.getUrl("infoc");
        // A bare scheme is taken to mean no infoc url is configured, so the record is dropped.
        if (url.equals("http://")) {
            Log.w("kinfoc", "no infoc url, " + table + " dropped");
            return;
        }
        if (mHeader == null) {
            mHeader = newsrepublicsohu_public.getInstance(mContext).toInfocString();
        }
        // Each part is URL-encoded so an '&' or '=' inside the table, header or data cannot split
        // the form fields.
        String body = "table=" + Uri.encode(table) + "&public=" + Uri.encode(mHeader) + "&data=" + Uri.encode(data);
        if (KInfocUtil.debugLog) {
            Log.d("kinfoc", "report " + table + ": " + data);
        }
        mSender.httpPost(new KHttpData(body.getBytes()), url, new OnResultListener() {

            @Override
            public void onResult(boolean success) {
                if (!success) {
                    Log.w("kinfoc", "report " + table + " failed");
                }
            }
        });
    }
}
