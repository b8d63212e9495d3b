package com.mivorio.dev295341.app292358;

import android.app.Activity;

/**
 * Stands in for the SDK of the chain's ad network 13 (position network13 of AdFallbackChain). No ad
 * service can be reached here, so there is no session to start, resume or stop.
 */
final class AdNetwork13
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
