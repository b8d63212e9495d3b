/*
 * Handles the analytics checkbox when local tracking is on. On opt-out the Disabled event is sent
 * before LocalTracker is set to opted out; on opt-in LocalTracker is re-enabled before the Enabled
 * event. Returning true lets the value be saved.
 */
package com.mivorio.dev295341.app292358;

import android.preference.Preference;

final class LocalTrackingPrefListener implements Preference.OnPreferenceChangeListener
{
    @Override
    public final boolean onPreferenceChange(final Preference preference, final Object newValue)
    {
        final boolean enableAnalytics = ((Boolean) newValue);
        final boolean optOut = !enableAnalytics;
        if(optOut)
        {
            Analytics.sendEventAll("Analytics", "Disabled in Prefs", null);
            com.google.analytics.tracking.android.w.a().c();
        }
        LocalTracker.getInstance().setOptOut(optOut);
        if(!optOut)
        {
            Analytics.sendEventAll("Analytics", "Enabled in Prefs", null);
        }
        return true;
    }
}
