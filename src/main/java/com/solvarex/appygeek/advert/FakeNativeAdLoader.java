/*
 * Native ad loader that writes no default ids and fails every load at once, inside the load call.
 */
package com.solvarex.appygeek.advert;

import android.content.Context;

public class FakeNativeAdLoader extends NativeAdLoaderBase
{
    public FakeNativeAdLoader(Context context)
    {
        super(context, 0, "Unknown");
    }

    public static void getDefaultParams(String[] pids)
    {
    }

    @Override
    protected void load(String pid, String apk)
    {
        notifyFailure();
    }
}
