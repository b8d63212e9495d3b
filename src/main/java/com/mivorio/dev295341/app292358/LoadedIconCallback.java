package com.mivorio.dev295341.app292358;

import android.graphics.drawable.Drawable;

/**
 * Hands a request the icon just loaded, on the loader's handler thread.
 */
final class LoadedIconCallback implements Runnable
{
    private final IconRequest request;
    private final Drawable drawable;

    LoadedIconCallback(final IconLoadRunnable runnable, final IconRequest request, final Drawable drawable)
    {
        this.request = request;
        this.drawable = drawable;
    }

    @Override
    public final void run()
    {
        request.target.onLoaded(drawable);
    }
}
