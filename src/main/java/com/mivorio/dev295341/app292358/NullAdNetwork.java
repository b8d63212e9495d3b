/*
 * Ad network that never shows anything: it is not ready, its view and layout ids are 0, and
 * prepare, showAd and addAdView all return false, so a caller sees every attempt fail.
 */
package com.mivorio.dev295341.app292358;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullAdNetwork extends PanelActionBase
{
    @Override
    protected final boolean isReady()
    {
        return false;
    }

    @Override
    protected final int getAdViewId()
    {
        return 0;
    }

    @Override
    protected final int getLayoutId()
    {
        return 0;
    }

    @Override
    public final boolean prepare(final Activity activity)
    {
        return false;
    }

    @Override
    protected final boolean showAd(final Activity activity, final View v)
    {
        return false;
    }

    @Override
    public final boolean addAdView(final Activity activity, final ViewGroup viewgroup, final PanelView panelview)
    {
        return false;
    }
}
