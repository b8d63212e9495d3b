/*
 * Brings the cache service's per-item records for the host's playlist in line with external
 * storage and with the audio service's playback, off the UI thread. doInBackground returns whether
 * any record was changed, and onPostExecute refreshes the list adapter only in that case. With an
 * audio service bound it clears stale cached flags, starts downloads for queued remote items,
 * resets stale PLAYING or STREAMING records to STOPPED and stamps the current item's status.
 * Without one, only the cached flags are checked. Cancellation is checked before each item.
 */
package com.mivorio.dev295341.app292358;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * <p>Updates the cache state of the current playlist tracks based on the storage and the current playback state</p>
 */
final class CacheStateSyncTask extends AsyncTask {
    final CacheSyncHost activity;

    public CacheStateSyncTask(final CacheSyncHost activity) {
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Sync the status of items in the cache
        boolean statusChanged = false;

        // Both the playlist and the cache service are needed; if either is null nothing is
        // touched, false is returned and no refresh follows.
        if (activity.getPlaylist() != null && activity.getAudioCacheService() != null) {
            // test the storage state
            boolean storageWritable = StorageChecker.isExternalStorageAvailable();
            boolean storageReadable = StorageChecker.isExternalStorageReadable();

            // if the audio service is running then also sync the playing state of the items
            if (activity.getAudioService() != null) {
                boolean isSamePlaylist = activity.getPlaylist().isSamePlaylist(activity.getAudioService().getPlaylist());
                // isCurrentItem is acted on only together with isSamePlaylist, so the item it is
                // compared with here has no effect when the service plays another playlist.
                AudioItem currentItem = isSamePlaylist ? activity.getAudioService().getCurrentItem() : AudioItem.empty();

                final int count = activity.getPlaylist().size();
                // The count is read once, while the playlist is fetched from the host again for
                // each item.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = activity.getPlaylist().getItem(i);
                    if (audioItem != null) {
                        String itemKey = audioItem.getUri();
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        if (activity.getAudioCacheService().contains(itemKey)) {
                            CacheItem cacheItem = activity.getAudioCacheService().getItem(itemKey);

                            // The cached flag is kept only when storage is writable and its file is
                            // still on disk; in every other case it is cleared.
                            if (cacheItem.isCached() && !(storageWritable && activity.cachedFileExists(itemKey))) {
                                // Example: a record marked cached whose file is gone, or any
                                // cached record while storage is not writable, loses its cached
                                // flag.
                                activity.getAudioCacheService().setCached(itemKey, false);
                                statusChanged = true;
                            }

                            CacheStatus cacheStatus = cacheItem.getStatus();

                            if (storageReadable && cacheStatus == CacheStatus.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.getTrackType().isLiveStream()) {
                                    // Live streams and local items are never downloaded, and
                                    // starting a download does not mark the result as changed.
                                    activity.getAudioCacheService().download(audioItem.getUri(), false, false);
                                }
                            } else if ((cacheStatus == CacheStatus.PLAYING || cacheStatus == CacheStatus.STREAMING) && (!isSamePlaylist || !isCurrentItem)) {
                                // Example: an item still marked PLAYING after the service moved to
                                // another item, or to another playlist, is reset to STOPPED.
                                activity.getAudioCacheService().setStatus(itemKey, CacheStatus.STOPPED);
                                statusChanged = true;
                            }
                        }

                        // if it is the current item that is playing or paused we set the status
                        if (isSamePlaylist && isCurrentItem) {
                            // The status is set on each pass while the current item plays or is
                            // paused, so the result is true and the list refreshes on every run
                            // during playback.
                            if (activity.getAudioService().isPlaying()) {
                                if (activity.getAudioService().isStreaming()) {
                                    activity.getAudioCacheService().setStatus(itemKey, CacheStatus.STREAMING);
                                    statusChanged = true;
                                } else {
                                    activity.getAudioCacheService().setStatus(itemKey, CacheStatus.PLAYING);
                                    statusChanged = true;
                                }
                            } else if (activity.getAudioService().isPaused()) {
                                activity.getAudioCacheService().setStatus(itemKey, CacheStatus.PAUSED);
                                statusChanged = true;
                            }
                        }
                    }
                }
            } else {
                // without the audio service only the cached flags are checked
                final int count = activity.getPlaylist().size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = activity.getPlaylist().getItem(i);
                    if (audioItem != null) {
                        String itemKey = audioItem.getUri();

                        if (activity.getAudioCacheService().contains(itemKey)) {
                            CacheItem cacheItem = activity.getAudioCacheService().getItem(itemKey);
                            if (cacheItem.isCached() && !(storageWritable && activity.cachedFileExists(itemKey))) {
                                activity.getAudioCacheService().setCached(itemKey, false);
                                statusChanged = true;
                            }
                        }
                    }
                }
            }
        }

        // The raw AsyncTask passes results as Object, so the flag is boxed here and unboxed in
        // onPostExecute.
        return new Boolean(statusChanged);
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean statusChanged = (Boolean) result;
        // A task cancelled after its background work leaves the list untouched.
        if (!isCancelled() && statusChanged) {
            // The host's list adapter must be a BaseAdapter, or this cast throws.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // nothing to clean up
    }
}
