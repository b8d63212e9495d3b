package com.mivorio.dev295341.app292358;

import android.content.Context;

/**
 * Finds a resource of this app by its name.
 */
public class ResourceLookup {

    public ResourceLookup() {
    }

    /**
     * The id of the drawable with the given name, or 0 when there is none.
     */
    public int getDrawableId(final Context context, final String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
