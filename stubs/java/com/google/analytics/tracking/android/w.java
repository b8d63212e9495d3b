// Stand-in for the Google Analytics v3 GAServiceManager (kept under the name the app calls): a
// dispatch hands the hits kept so far on, here by dropping them.
package com.google.analytics.tracking.android;

public class w
{
    private static final w instance = new w();

    /** getInstance */
    public static w a()
    {
        return instance;
    }

    /** dispatch */
    public void c()
    {
        final p tracker = p.a((android.content.Context) null);
        tracker.sent.clear();
    }
}
