/*
 * Reconciles the cache service's records with the playlist in the background and redraws the list
 * only when a record changed. doInBackground walks each playlist item and clears cache flags whose
 * files are no longer usable. When an audio service is bound, it also starts queued downloads and
 * moves the PLAYING, STREAMING and PAUSED statuses onto the service's current track. The boolean
 * it returns reaches onPostExecute, which notifies the list adapter on the UI thread. Nothing is
 * checked unless both playlist and audioCacheService are set.
 */
package com.mivorio.dev295341.app292358;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
    final Podcast17349 podcast;

    public CacheRefreshTask(Podcast17349 activity) {
        podcast = activity;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Boolean doInBackground(Void... params) {

        boolean changed = false;

        if ((podcast.playlist != null) && (podcast.audioCacheService != null)) {
            boolean storageMounted = StorageChecker.isExternalStorageAvailable();
            boolean storageReady = StorageChecker.isExternalStorageAvailable();
            if (podcast.audioService != null) {
                boolean matchesCurrent = podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist());
                // When the service holds another playlist, no item can be the current one;
                // isCurrentTrack is only acted on together with matchesCurrent, so the result of
                // comparing against the empty item does not matter.
                AudioItem currentItem = matchesCurrent ? podcast.audioService.getCurrentItem()
                    : AudioItem.empty();
                int size = podcast.playlist.size();
                // isCancelled is checked before each item, so a cancelled task stops between items
                // rather than finishing the whole list.
                for (int i = 0; (i < size) && !isCancelled(); i++) {
                    AudioItem item = podcast.playlist.getItem(i);
                    if (item != null) {
                        String assetUrl = item.getUri();
                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        if (podcast.audioCacheService.isCached(assetUrl)) {
                            CacheItem cacheItem = podcast.audioCacheService.getItem(assetUrl);
                            // Disable caching when storage is unavailable or the cached file is gone
                            if (cacheItem.isCached()
                                    && !(storageMounted && podcast.isDownloaded(assetUrl))) {
                                podcast.audioCacheService.setCached(assetUrl, false);
                                changed = true;
                            }
                            CacheStatus cacheStatus = cacheItem.getStatus();
                            // Queued items are downloaded only when storage is available and the
                            // item is remote and not a live stream; the download call is made from
                            // this background thread.
                            if (storageReady && (cacheStatus == CacheStatus.QUEUED)) {
                                if (item.isRemote() && !item.getTrackType().isLiveStream()) {
                                    podcast.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if ((cacheStatus == CacheStatus.PLAYING)
                                || (cacheStatus == CacheStatus.STREAMING)) {
                                // A PLAYING or STREAMING status left on any item other than the
                                // service's current track is reset to STOPPED, so only the current
                                // track keeps an active status.
                                if (!matchesCurrent || !isCurrentTrack) {
                                    podcast.audioCacheService.setStatus(assetUrl, CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // changed is set whenever the current track is playing or paused, even if
                        // its status already had that value, so the list is redrawn on every run
                        // during playback; a stopped current track keeps whatever status it had.
                        if (matchesCurrent && isCurrentTrack) {
                            if (podcast.audioService.isPlaying()) {
                                if (podcast.audioService.isStreaming()) {
                                    podcast.audioCacheService.setStatus(assetUrl, CacheStatus.STREAMING);
                                    changed = true;
                                } else {
                                    podcast.audioCacheService.setStatus(assetUrl, CacheStatus.PLAYING);
                                    changed = true;
                                }
                            } else if (podcast.audioService.isPaused()) {
                                podcast.audioCacheService.setStatus(assetUrl, CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without an audio service only the cache-flag check runs; statuses and queued
                // downloads are left untouched.
                int size = podcast.playlist.size();
                for (int i = 0; (i < size) && !isCancelled(); i++) {
                    AudioItem item = podcast.playlist.getItem(i);
                    if (item != null) {
                        String assetUrl = item.getUri();
                        if (podcast.audioCacheService.isCached(assetUrl)) {
                            CacheItem cacheItem = podcast.audioCacheService.getItem(assetUrl);
                            // Disable caching when storage is unavailable or the cached file is gone
                            if (cacheItem.isCached()
                                    && !(storageMounted && podcast.isDownloaded(assetUrl))) {
                                podcast.audioCacheService.setCached(assetUrl, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
        }
        return Boolean.valueOf(changed);
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        // A cancelled task or an unchanged result skips the redraw; result is never null because
        // doInBackground always returns Boolean.valueOf.
        if (!isCancelled() && result.booleanValue()) {
            BaseAdapter listAdapter = (BaseAdapter) podcast.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
