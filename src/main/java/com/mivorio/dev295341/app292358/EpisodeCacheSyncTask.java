/*
 * Background task that walks the podcast's playlist and reconciles each entry in the audio cache
 * service with storage and the audio service. It clears stale cached flags, queues fresh
 * downloads, and sets play statuses to match the player. doInBackground reports whether any entry
 * changed. onPostExecute then redraws the list adapter on the UI thread, unless the task was
 * cancelled. The task reads the podcast's playlist and service fields directly rather than taking
 * them as parameters.
 */
package com.mivorio.dev295341.app292358;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class EpisodeCacheSyncTask extends AsyncTask {
    final Podcast17341 podcast;

    public EpisodeCacheSyncTask(Podcast17341 podcast) {
        super();
        this.podcast = podcast;
    }

    // Brings the cache state of each playlist item in line with the files on storage and the player state.
    protected final Object doInBackground(Object[] objects) {
        boolean changed = false;
        boolean storageOk;
        boolean storageLow;
        boolean playing;
        AudioItem current;
        int count;
        int index;
        AudioItem item;
        String key;
        boolean itemPlaying;
        CacheItem cacheItem;
        CacheStatus status;
        // Without a playlist or a cache service nothing is checked and false is returned, so no
        // redraw follows.
        if(this.podcast.playlist != null && this.podcast.audioCacheService != null) {
            storageOk = StorageChecker.isExternalStorageAvailable();
            storageLow = StorageChecker.isExternalStorageReadable();
            if(this.podcast.audioService != null) {
                // playing means the audio service holds this same playlist. When it does not,
                // current is AudioItem.empty(), and playing being false already keeps the
                // status-setting block further down from running.
                playing = this.podcast.playlist.isSamePlaylist(this.podcast.audioService.getPlaylist());
                current = playing ? this.podcast.audioService.getCurrentItem() : AudioItem.empty();
                count = this.podcast.playlist.size();

                // isCancelled is checked before each item, so a cancelled task stops early and
                // returns what it changed so far.
                for(index = 0; index < count && !isCancelled(); ++index) {
                    item = this.podcast.playlist.getItem(index);
                    if(item != null) {
                        key = item.getUri();
                        itemPlaying = item.isSameAs(current);
                        if(this.podcast.audioCacheService.contains(key)) {
                            cacheItem = this.podcast.audioCacheService.getItem(key);
                            // The cached flag is cleared when storage is unavailable or when
                            // its downloaded file is gone.
                            if(cacheItem.isCached() && (!storageOk || !Podcast17341.isDownloaded(this.podcast, key))) {
                                this.podcast.audioCacheService.setCached(key, false);
                                changed = true;
                            }

                            status = cacheItem.getStatus();
                            // With storage readable a queued item that is downloadable and not live is
                            // downloaded again. This does not set changed, so it alone never
                            // triggers a redraw.
                            if(storageLow && status == CacheStatus.QUEUED) {
                                if(item.isRemote() && !item.getTrackType().isLiveStream()) {
                                    this.podcast.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) && (!playing || !itemPlaying)) {
                                this.podcast.audioCacheService.setStatus(key, CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The item the player is on gets STREAMING, PLAYING or PAUSED from the
                        // player state. A player that is neither playing nor paused leaves the
                        // status as it was. changed is set even when the status already had that
                        // value, so every run while this playlist plays or pauses ends in a
                        // redraw.
                        if(playing && itemPlaying) {
                            if(this.podcast.audioService.isPlaying()) {
                                if(this.podcast.audioService.isStreaming()) {
                                    this.podcast.audioCacheService.setStatus(key, CacheStatus.STREAMING);
                                    changed = true;
                                } else {
                                    this.podcast.audioCacheService.setStatus(key, CacheStatus.PLAYING);
                                    changed = true;
                                }
                            } else if(this.podcast.audioService.isPaused()) {
                                this.podcast.audioCacheService.setStatus(key, CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service bound, only stale cached flags are cleared; play statuses
                // and queued downloads are left untouched.
                count = this.podcast.playlist.size();

                for(index = 0; index < count && !isCancelled(); ++index) {
                    item = this.podcast.playlist.getItem(index);
                    if(item != null) {
                        key = item.getUri();
                        if(this.podcast.audioCacheService.contains(key) && this.podcast.audioCacheService.getItem(key).isCached() && (!storageOk || !Podcast17341.isDownloaded(this.podcast, key))) {
                            this.podcast.audioCacheService.setCached(key, false);
                            changed = true;
                        }
                    }
                }
            }
        }

        // The boxed result is what onPostExecute receives as its Object argument.
        return new Boolean(changed);
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object object) {
        Boolean result = (Boolean)object;
        // A cancelled task never redraws, even if it changed entries before it stopped.
        if(!isCancelled() && result.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter)this.podcast.getListAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
