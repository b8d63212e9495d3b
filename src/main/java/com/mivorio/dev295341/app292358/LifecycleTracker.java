// Stand-in for the ad service's lifecycle hooks: this app's configuration leaves them without an ad
// network, so setupLayout, onCreate, onPause, onDestroy, onRestart, onBackPressed and
// onBeforeStartActivity do nothing; start, resume and stop still go to AdFallbackChain.
package com.mivorio.dev295341.app292358;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * What every screen tells of its lifecycle: the ad networks follow the screens' start, resume and
 * stop.
 */
final class LifecycleTracker
{
    private LifecycleTracker()
    {
    }

    static void setupLayout(final Activity activity, final LinearLayout contentLayout)
    {
    }

    static void onCreate(final Activity activity)
    {
    }

    static void onStart(final Activity activity)
    {
        AdFallbackChain.dispatchStart(activity);
    }

    static void onResume(final Activity activity)
    {
        AdFallbackChain.dispatchResume(activity);
    }

    static void onPause(final Activity activity)
    {
    }

    static void onStop(final Activity activity)
    {
        AdFallbackChain.dispatchStop(activity);
    }

    static void onDestroy(final Activity activity)
    {
    }

    static void onRestart()
    {
    }

    static void onBackPressed(final Activity activity)
    {
    }

    /**
     * No interstitial is shown before the task, so it runs at once.
     */
    static void runTask(final Activity activity, final Runnable task)
    {
        task.run();
    }

    static void onBeforeStartActivity()
    {
    }
}
