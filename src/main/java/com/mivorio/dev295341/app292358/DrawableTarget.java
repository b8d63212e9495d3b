/*
 * Callback for a loaded drawable, such as ImageViewTarget.
 */
package com.mivorio.dev295341.app292358;

import android.graphics.drawable.Drawable;

public abstract interface DrawableTarget
{
    public abstract void onLoaded(final Drawable image);
}
