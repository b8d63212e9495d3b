package com.mivorio.dev295341.app292358;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stands in for the LeadBolt ad SDK (AdFallbackChain's network7). No LeadBolt ad service can be
 * reached here, so no ad is ever ready, and showing or adding one reports false; it fills no view
 * (id View.NO_ID) and has no layout of its own.
 */
final class LeadBoltAdNetwork extends PanelActionBase
{
    @Override
    protected boolean isReady()
    {
        return false;
    }

    @Override
    protected int getAdViewId()
    {
        return View.NO_ID;
    }

    @Override
    protected int getLayoutId()
    {
        return 0;
    }

    @Override
    public boolean prepare(final Activity activity)
    {
        return false;
    }

    @Override
    protected boolean showAd(final Activity activity, final View v)
    {
        return false;
    }

    @Override
    public boolean addAdView(final Activity activity, final ViewGroup viewgroup, final PanelView panelview)
    {
        return false;
    }
}
