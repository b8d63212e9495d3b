/*
 * Adapts an LruCache of bitmaps, keyed by the decimal string of an int, to the DrawableCache
 * contract. Drawables are turned into bitmaps on put and back into BitmapDrawables on get.
 */
package com.mivorio.dev295341.app292358;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

public final class LruDrawableCache implements DrawableCache
{
    private final LruCache cache;
    private WeakReference contextRef;

    public LruDrawableCache(final Context context)
    {
        contextRef = null;
        this.cache = new LruCache(context);
        contextRef = new WeakReference(context);
    }

    @Override
    public final Drawable get(final int key)
    {
        // Key 42 becomes the string 42, matching the key used by put and contains.
        Bitmap bitmap = (Bitmap) this.cache.get(Integer.toString(key));
        Resources res = null;
        if(contextRef != null)
        {
            Context context = (Context) contextRef.get();
            if(context != null)
            {
                res = context.getResources();
            }
        }

        // A new BitmapDrawable is built on every hit; if the context is gone, the bitmap stays
        // cached but null is returned.
        if(bitmap != null && res != null)
        {
            return new BitmapDrawable(res, bitmap);
        }

        return null;
    }

    @Override
    public final void put(final int key, final Drawable image)
    {
        final Bitmap bitmap;
        if(image instanceof BitmapDrawable)
        {
            bitmap = ((BitmapDrawable) image).getBitmap();
        }
        else
        {
            // Non-bitmap drawables are drawn into a new ARGB_8888 bitmap at their intrinsic size.
            // Sizes of 0 or less, such as -1 for a drawable with no intrinsic size, become 1,
            // giving at least a 1x1 bitmap.
            int width;
            int height;
            width = image.getIntrinsicWidth();
            if(width <= 0)
            {
                width = 1;
            }
            height = image.getIntrinsicHeight();
            if(height <= 0)
            {
                height = 1;
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            image.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            image.draw(canvas);
        }

        if(bitmap != null)
        {
            this.cache.set(Integer.toString(key), bitmap);
        }
    }

    @Override
    public final boolean contains(final int key)
    {
        // Looks only at the bitmap and, unlike get, needs no context.
        return this.cache.get(Integer.toString(key)) != null;
    }
}
