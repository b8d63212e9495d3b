/*
 * Applies results from the playlist manager service to the podcast list activity. A loaded or
 * expanded playlist is taken from the manager's static holder and given repeat OFF and the
 * activity's current shuffle mode. It is then synced into the audio service and shown in the list,
 * and the options menu is rebuilt. A load that produced nothing starts an expansion instead.
 * Expansion results and expansion errors hide the refresh spinner. LOADED also saves the list
 * back, while EXPANDED does not, because expandPlaylist already asks the manager to save after
 * expanding.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17350$PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast17350 podcast;

    public Podcast17350$PlaylistManagerReceiver(Podcast17350 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.mivorio.dev295341.app292358.Podcast17350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The service only takes the new playlist when it has none or already plays this one.
            final boolean isPlaying = this.podcast.audioService != null &&
                    (this.podcast.audioService.getPlaylist() == null ||
                    this.podcast.audioService.getPlaylist().isSamePlaylist(this.podcast.playlist));
            // Repeat is forced to OFF for each newly delivered list, whatever setRepeatMode stored
            // in preferences. Shuffle carries over through getShuffleMode: from the current
            // playlist, else from the service, else SEQUENTIAL.
            final RepeatMode repeatMode = RepeatMode.OFF;
            final ShuffleMode shuffleMode = this.podcast.getShuffleMode();
            // The manager hands the playlist over through a static getter, not through the intent.
            // A null result means nothing usable arrived, and the rest of this branch is skipped.
            final Playlist selectedPlaylist = Podcast17350_PlaylistManager.getPlaylist();
            if (selectedPlaylist != null) {
                // isPlaying was computed above against the old playlist, before this assignment,
                // so it reflects what the service held for the previous screen state.
                this.podcast.playlist = selectedPlaylist;
                this.podcast.playlist.setRepeatMode(repeatMode);
                this.podcast.playlist.setShuffleMode(shuffleMode);
                // syncServicePlaylist may refuse the new list when it differs from the service's.
                // The explicit setPlaylist below still installs it whenever isPlaying was true,
                // which includes a service that had no playlist at all.
                this.podcast.syncServicePlaylist(this.podcast.playlist);
                this.podcast.refreshList(this.podcast.getListView());
                // Saving writes the freshly loaded list back through the manager's SAVE action
                // under the same json filename that the load used.
                this.podcast.savePlaylist();
                if (isPlaying) {
                    this.podcast.audioService.setPlaylist(this.podcast.playlist);
                    this.podcast.audioService.refreshPlaylist();
                }
                // Rebuilding the menu lets onPrepareOptionsMenu re-evaluate the
                // go-to-current-track entry against the new list.
                this.podcast.invalidateOptionsMenu();
            }
        } else if ("com.mivorio.dev295341.app292358.Podcast17350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // The manager reported no loaded playlist, so an expansion is started from the track
            // resources. Its outcome comes back here as PLAYLIST_EXPANDED or ERROR.
            this.podcast.expandPlaylist();
        } else if ("com.mivorio.dev295341.app292358.Podcast17350.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            final boolean isPlaying = this.podcast.audioService != null &&
                    (this.podcast.audioService.getPlaylist() == null ||
                    this.podcast.audioService.getPlaylist().isSamePlaylist(this.podcast.playlist));
            final RepeatMode repeatMode = RepeatMode.OFF;
            final ShuffleMode shuffleMode = this.podcast.getShuffleMode();
            final Playlist selectedPlaylist = Podcast17350_PlaylistManager.getPlaylist();
            if (selectedPlaylist != null) {
                this.podcast.playlist = selectedPlaylist;
                this.podcast.playlist.setRepeatMode(repeatMode);
                this.podcast.playlist.setShuffleMode(shuffleMode);
                this.podcast.syncServicePlaylist(this.podcast.playlist);
                this.podcast.refreshList(this.podcast.getListView());
                if (isPlaying) {
                    this.podcast.audioService.setPlaylist(this.podcast.playlist);
                    this.podcast.audioService.refreshPlaylist();
                }
                this.podcast.invalidateOptionsMenu();
            }
            // The spinner is hidden even when no playlist came back, so a failed expansion does
            // not leave it turning.
            this.podcast.hideRefreshProgress();
        } else if ("com.mivorio.dev295341.app292358.Podcast17350.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
        } else if ("com.mivorio.dev295341.app292358.Podcast17350.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String statusString = intent.getStringExtra(
                    "com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // valueOf throws IllegalArgumentException for any name that is not a
                // PlaylistStatus constant, so the STATUS extra must hold an exact constant name.
                final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    // Only an expansion error stops the refresh spinner; other statuses leave the
                    // screen as it is.
                    case ERROR_EXPANDING:
                        this.podcast.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
