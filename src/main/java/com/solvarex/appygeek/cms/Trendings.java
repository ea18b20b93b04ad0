package com.solvarex.appygeek.cms;

import android.content.Context;

/**
 * Trends change from one session to the next: each session start drops the cached flows of
 * the trending articles (-1017) and trending topics tags.
 */
public final class Trendings
{
    public static void initialize(final Context context)
    {
        final Context app = context.getApplicationContext();
        new Thread("Trendings")
        {
            @Override
            public void run()
            {
                Cache.saveFlow(app, Tag.makeTag(-1017, null, 0, null), null);

                int topicsId = API.getTagId(-1019);
                if (topicsId != 0)
                    Cache.saveFlow(app, Tag.makeTag(topicsId, null, 0, null), null);
            }
        }.start();
    }
}
