/*
 * Connects the episode screen to the bound audio service and decides which playlist both sides
 * use. When the screen has its own playlist, it hands that playlist to an empty service and adopts
 * the service's instance when they match. It replaces a different playlist only while that player
 * is idle, then may start the paused-time blink. When the screen has no playlist, it may take over
 * the service's playlist and show its current track.
 */
package com.mivorio.dev295341.app292358;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PodcastEpisodeServiceConnection implements ServiceConnection {
    final Podcast17349_Episode episode;

    PodcastEpisodeServiceConnection(Podcast17349_Episode activity) {
        episode = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        episode.audioService = (AudioService) ((ServiceBinder) service).getService();
        if (episode.audioService != null) {
            // audioBound and syncPlayerUi are set and run only for a non-null service;
            // syncPlayerUi runs before the playlist is reconciled.
            episode.audioBound = true;
            episode.syncPlayerUi();
            
            if (episode.playlist != null) {
                Playlist playlist = episode.audioService.getPlaylist();
                if ((playlist == null) || (playlist.size() == 0)) {
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.refreshPlaylist();
                } else if (episode.playlist.isSamePlaylist(playlist)) {
                    // Service playlist matches ours
                    episode.playlist = playlist;
                } else {
                    PlayerState state = playlist.getPlayerState();
                    // A different playlist is swapped out only when the player is not Preparing,
                    // Playing or Paused, so playback of another playlist is not replaced.
                    if ((state != PlayerState.Preparing) && (state != PlayerState.Playing) && (state != PlayerState.Paused)) {
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.refreshPlaylist();
                    }
                }
                
                episode.invalidateOptionsMenu();
                
                if (episode.audioService != null) {
                    // Blinking starts only when the service is paused on the item this screen
                    // shows.
                    if (episode.playlist.getCurrentIndex() == episode.currentTrack) {
                        if (episode.audioService.getPlayerState() == PlayerState.Paused) {
                            AudioItem current = episode.playlist.getCurrentItem();
                            if ((current != null) && current.isSameAs(episode.audioService.getCurrentItem())) {
                                episode.startTimeBlink();
                            }
                        }
                    }
                }
            } else {
                Playlist playlist = episode.audioService.getPlaylist();
                if ((playlist != null) && (playlist.size() > 0)) {
                    // Adoption needs a non-empty playlist, a player type of 2, and a class name
                    // that equals the playlist's class name or contains its title. Example: a
                    // title of Podcast17349 is contained in the fully qualified name ending in
                    // Podcast17349_Episode, so that playlist is adopted.
                    if (episode.audioService.getPlayerType() == 2) {
                        String thisEpisode = episode.getClass().getName();
                        if (thisEpisode.equals(playlist.getClassName()) || thisEpisode.contains(playlist.getTitle())) {
                            // Could be our service
                            episode.playlist = playlist;
                            episode.showTrack(episode.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        episode.audioBound = false;
        episode.audioService = null;
    }
}
