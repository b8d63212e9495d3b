// Stand-in for the ad service's banner hook: this app's configuration leaves it without an ad network,
// so setup does nothing.
package com.mivorio.dev295341.app292358;

import android.app.Activity;

/**
 * The banner each list screen sets up; no banner network is configured in this build.
 */
final class BannerHelper
{
    private BannerHelper()
    {
    }

    static void setup(final Activity activity)
    {
    }
}
