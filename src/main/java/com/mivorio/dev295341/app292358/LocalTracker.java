/*
 * Logs usage entries (start, screen, view, event) to the Android log under the tag LocalTracker,
 * but only after a context has been attached and while the opt-out flag is off.
 */
package com.mivorio.dev295341.app292358;

import android.content.Context;

/**
 * The app's own usage log. Analytics reaches it only while its local path is switched on.
 */
final class LocalTracker
{
    /**
     * Static, so setOptOut called on any instance changes it for all of them, and isOptedOut reads
     * it without needing an instance.
     */
    private static boolean optedOut = false;

    private Context context;

    LocalTracker(final byte unused)
    {
    }

    static LocalTracker getInstance()
    {
        return LocalTrackerHolder.tracker;
    }

    static boolean isOptedOut()
    {
        return optedOut;
    }

    void setOptOut(final boolean optOut)
    {
        optedOut = optOut;
    }

    void attachContext(final Context context)
    {
        this.context = context;
    }

    void activityStarted()
    {
        log("start", null);
    }

    void logScreen(final String screenName)
    {
        log("screen", screenName);
    }

    void logView(final String screenName)
    {
        log("view", screenName);
    }

    void logEvent(final String category, final String event, final String label, final Long value)
    {
        log("event", category + "/" + event + "/" + label);
    }

    private void log(final String kind, final String text)
    {
        // Entries logged before attachContext, or while opted out, are dropped rather than kept
        // for later.
        if(!optedOut && context != null)
        {
            android.util.Log.i("LocalTracker", kind + (text != null ? ": " + text : ""));
        }
    }
}
