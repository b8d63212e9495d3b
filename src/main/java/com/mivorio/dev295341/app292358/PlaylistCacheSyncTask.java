/*
 * Background task that reconciles each track of the playlist screen with the audio cache service,
 * storage and the audio service. It clears cached flags whose files are gone, queues fresh
 * downloads, and sets play statuses from the player. The Boolean it returns decides whether
 * onPostExecute redraws the list on the UI thread. The task reads the screen's playlist and
 * service fields directly.
 */
package com.mivorio.dev295341.app292358;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaylistCacheSyncTask extends AsyncTask {
    final Podcast17342 podcast;

    public PlaylistCacheSyncTask(Podcast17342 podcast) {
        super();
        this.podcast = podcast;
    }

    // Brings the cache state of each playlist track in line with the files on storage and the player state.
    protected final Object doInBackground(Object[] objects) {
        boolean changed = false;
        boolean storageOk;
        boolean storageLow;
        boolean playing;
        AudioItem current;
        int count;
        int index;
        AudioItem track;
        String key;
        boolean trackPlaying;
        CacheItem cacheItem;
        CacheStatus status;
        // With no playlist or no cache service the loop is skipped and false is returned, so
        // nothing is redrawn.
        if(this.podcast.playlist != null && this.podcast.audioCacheService != null) {
            storageOk = StorageChecker.isExternalStorageAvailable();
            storageLow = StorageChecker.isExternalStorageReadable();
            if(this.podcast.audioService != null) {
                // playing is true only when the service holds this same playlist. Otherwise
                // current is AudioItem.empty(), and the false playing flag alone keeps the status
                // block for the player's track from running.
                playing = this.podcast.playlist.isSamePlaylist(this.podcast.audioService.getPlaylist());
                current = playing ? this.podcast.audioService.getCurrentItem() : AudioItem.empty();
                count = this.podcast.playlist.size();

                // isCancelled is tested per track, so cancellation stops the walk at the next
                // track with partial changes kept.
                for(index = 0; index < count && !isCancelled(); ++index) {
                    track = this.podcast.playlist.getItem(index);
                    if(track != null) {
                        key = track.getUri();
                        trackPlaying = track.isSameAs(current);
                        if(this.podcast.audioCacheService.contains(key)) {
                            cacheItem = this.podcast.audioCacheService.getItem(key);
                            // The cached flag is cleared when storage is unavailable or when
                            // its downloaded file is gone.
                            if(cacheItem.isCached() && (!storageOk || !this.podcast.isCachedFileOnDisk(key))) {
                                this.podcast.audioCacheService.setCached(key, false);
                                changed = true;
                            }

                            status = cacheItem.getStatus();
                            // With storage readable a queued track that is downloadable and not live is
                            // downloaded again. This does not set changed, so it alone never
                            // triggers a redraw.
                            if(storageLow && status == CacheStatus.QUEUED) {
                                if(track.isRemote() && !track.getTrackType().isLiveStream()) {
                                    this.podcast.audioCacheService.download(track.getUri(), false, false);
                                }
                            } else if((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) && (!playing || !trackPlaying)) {
                                this.podcast.audioCacheService.setStatus(key, CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The player's track takes STREAMING when streaming, otherwise PLAYING, or
                        // PAUSED when paused; other player states leave it alone. changed is set
                        // even if the status was already equal, so each run during playback
                        // redraws the list.
                        if(playing && trackPlaying) {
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
                // Without an audio service only stale cached flags are cleared; queued downloads
                // and play statuses are not touched.
                count = this.podcast.playlist.size();

                for(index = 0; index < count && !isCancelled(); ++index) {
                    track = this.podcast.playlist.getItem(index);
                    if(track != null) {
                        key = track.getUri();
                        if(this.podcast.audioCacheService.contains(key) && this.podcast.audioCacheService.getItem(key).isCached() && (!storageOk || !this.podcast.isCachedFileOnDisk(key))) {
                            this.podcast.audioCacheService.setCached(key, false);
                            changed = true;
                        }
                    }
                }
            }
        }

        return new Boolean(changed);
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object object) {
        Boolean result = (Boolean)object;
        // A cancelled task skips the redraw even if entries were already changed.
        if(!isCancelled() && result.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter)this.podcast.getListAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
