// Stand-in for the Google Analytics v3 EasyTracker (kept under the name the app calls): one tracker
// for the app, which records the screens started and stopped as app-view hits.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class p extends bi
{
    private static p instance;

    /** getInstance */
    public static synchronized p a(final Context context)
    {
        if(instance == null)
        {
            instance = new p();
        }
        return instance;
    }

    /** the app was started */
    public void a()
    {
        a(av.b().a());
    }

    /** activityStart: an app view of the activity's screen */
    public void a(final Activity activity)
    {
        final Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "appview");
        hit.put("&cd", activity.getClass().getName());
        a(hit);
    }

    /** activityStop */
    public void b(final Activity activity)
    {
    }
}
