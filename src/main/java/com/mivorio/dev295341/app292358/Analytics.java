/*
 * Routes analytics calls to up to three trackers, each behind its own switch: the analytics
 * library, LocalTracker, and a companion path that only reads TokenHolder.token. init must run
 * first, because sendEvent and setCustomDimension use the context it stores and do nothing while
 * that context is null. The user's choice lives in the default shared preferences under
 * enable_analytics. It is read by isAnalyticsEnabled and written by setAnalyticsEnabled and by the
 * preference screen that addAnalyticsPreferences builds.
 */
package com.mivorio.dev295341.app292358;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Analytics helpers with a user opt-out preference.
 */
public final class Analytics
{
    /**
     * Set by init and kept for the life of the process; the event methods that take no activity
     * argument use it.
     */
    private static Context       appContext  = null;

    /**
     * Feature switches checked by every entry point; isEnabled is true when any of them is set.
     */
    private static boolean gaEnabled = true;
    private static boolean localEnabled = false;
    private static boolean companionEnabled = false;

    static void init(final Context context)
    {
        appContext = context;

        if(gaEnabled)
        {
        }
        if(localEnabled)
        {
            LocalTracker.getInstance().attachContext(context);
        }
        if(companionEnabled)
        {
            final PrivateToken token = TokenHolder.token;
        }
    }

    static void applyOptOut(final Context context)
    {
        if(isEnabled())
        {
            // Passes !enabled, the same opt-out value that OptOutChangeListener sends when the box
            // changes.
            final boolean enabled = isAnalyticsEnabled(context);
            // Google Analytics with opt-out
            com.google.analytics.tracking.android.ap.a(context).b(!enabled);
        }
    }

    static boolean isAnalyticsEnabled(final Context context)
    {
        final boolean enabled;

        if(context != null)
        {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if(preferences != null)
            {
                // A missing key defaults to true, so users are opted in until they clear the box;
                // a null context or null preferences gives false.
                enabled = preferences.getBoolean("enable_analytics", true);
            }
            else
            {
                enabled = false;
            }
        }
        else
        {
            enabled = false;
        }

        return enabled;
    }

    static void setAnalyticsEnabled(final Context context, final boolean enable)
    {
        if(context != null)
        {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if(preferences != null)
            {
                final SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("enable_analytics", enable);
                // commit returns only after the write, and its success result is ignored.
                edit.commit();
            }
        }
    }

    static void addAnalyticsPreferences(final SherlockPreferenceActivity activity)
    {
        if(isEnabled())
        {
            // Add the preference for this user to control their privacy on GA
            activity.addPreferencesFromResource(R.xml.analytics_prefs);

            // The preference or the shared preferences may be missing, so check for null.
            final CheckBoxPreference analyticsCheckBox = (CheckBoxPreference) activity.findPreference("enable_analytics");
            if(analyticsCheckBox != null)
            {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                if(preferences != null)
                {
                    // A Preference holds one change listener, so a later call below replaces this
                    // one when localEnabled or companionEnabled is set.
                    analyticsCheckBox.setOnPreferenceChangeListener(new OptOutChangeListener(activity));

                    if(localEnabled)
                    {
                        analyticsCheckBox.setOnPreferenceChangeListener(new LocalTrackingPrefListener());
                    }
                    else if(companionEnabled)
                    {
                        analyticsCheckBox.setOnPreferenceChangeListener(new CompanionTrackingPrefListener());
                    }
                }
            }
        }
    }

    static void onActivityStart(final Activity activity)
    {
        if(gaEnabled)
        {
            // Takes the activity as context rather than appContext, so it does not depend on init.
            com.google.analytics.tracking.android.p.a((Context) activity).a();
        }
        if(localEnabled)
        {
            LocalTracker.getInstance().activityStarted();
        }
        if(companionEnabled)
        {
            final PrivateToken token = TokenHolder.token;
        }
    }

    /**
     * Reports the screen to each enabled tracker; the library gets the activity itself, while
     * LocalTracker gets screenName.
     */
    static void trackScreen(final Activity activity, final String screenName)
    {
        if(gaEnabled)
        {
            com.google.analytics.tracking.android.p.a((Context) activity).a(activity);
        }
        if(localEnabled)
        {
            LocalTracker.getInstance().logScreen(screenName);
        }
        if(companionEnabled)
        {
            final PrivateToken token = TokenHolder.token;
        }
    }

    /**
     * The screen's stop, the counterpart of trackScreen.
     */
    static void endSession(final Activity activity)
    {
        if(gaEnabled)
        {
            com.google.analytics.tracking.android.p.a((Context) activity).b(activity);
        }
    }

    /**
     * Local-only view log with no library counterpart; does nothing when localEnabled is off.
     */
    static void trackLocalScreen(String screenName)
    {
        if(localEnabled)
        {
            LocalTracker.getInstance().logView(screenName);
        }
    }

    /**
     * Sends one event with a null fourth argument to the library, but only after init has stored
     * appContext.
     */
    static void sendEvent(final String category, final String event, final String label)
    {
        if(gaEnabled && appContext != null)
        {
            com.google.analytics.tracking.android.bi instance = com.google.analytics.tracking.android.p.a(appContext);
            instance.a(com.google.analytics.tracking.android.av.a(category, event, label, null).a());
        }
    }

    static void trackLocalEvent(final String category, final String event, final String label)
    {
        if (localEnabled)
        {
            LocalTracker.getInstance();
            // Events are dropped while LocalTracker reports that the user opted out.
            if (!LocalTracker.isOptedOut())
            {
                LocalTracker.getInstance().logEvent(category, event, label, null);
            }
        }
    }

    /**
     * Fan-out in a fixed order: library event, then local event, then the companion token hook.
     */
    static void sendEventAll(final String category, final String event, final String label)
    {
        sendEvent(category, event, label);
        trackLocalEvent(category, event, label);
        claimToken();
    }

    static void setCustomDimension(final String customDimension)
    {
        if(gaEnabled && appContext != null)
        {
            com.google.analytics.tracking.android.bi instance = com.google.analytics.tracking.android.p.a(appContext);
            // The dimension is stored on the tracker under the literal key &cd, and then the
            // result of av.b().a() is passed to the tracker.
            instance.a("&cd", customDimension);
            instance.a(com.google.analytics.tracking.android.av.b().a());
        }
    }

    static boolean isEnabled()
    {
        return gaEnabled || localEnabled || companionEnabled;
    }

    static void releaseToken()
    {
        if(companionEnabled)
        {
            final PrivateToken token = TokenHolder.token;
        }
    }

    static void claimToken()
    {
        if(companionEnabled)
        {
            final PrivateToken token = TokenHolder.token;
        }
    }

    /**
     * Fixed-label event helpers that share one category; each goes to every enabled tracker
     * through sendEventAll.
     */
    static void adMobClicked()
    {
        sendEventAll("AdMob", "Clicked", null);
    }

    static void adMobReceived()
    {
        sendEventAll("AdMob", "Received", null);
    }

    static void adMobFailed()
    {
        sendEventAll("AdMob", "Failed (Nothing Received)", null);
    }
}
