/*
 * Binding callback for the episode screen's audio service. On connect it stores the service, syncs
 * the seek bar, and settles which playlist both sides use. The screen hands its playlist to an
 * empty or idle service, and adopts the service's instance when both are the same playlist. With
 * no playlist of its own, it takes the service's playlist if that playlist belongs to this screen.
 * It then refreshes the menu and may start the time blink. On disconnect it clears the reference
 * and the bound flag.
 */
package com.mivorio.dev295341.app292358;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeServiceConnection implements ServiceConnection {
    final Podcast17341_Episode episode;

    EpisodeServiceConnection(Podcast17341_Episode episode) {
        this.episode = episode;
    }

    public final void onServiceConnected(ComponentName componentName, IBinder ibinder) {
        this.episode.audioService = (AudioService)(((ServiceBinder)ibinder).getService());
        if(this.episode.audioService != null) {
            this.episode.serviceBound = true;
            this.episode.syncSeekBar();
            if(this.episode.playlist != null) {
                Playlist playlist = this.episode.audioService.getPlaylist();
                // A missing or empty service playlist is replaced by the screen's playlist and
                // refreshed.
                if(playlist == null || playlist.size() == 0) {
                    this.episode.audioService.setPlaylist(this.episode.playlist);
                    this.episode.audioService.refreshPlaylist();
                } else if(this.episode.playlist.isSamePlaylist(playlist)) {
                    this.episode.playlist = playlist;
                } else if(playlist.getPlayerState() != PlayerState.Preparing && playlist.getPlayerState() != PlayerState.Playing && playlist.getPlayerState() != PlayerState.Paused) {
                    this.episode.audioService.setPlaylist(this.episode.playlist);
                    this.episode.audioService.refreshPlaylist();
                }

                this.episode.invalidateOptionsMenu();
                // When the service is paused on this screen's track, the elapsed time blinks.
                if(this.episode.audioService != null && this.episode.playlist.getCurrentIndex() == this.episode.currentTrack && this.episode.audioService.getPlayerState() == PlayerState.Paused) {
                    AudioItem track = this.episode.playlist.getCurrentItem();
                    if(track != null && track.isSameAs(this.episode.audioService.getCurrentItem())) {
                        this.episode.startTimeBlink();
                    }
                }
            } else {
                Playlist playlist = this.episode.audioService.getPlaylist();
                // With no playlist of its own, the screen takes the service's playlist only when
                // getPlayerType() returns 2 and the owner name matches this class.
                if(playlist != null && playlist.size() > 0 && this.episode.audioService.getPlayerType() == 2) {
                    String name = this.episode.getClass().getName();
                    if(name.equals(playlist.getClassName()) || name.contains(playlist.getTitle())) {
                        this.episode.playlist = playlist;
                        // The adopted playlist's current index becomes the track this screen
                        // loads.
                        this.episode.loadTrack(this.episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
    }

    public final void onServiceDisconnected(ComponentName componentName) {
        this.episode.serviceBound = false;
        this.episode.audioService = null;
    }

}
