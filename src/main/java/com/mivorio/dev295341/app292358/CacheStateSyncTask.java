package com.mivorio.dev295341.app292358;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * <p>Updates the cache state of the current playlist tracks based on the storage and the current playback state</p>
 */
final class CacheStateSyncTask extends AsyncTask {
    /**
     * Runs off the UI thread and reads the activity's playlist and services directly. Returns
     * whether any status changed, so the list is redrawn only when needed.
     */
    final Podcast17352 activity;

    public CacheStateSyncTask(final Podcast17352 activity) {
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Sync the status of items in the cache
        boolean statusChanged = false;

        if (activity.playlist != null && activity.audioCacheService != null) {
            // test the storage state
            boolean storageWritable = StorageChecker.isExternalStorageWritable();
            boolean storageReadable = StorageChecker.isExternalStorageReadable();

            // if the audio service is running then also sync the playing state of the items
            if (activity.audioService != null) {
                boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another list, a placeholder stands in for the current
                // item, and isSamePlaylist also guards the current-item branch below.
                AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                final int count = activity.playlist.size();
                // Stops early on cancel; changes already written to the cache service stay in
                // place.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String itemKey = audioItem.getKey();
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(itemKey)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);

                            // The cached flag is kept only when storage is writable and isNewTrack
                            // is true for the key; in every other case it is cleared.
                            if (cacheItem.isCached() && !(storageWritable && Podcast17352.isNewTrack(activity, itemKey))) {
                                activity.audioCacheService.setCached(itemKey, false);
                                statusChanged = true;
                            }

                            CacheStatus cacheStatus = cacheItem.getStatus();

                            // A QUEUED item never reaches the PLAYING/STREAMING branch below. If
                            // storage is not readable the queued item is left unchanged.
                            if (storageReadable && cacheStatus == CacheStatus.QUEUED) {
                                if (audioItem.needsDownload() && !audioItem.getDownloadInfo().isComplete()) {
                                    activity.audioCacheService.setCacheFlags(audioItem.getKey(), false, false);
                                }
                            } else if ((cacheStatus == CacheStatus.PLAYING || cacheStatus == CacheStatus.STREAMING) && (!isSamePlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setStatus(itemKey, CacheStatus.STOPPED);
                                statusChanged = true;
                            }
                        }

                        // if it is the current item that is playing or paused we set the status
                        if (isSamePlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(itemKey, CacheStatus.STREAMING);
                                    statusChanged = true;
                                } else {
                                    activity.audioCacheService.setStatus(itemKey, CacheStatus.PLAYING);
                                    statusChanged = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(itemKey, CacheStatus.PAUSED);
                                statusChanged = true;
                            }
                        }
                    }
                }
            } else {
                // without the audio service only the cached flags are checked
                final int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String itemKey = audioItem.getKey();

                        if (activity.audioCacheService.hasItem(itemKey)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);
                            if (cacheItem.isCached() && !(storageWritable && Podcast17352.isNewTrack(activity, itemKey))) {
                                activity.audioCacheService.setCached(itemKey, false);
                                statusChanged = true;
                            }
                        }
                    }
                }
            }
        }

        // Always non-null, so the unboxing in onPostExecute cannot fail.
        return new Boolean(statusChanged);
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean statusChanged = (Boolean) result;
        // A cancelled task leaves the list unrefreshed.
        if (!isCancelled() && statusChanged) {
            // The list adapter must be a BaseAdapter, or this cast throws.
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
