package com.mivorio.dev295341.app292358;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * <p>Handles the connection to the audio service used to play and manage downloads</p>
 */
final class AudioServiceConnection9 implements ServiceConnection {
    /**
     * Chooses which playlist wins when the episode and the running service each have one.
     */
    final Podcast17352_Episode episode;

    AudioServiceConnection9(final Podcast17352_Episode episode) {
        this.episode = episode;
    }

    public void onServiceConnected(final ComponentName name, final IBinder iBinder) {
        // The binder must be a ServiceBinder, or this cast throws.
        episode.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        if (episode.audioService != null) {
            episode.audioServiceBound = true;
            // Runs before any playlist decision, so the seek bar reflects whatever the service
            // currently holds.
            episode.updateSeekBar();

            if (episode.playlist != null) {
                final Playlist playlist = episode.audioService.getPlaylist();

                // check if the audio service already has a playlist
                if (playlist == null || playlist.size() == 0) {
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.refreshPlaylist();
                } else if (episode.playlist.isSamePlaylist(playlist)) {
                    // keep the audio list
                    episode.playlist = playlist;
                } else {
                    // if nothing is playing then we switch into the audio list
                    if (playlist.getPlayerState() == PlayerState.Preparing || playlist.getPlayerState() == PlayerState.Playing || playlist.getPlayerState() == PlayerState.Paused) {
                        // We keep the same playlist without trying to stop or play
                    } else {
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.refreshPlaylist();
                    }
                }

                episode.invalidateOptionsMenu();

                // A paused service on this episode's track and the same item starts the blinker.
                if (episode.audioService != null && episode.playlist.getCurrentIndex() == episode.currentTrack && episode.audioService.getPlayerState() == PlayerState.Paused) {
                    AudioItem audioItem = episode.playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameAs(episode.audioService.getCurrentItem()))
                        episode.startTimeBlink();
                }
            } else {
                // restore the playlist of the audio service if it belongs to this activity
                final Playlist audioServicePlaylist = episode.audioService.getPlaylist();

                // Only a non-empty playlist is restored, and only when the service state is 2.
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 && episode.audioService.getPlayerType() == 2) {
                    final String className = episode.getClass().getName();
                    // Adopted when the playlist's class name equals this activity's class name or
                    // that name contains the playlist title.
                    if (className.equals(audioServicePlaylist.getClassName()) || className.contains(audioServicePlaylist.getTitle())) {
                        episode.playlist = audioServicePlaylist;
                        episode.showTrack(episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
    }

    public void onServiceDisconnected(final ComponentName arg0) {
        // Clearing both fields makes every null check on audioService take its no-service path.
        episode.audioServiceBound = false;
        episode.audioService = null;
    }
}
