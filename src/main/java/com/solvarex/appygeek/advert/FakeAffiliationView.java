/*
 * Affiliation provider that never loads: it offers an empty FrameLayout as its view, writes no
 * default ids, and reports failure synchronously inside each load call.
 */
package com.solvarex.appygeek.advert;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class FakeAffiliationView extends AffiliationView
{
    private View m_adview;

    public FakeAffiliationView(Context context)
    {
        super(context, 0, "Unknown");

        m_adview = new FrameLayout(getContext());
    }

    public static void getDefaultParams(String[] pids, int placement)
    {
    }

    @Override
    protected View getView()
    {
        return m_adview;
    }

    @Override
    protected void load(String pid, String apk)
    {
        notifyFailure();
    }
}
