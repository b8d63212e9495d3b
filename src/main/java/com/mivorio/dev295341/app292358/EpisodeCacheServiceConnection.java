/*
 * Stores the bound cache service on the episode screen, loads the named cache file and then brings
 * the screen's current track up to date from it; on disconnect the reference and flag are cleared.
 */
package com.mivorio.dev295341.app292358;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheServiceConnection implements ServiceConnection {
    final Podcast17349_Episode episode;

    EpisodeCacheServiceConnection(Podcast17349_Episode activity) {
        episode = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        episode.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        // cacheBound becomes true even when getService returns null; the later steps are skipped
        // in that case.
        episode.cacheBound = true;

        if (episode.cacheService != null) {
            episode.cacheService.requestCache("Podcast17349_cache.dat");

            if (episode.playlist != null) {
                AudioItem item = episode.playlist.getItem(episode.currentTrack);
                if (item != null) {
                    episode.refreshStatus(item.getUri());
                    
                    // The saved position is restored only when the audio service is absent or is
                    // not on this playlist and track, so a track already loaded in the player
                    // keeps the player's live position instead of the stored one.
                    if (episode.audioService != null) {
                        boolean isCurrentTrack = false;
                        if (episode.playlist.isSamePlaylist(episode.audioService.getPlaylist())) {
                            if (episode.audioService.getTrackIndex() == episode.currentTrack) {
                                isCurrentTrack = true;
                            }
                        }
                        if (!isCurrentTrack) {
                            episode.restoreProgress(item.getUri());
                        }
                    } else {
                        episode.restoreProgress(item.getUri());
                    }
                }

                episode.updateMenuItems();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        episode.cacheBound = false;
        episode.cacheService = null;
    }
}
