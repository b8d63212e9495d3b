package com.mivorio.dev295341.app292358;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * <p>Triggers cache operation once the service is connected</p>
 */
final class CacheServiceConnection4 implements ServiceConnection {
    final Podcast17352_Episode episode;

    CacheServiceConnection4(final Podcast17352_Episode episode) {
        this.episode = episode;
    }

    public void onServiceConnected(final ComponentName className, final IBinder iBinder) {
        // The binder must be a ServiceBinder, or this cast throws. The bound flag is set even if
        // no service object comes back.
        episode.audioCache = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        episode.cacheServiceBound = true;
        if (episode.audioCache != null) {
            // load cache serialised state file
            episode.audioCache.requestCache("Podcast17352_cache.dat");

            if (episode.playlist != null) {
                // currentTrack is an index into this episode's playlist; a null item skips status
                // and position restore.
                AudioItem item = episode.playlist.getItem(episode.currentTrack);
                if (item != null) {
                    episode.refreshStatus(item.getUri());

                    // if the audio service is bound then check if we have the same track
                    // if so then don't move to the last position as the player has it
                    if (episode.audioService != null) {
                        boolean isSamePlaylist = episode.playlist.isSamePlaylist(episode.audioService.getPlaylist());
                        boolean currentTrackPlaying = isSamePlaylist && episode.audioService.getTrackIndex() == episode.currentTrack;
                        if (!currentTrackPlaying) {
                            episode.restoreSavedPosition(item.getUri());
                        }
                    } else {
                        episode.restoreSavedPosition(item.getUri());
                    }
                }
                // Runs whenever a playlist exists, even if the current item is null.
                episode.updateMenuItems();
            }
        }
    }

    public void onServiceDisconnected(final ComponentName arg0) {
        episode.cacheServiceBound = false;
        episode.audioCache = null;
    }
}
