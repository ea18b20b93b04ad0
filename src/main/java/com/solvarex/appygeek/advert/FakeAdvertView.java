/*
 * Provider with id 0 and name "Unknown" that never shows anything: getView returns null,
 * getDefaultParams writes nothing, and each load reports failure 100 ms later rather than during
 * the call.
 */
package com.solvarex.appygeek.advert;

import android.content.Context;
import android.view.View;

public class FakeAdvertView extends AdvertView
{
    public FakeAdvertView(Context context, int type)
    {
        super(context, 0, "Unknown", type);
    }

    public static void getDefaultParams(String[] pids, int placement)
    {
    }

    @Override
    protected View getView()
    {
        return null;
    }

    @Override
    protected void load(String pid, String apk)
    {
        // Always fails, after a short delay
        postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                notifyFailure();
            }
        }, 100);
    }
}
