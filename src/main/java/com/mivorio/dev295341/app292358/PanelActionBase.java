package com.mivorio.dev295341.app292358;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network as the fallback chain sees it. When it is tried as a fallback, callback points
 * back at the chain and fallback is set.
 */
public abstract class PanelActionBase
{
    ActivityCallback callback;
    boolean fallback;

    protected abstract boolean isReady();

    /** Id of the view, under the ad container, that showAd fills. */
    protected abstract int getAdViewId();

    protected abstract int getLayoutId();

    public abstract boolean prepare(Activity activity);

    protected abstract boolean showAd(Activity activity, View v);

    public abstract boolean addAdView(Activity activity, ViewGroup viewgroup, PanelView panelview);

    /** The host screen's lifecycle; a network with no session to follow ignores it. */
    public void onStart(final Activity activity)
    {
    }

    public void onResume(final Activity activity)
    {
    }

    public void onStop(final Activity activity)
    {
    }
}
