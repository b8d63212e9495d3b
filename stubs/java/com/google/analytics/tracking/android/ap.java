// Stand-in for the Google Analytics v3 GoogleAnalytics singleton (kept under the name the app
// calls): holds the app's opt-out flag.
package com.google.analytics.tracking.android;

import android.content.Context;

public class ap
{
    private static ap instance;

    public boolean appOptOut;

    /** getInstance */
    public static synchronized ap a(final Context context)
    {
        if(instance == null)
        {
            instance = new ap();
        }
        return instance;
    }

    /** setAppOptOut: while set, the tracker's hits are dropped */
    public void b(final boolean optOut)
    {
        appOptOut = optOut;
    }
}
