/*
 * Shared state for background icon loading: the request queue, the drawable cache, a handler for
 * posting results, and weak references to the context and to the icon TypedArray that
 * IconLoadRunnable reads.
 */
package com.mivorio.dev295341.app292358;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class IconLoader
{
    /**
     * Created with the object, so it posts to the looper of the thread that builds the loader.
     */
    final Handler handler = new Handler();
    final IconLoadRunnable loadRunnable;
    WeakReference<Context> contextRef;
    WeakReference<TypedArray> iconsRef;
    final DrawableCache cache;
    final ArrayList queue;
    private int iconsResId;
    Thread thread;

    IconLoader(final DrawableCache cache, final Context context)
    {
        loadRunnable = new IconLoadRunnable(this, (byte)0);
        this.contextRef = null;
        this.iconsRef = null;
        this.iconsResId = 0;
        // The worker thread is created here but not started.
        this.thread = new Thread(loadRunnable);

        this.cache = cache;

        this.queue = new ArrayList();
        this.iconsResId = R.array.activity_000_icons;

        contextRef = new WeakReference<Context>(context);
        Resources res = context.getResources();
        if(res != null)
        {
            // Requires a non-null context; the array may later be collected, and reloadIcons
            // rebuilds it from iconsResId.
            iconsRef = new WeakReference<TypedArray>(res.obtainTypedArray(R.array.activity_000_icons));
        }
    }

    public final void recycleIcons()
    {
        if(iconsRef != null)
        {
            TypedArray taa = iconsRef.get();
            if(taa != null)
            {
                taa.recycle();
                iconsRef.clear();
            }
        }
    }

    public final void reloadIcons(Resources res)
    {
        // The old array is recycled before a new one is obtained.
        recycleIcons();
        if(res != null)
        {
            iconsRef = new WeakReference<TypedArray>(res.obtainTypedArray(iconsResId));
        }
    }
}
