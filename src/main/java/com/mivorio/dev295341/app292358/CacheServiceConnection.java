/*
 * Binds the podcast list activity to the audio cache service. On connect it stores the service,
 * requests the activity's cache file and gives the service to the list adapter as its status
 * source. Disconnect clears audioBound and the adapter's source but keeps cacheService set.
 */
package com.mivorio.dev295341.app292358;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
     final Podcast17333 podcast;

     CacheServiceConnection(Podcast17333 podcast) {
          this.podcast = podcast;
     }

     public void onServiceConnected(ComponentName className, IBinder service) {
          this.podcast.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
          this.podcast.audioBound = true;
          this.podcast.cacheService.requestCache("Podcast17333_cache.dat");

          // The audio service is made active only when it already holds this activity's playlist;
          // a null audioService or playlist skips this.
          if (this.podcast.audioService != null && this.podcast.playlist != null && this.podcast.playlist.isSamePlaylist(this.podcast.audioService.getPlaylist())) {
               this.podcast.audioService.setActive(true);
          }
          // The adapter may not exist yet, so it is null-checked.
          PlaylistAdapter adapter = (PlaylistAdapter) this.podcast.getListAdapter();
          if (adapter != null) {
               adapter.setStatusSource(this.podcast.cacheService);
          }
     }

     public void onServiceDisconnected(ComponentName className) {
          this.podcast.audioBound = false;
          PlaylistAdapter adapter = (PlaylistAdapter) this.podcast.getListAdapter();
          if (adapter != null) {
               adapter.setStatusSource((CacheSource) null);
          }
     }
}
