// Stand-in for the Google Analytics v3 MapBuilder (kept under the name the app calls): builds the
// field map of one hit.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class av
{
    private final Map<String, String> map = new HashMap<String, String>();

    /** createEvent */
    public static av a(final String category, final String action, final String label, final Long value)
    {
        final av builder = new av();
        builder.map.put("&t", "event");
        builder.map.put("&ec", category);
        builder.map.put("&ea", action);
        builder.map.put("&el", label);
        builder.map.put("&ev", value == null ? null : value.toString());
        return builder;
    }

    /** createAppView */
    public static av b()
    {
        final av builder = new av();
        builder.map.put("&t", "appview");
        return builder;
    }

    /** build */
    public Map<String, String> a()
    {
        return new HashMap<String, String>(map);
    }
}
