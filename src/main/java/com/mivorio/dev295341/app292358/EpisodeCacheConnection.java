/*
 * Connects an episode screen to the audio cache service. On connect it requests the episode's
 * cache file and, with a playlist loaded, takes the current track's status from the cache. It also
 * takes the seek position unless the playback service is on that same playlist and track.
 * Disconnect clears the flag and the reference.
 */
package com.mivorio.dev295341.app292358;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheConnection implements ServiceConnection {
     final Podcast17308_Episode episode;

     EpisodeCacheConnection(Podcast17308_Episode episode) {
          this.episode = episode;
     }

     public void onServiceConnected(ComponentName className, IBinder service) {
          this.episode.audioCache = (AudioCacheService) ((ServiceBinder) service).getService();
          this.episode.cacheServiceBound = true;
          if (this.episode.audioCache != null) {
               this.episode.audioCache.requestCache("Podcast17308_cache.dat");
               if (this.episode.playlist != null) {
                    AudioItem item = this.episode.playlist.getItem(this.episode.currentTrack);
                    // If getItem gives null for currentTrack, the status and seek updates are
                    // skipped, but updateMenuItems still runs.
                    if (item != null) {
                         this.episode.setStatusFromCacheFor(item.getUri());
                         boolean playlistMatches;
                         if (this.episode.audioService != null) {
                              // When the playback service holds this playlist at this track, the
                              // cached seek is skipped; with no playback service bound, the cache
                              // position is always applied.
                              playlistMatches = (this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist()) && this.episode.audioService.getTrackIndex() == this.episode.currentTrack) ? true : false;
                              if (!playlistMatches) {
                                   this.episode.updateSeekFromCache(item.getUri());
                              }
                         } else {
                              this.episode.updateSeekFromCache(item.getUri());
                         }
                    }
                    this.episode.updateMenuItems();
               }
          }
     }

     public void onServiceDisconnected(ComponentName className) {
          this.episode.cacheServiceBound = false;
          this.episode.audioCache = null;
     }
}
