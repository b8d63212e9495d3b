package com.mivorio.dev295341.app292358;

import android.app.Activity;

/**
 * Stands in for the SDK of the chain's ad network 1 (position network1 of AdFallbackChain). No ad
 * service can be reached here, so there is no session to start, resume or stop.
 */
final class AdNetwork1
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
