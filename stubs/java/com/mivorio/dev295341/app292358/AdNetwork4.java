package com.mivorio.dev295341.app292358;

import android.app.Activity;

/**
 * Stands in for the SDK of the chain's ad network 4 (position network4 of AdFallbackChain). No ad
 * service can be reached here, so there is no session to start, resume or stop.
 */
final class AdNetwork4
{
    void onStart(final Activity activity)
    {
    }

    void onResume(final Activity activity)
    {
    }

    void onStop(final Activity activity)
    {
    }
}
