/*
 * Reacts to the analytics checkbox when the companion path is on. On opt-out the Disabled event
 * goes out before the library call; on opt-in the Enabled event is sent. Returning true lets the
 * new value be saved.
 */
package com.mivorio.dev295341.app292358;

import android.preference.Preference;

final class CompanionTrackingPrefListener implements Preference.OnPreferenceChangeListener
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
        final PrivateToken token = TokenHolder.token;
        if(!optOut)
        {
            Analytics.sendEventAll("Analytics", "Enabled in Prefs", null);
        }
        return true;
    }
}
