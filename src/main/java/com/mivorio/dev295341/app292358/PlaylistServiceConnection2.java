/*
 * Binding callback for the playlist screen's audio service. On connect it stores the service and
 * compares playlists. It adopts the service's playlist when both are the same one, and hands over
 * this screen's playlist when the service has none. A different non-empty service playlist is left
 * in place. It then refreshes the list if a sync is pending, and refreshes the menu in every case.
 * On disconnect only the bound flag is cleared; the service reference stays.
 */
package com.mivorio.dev295341.app292358;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection2 implements ServiceConnection {
    final Podcast17342 podcast;

    PlaylistServiceConnection2(Podcast17342 podcast) {
        this.podcast = podcast;
    }

    public final void onServiceConnected(ComponentName componentName, IBinder ibinder) {
        this.podcast.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        this.podcast.serviceBound = true;
        if(this.podcast.playlist != null && this.podcast.audioService != null) {
            Playlist playlist = this.podcast.audioService.getPlaylist();
            if(playlist != null && playlist.size() != 0) {
                if(this.podcast.playlist.isSamePlaylist(playlist)) {
                    this.podcast.playlist = playlist;
                    this.podcast.audioService.refreshPlaylist();
                    // The active flag follows the class-wide Podcast17342.downloadEnabled value in
                    // both branches.
                    this.podcast.audioService.setActive(Podcast17342.downloadEnabled);
                    PlaylistAdapter adapter = (PlaylistAdapter)this.podcast.getListAdapter();
                    if(adapter != null) {
                        // The adapter is switched to the adopted instance, so its rows and the
                        // service read the same playlist object.
                        adapter.setPlaylist(playlist);
                    }
                }
            } else {
                this.podcast.audioService.setPlaylist(this.podcast.playlist);
                this.podcast.audioService.refreshPlaylist();
                this.podcast.audioService.setActive(Podcast17342.downloadEnabled);
            }
            // When pendingPlaylistSync is set, the list is refreshed now that the
            // service is bound.
            if(this.podcast.pendingPlaylistSync) {
                this.podcast.refreshList(this.podcast.getListView());
            }
        }
        this.podcast.invalidateOptionsMenu();
    }

    public final void onServiceDisconnected(ComponentName componentName) {
        this.podcast.serviceBound = false;
    }
}
