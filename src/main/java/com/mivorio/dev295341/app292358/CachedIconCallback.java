package com.mivorio.dev295341.app292358;

/**
 * Hands a request the icon already in the loader's cache, on the loader's handler thread.
 */
final class CachedIconCallback implements Runnable
{
    private final IconLoadRunnable runnable;
    private final IconRequest request;

    CachedIconCallback(final IconLoadRunnable runnable, final IconRequest request)
    {
        this.runnable = runnable;
        this.request = request;
    }

    @Override
    public final void run()
    {
        request.target.onLoaded(runnable.loader.cache.get(request.resId));
    }
}
