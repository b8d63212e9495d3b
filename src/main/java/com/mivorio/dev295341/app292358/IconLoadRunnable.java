/*
 * Background worker for IconLoader that drains its request queue. Each index is served from the
 * cache when present; otherwise the drawable is read from the icon TypedArray, cached, and posted
 * through the loader's handler.
 */
package com.mivorio.dev295341.app292358;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class IconLoadRunnable implements Runnable
{
    final IconLoader loader;

    private IconLoadRunnable(IconLoader loader)
    {
        this.loader = loader;
    }

    IconLoadRunnable(IconLoader loader, byte unused)
    {
        this(loader);
    }

    @Override
    public final void run()
    {
        // Locks on this runnable, so two threads running it cannot drain the queue at the same
        // time.
        synchronized (this)
        {
            while(loader.queue.size() > 0)
            {
                IconRequest request =(IconRequest) loader.queue.remove(0);
                if(request != null)
                {
                    // Both checks are needed: LruDrawableCache.contains only looks at the bitmap,
                    // while get also needs a live context, so contains can be true while get
                    // returns null.
                    if(loader.cache.contains(request.resId) && loader.cache.get(request.resId) != null)
                    {
                        // already in the cache
                        loader.handler.post(new CachedIconCallback(this, request));
                    }
                    else
                    {
                        Context context = null;
                        if(loader.contextRef != null)
                        {
                            context = loader.contextRef.get();
                        }
                        TypedArray resources = null;
                        if(loader.iconsRef != null)
                        {
                            resources = loader.iconsRef.get();
                        }
                        // The icon array is held weakly and may have been recycled or collected;
                        // it is rebuilt from the context's resources, which needs the context to
                        // still exist.
                        if(resources == null && context != null)
                        {
                            loader.reloadIcons(context.getResources());
                            if(loader.iconsRef != null)
                            {
                                resources = loader.iconsRef.get();
                            }
                        }

                        // Valid indexes run from 0 up to both the array length and 16777215; for a
                        // 10-entry array, index 10 or -1 is dropped without any callback.
                        if(context != null && resources != null && request != null && request.resId >= 0
                                && request.resId < 16777215 && request.resId < resources.length())
                        {
                            // A missing resource is swallowed, so that request gets no callback.
                            try
                            {
                                final Drawable drawable = resources.getDrawable(request.resId);
                                if(drawable != null)
                                {
                                    loader.cache.put(request.resId, drawable);
                                    // Results are posted rather than delivered here, so targets
                                    // run on the handler's thread.
                                    loader.handler.post(new LoadedIconCallback(this, request, drawable));
                                }
                            }
                            catch(Resources.NotFoundException e)
                            {

                            }
                        }
                    }
                }
            }
        }
    }
}
