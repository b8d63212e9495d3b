// Stand-in for the Google Analytics v3 Tracker (kept under the name the app calls): it sends nothing
// anywhere, and keeps the fields set and the hits handed to it so that they can be read back.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class bi
{
    public final Map<String, String> fields = new HashMap<String, String>();
    public final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();

    /** set: a field for every later hit. */
    public void a(final String key, final String value)
    {
        fields.put(key, value);
    }

    /** send: one hit, with the fields set so far; none while the app is opted out. */
    public void a(final Map<String, String> hit)
    {
        if(ap.a(null).appOptOut)
        {
            return;
        }
        final Map<String, String> all = new HashMap<String, String>(fields);
        all.putAll(hit);
        sent.add(all);
    }
}
