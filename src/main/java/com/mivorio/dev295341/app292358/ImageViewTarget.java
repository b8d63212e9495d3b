/*
 * Sets a loaded drawable on an ImageView only if the view still carries the Integer tag given at
 * construction. The tag is then cleared, so a second load for the same tag is ignored, and a view
 * retagged 7 ignores a load made for tag 5.
 */
package com.mivorio.dev295341.app292358;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

public final class ImageViewTarget implements DrawableTarget
{
    private final SoftReference<ImageView> viewRef;
    private final int expectedTag;

    public ImageViewTarget(final ImageView view, final int tag)
    {
        viewRef = new SoftReference<ImageView>(view);
        this.expectedTag = tag;
    }

    @Override
    public final void onLoaded(final Drawable image)
    {
        ImageView view = viewRef.get();
        if(view != null)
        {
            Object tag = view.getTag();
            if(tag != null && tag instanceof Integer && ((Integer) tag) == expectedTag)
            {
                view.setTag(null);
                view.setImageDrawable(image);
            }
        }
    }
}
