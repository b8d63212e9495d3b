/*
 * Passes the checkbox's new state to the analytics library as an opt-out flag, the negation of the
 * boxed Boolean, and returns true so the preference stores the new value.
 */
package com.mivorio.dev295341.app292358;

import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

final class OptOutChangeListener implements Preference.OnPreferenceChangeListener
{
    final SherlockPreferenceActivity activity;

    OptOutChangeListener(final SherlockPreferenceActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceChange(final Preference preference, final Object newValue)
    {
        final boolean enableAnalytics = ((Boolean) newValue);
        final boolean optOut = !enableAnalytics;
        com.google.analytics.tracking.android.ap.a(activity).b(optOut);
        return true;
    }
}
