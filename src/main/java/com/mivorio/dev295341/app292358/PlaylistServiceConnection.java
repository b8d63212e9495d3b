/*
 * Connects the podcast list activity to the playback service. If the service has no playlist, it
 * is given the local one; if it holds the same playlist, the activity adopts the service's. In
 * both cases the service is refreshed and made active, while a different service playlist is left
 * alone. The options menu is invalidated on every connect, even without a playlist.
 */
package com.mivorio.dev295341.app292358;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection implements ServiceConnection {
     final Podcast17333 podcast;

     PlaylistServiceConnection(Podcast17333 podcast) {
          this.podcast = podcast;
     }

     public void onServiceConnected(ComponentName className, IBinder service) {
          ServiceBinder serviceBinder = (ServiceBinder) service;
          this.podcast.audioService = (AudioService) serviceBinder.getService();
          this.podcast.serviceBound = true;
          if (this.podcast.playlist != null && this.podcast.audioService != null) {
               Playlist svcPlaylist = this.podcast.audioService.getPlaylist();
               if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    this.podcast.audioService.setPlaylist(this.podcast.playlist);
                    this.podcast.audioService.refreshPlaylist();
                    this.podcast.audioService.setActive(true);
               } else if (this.podcast.playlist.isSamePlaylist(svcPlaylist)) {
                    // The activity and the adapter both take the service's instance, so the list
                    // shows the same object the service plays from.
                    this.podcast.playlist = svcPlaylist;
                    this.podcast.audioService.refreshPlaylist();
                    this.podcast.audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) this.podcast.getListAdapter();
                    if (adapter != null) {
                         adapter.setPlaylist(svcPlaylist);
                    }
               }
               // With restoreListPosition set, updateListAdapter runs after either branch, and
               // also when the service playlist differs.
               if (this.podcast.restoreListPosition) {
                    this.podcast.updateListAdapter(this.podcast.getListView());
               }
          }
          this.podcast.invalidateOptionsMenu();
     }

     public void onServiceDisconnected(ComponentName className) {
          this.podcast.serviceBound = false;
     }
}
