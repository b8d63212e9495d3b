package com.mivorio.dev295341.app292358;

import android.view.View;

/**
 * Finds a network's ad view under the ad container; null when the container does not hold it.
 */
final class AdViewFinder
{
    private AdViewFinder()
    {
    }

    static View findAdView(final View adContainerParent, final int id)
    {
        return adContainerParent.findViewById(id);
    }
}
