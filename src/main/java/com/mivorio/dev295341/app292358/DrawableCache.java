/*
 * Contract for a drawable cache keyed by int icon index, used by IconLoader.
 */
package com.mivorio.dev295341.app292358;

import android.graphics.drawable.Drawable;

public abstract interface DrawableCache
{
    public abstract Drawable get(final int key);

    public abstract void put(final int key, final Drawable img);

    public abstract boolean contains(final int key);
}
