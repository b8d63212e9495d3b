/*
 * Binding callback for the episode screen's audio cache service. On connect it stores the service,
 * sets the bound flag, requests the episode cache file, and shows the current track's cache status
 * and saved position. It then refreshes the download items. On disconnect it clears both the
 * reference and the flag.
 */
package com.mivorio.dev295341.app292358;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheConnection2 implements ServiceConnection {
    final Podcast17341_Episode episode;

    EpisodeCacheConnection2(Podcast17341_Episode episode) {
        this.episode = episode;
    }

    public final void onServiceConnected(ComponentName componentName, IBinder ibinder) {
        this.episode.audioCache = (AudioCacheService)(((ServiceBinder)ibinder).getService());
        this.episode.cacheBound = true;
        if(this.episode.audioCache != null) {
            this.episode.audioCache.requestCache("Podcast17341_cache.dat");
            if(this.episode.playlist != null) {
                AudioItem audioItem = this.episode.playlist.getItem(this.episode.currentTrack);
                if(audioItem != null) {
                    this.episode.showCacheStatus(audioItem.getUri());
                    if(this.episode.audioService != null) {
                        // The saved position is shown only when the player holds a different
                        // playlist or sits on a track index other than currentTrack. With no audio
                        // service bound it is shown every time.
                        if(!this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist()) || this.episode.audioService.getTrackIndex() != this.episode.currentTrack) {
                            this.episode.showCachedPosition(audioItem.getUri());
                        }
                    } else {
                        this.episode.showCachedPosition(audioItem.getUri());
                    }
                }
                this.episode.updateDownloadItems();
            }
        }
    }

    public final void onServiceDisconnected(ComponentName componentName) {
        this.episode.cacheBound = false;
        this.episode.audioCache = null;
    }

}
