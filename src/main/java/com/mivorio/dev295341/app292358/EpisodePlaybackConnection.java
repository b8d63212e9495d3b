/*
 * Connects an episode screen to the playback service and reconciles their playlists. With a local
 * playlist, the service is given it when its own is missing or empty, or when its own is not
 * preparing, playing or paused; an equal service playlist replaces the local one. Without a local
 * playlist, the screen adopts the service's playlist when it matches this class. Disconnect clears
 * serviceBound and audioService.
 */
package com.mivorio.dev295341.app292358;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodePlaybackConnection implements ServiceConnection {
     final Podcast17308_Episode episode;

     EpisodePlaybackConnection(Podcast17308_Episode episode) {
          this.episode = episode;
     }

     public void onServiceConnected(ComponentName className, IBinder service) {
          this.episode.audioService = (AudioService) ((ServiceBinder) service).getService();
          if (this.episode.audioService != null) {
               this.episode.serviceBound = true;
               this.episode.refreshSeekBar();
               if (this.episode.playlist != null) {
                    Playlist svcPlaylist = this.episode.audioService.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                         this.episode.audioService.setPlaylist(this.episode.playlist);
                         this.episode.audioService.refreshPlaylist();
                    } else if (this.episode.playlist.isSamePlaylist(svcPlaylist)) {
                         this.episode.playlist = svcPlaylist;
                    } else if (!(svcPlaylist.getPlayerState() == PlayerState.Preparing || svcPlaylist.getPlayerState() == PlayerState.Playing || svcPlaylist.getPlayerState() == PlayerState.Paused)) {
                         this.episode.audioService.setPlaylist(this.episode.playlist);
                         this.episode.audioService.refreshPlaylist();
                    }
                    this.episode.invalidateOptionsMenu();
                    // The time blink starts only when the service is paused, the playlist's
                    // current index equals currentTrack and its current item matches the
                    // service's, e.g. index 2 paused with currentTrack 2.
                    if (!(this.episode.audioService == null || this.episode.playlist.getCurrentIndex() != this.episode.currentTrack || this.episode.audioService.getPlayerState() != PlayerState.Paused)) {
                         AudioItem currentItem = this.episode.playlist.getCurrentItem();
                         if (currentItem != null && currentItem.isSameAs(this.episode.audioService.getCurrentItem())) {
                              this.episode.startTimeBlink();
                         }
                    }
               } else {
                    Playlist svcPlaylist2 = this.episode.audioService.getPlaylist();
                    // The service playlist is adopted only when the player type is 2 and its class
                    // name equals this activity's class name, or its title appears within that
                    // name. Its current index is then loaded.
                    if (svcPlaylist2 != null && svcPlaylist2.size() > 0 && this.episode.audioService.getPlayerType() == 2) {
                         String className2 = this.episode.getClass().getName();
                         if (className2.equals(svcPlaylist2.getClassName()) || className2.contains(svcPlaylist2.getTitle())) {
                              this.episode.playlist = svcPlaylist2;
                              this.episode.loadTrack(this.episode.playlist.getCurrentIndex());
                         }
                    }
               }
          }
     }

     public void onServiceDisconnected(ComponentName className) {
          this.episode.serviceBound = false;
          this.episode.audioService = null;
     }
}
