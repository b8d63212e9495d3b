/*
 * Applies playlist manager results to the podcast list activity. On a loaded or expanded playlist,
 * the playlist replaces the activity's own, gets repeat OFF and the current shuffle mode, and is
 * reconciled with the audio service; the list is then redrawn and the menu rebuilt. A failed load
 * triggers an expansion, and an expansion error hides the refresh spinner. The new playlist is
 * read from the manager's static current-playlist slot rather than from the intent, so the manager
 * must have stored it there before broadcasting.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17341$PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast17341 activity;

    public Podcast17341$PlaylistManagerReceiver(Podcast17341 context) {
        activity = context;
    }

    @Override
    public void onReceive(Context context, Intent i) {
        String action = i.getAction();
        if ("com.mivorio.dev295341.app292358.Podcast17341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The check runs against the old activity playlist, before it is replaced below. It is
            // true when the service has no playlist or holds one with the same tracks. With no
            // bound service it stays false, which also keeps the audioService calls under autoPlay
            // from running on null.
            boolean currentPlaylist = false;
            if (activity.audioService != null) {
                Playlist audioPlaylist = activity.audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.isSamePlaylist(activity.playlist)) {
                    currentPlaylist = true;
                }

            }
            boolean autoPlay = currentPlaylist;
            // Repeat is reset to OFF on every load. Shuffle keeps getPlaybackOrder's value, taken
            // in this order: the old playlist's mode, the service's mode, or SEQUENTIAL.
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = activity.getPlaybackOrder();

            // A null result leaves the activity's playlist, the list and the menu untouched.
            Playlist newPlaylist = Podcast17341_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                // attachPlaylist may copy the service's current track and player state into the
                // new playlist before giving it to the service. It leaves the service alone when
                // the service holds different tracks.
                Podcast17341.attachPlaylist(activity, activity.playlist);
                activity.updateList(activity.getListView());
                // Only the LOADED branch saves here. The EXPAND request from expandPlaylist
                // already carries SAVE_AFTER_EXPANDING true.
                activity.savePlaylist();
                // When the service held no playlist, or the same tracks as the old one, it takes
                // the new playlist even if attachPlaylist returned early.
                if (autoPlay) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                // Rebuilding the menu re-runs onPrepareOptionsMenu, so the go-to-current-track
                // item is re-evaluated for the new playlist.
                activity.invalidateOptionsMenu();
            }
        } else if ("com.mivorio.dev295341.app292358.Podcast17341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed load falls back to rebuilding the playlist from the bundled resource
            // arrays. expandPlaylist also shows the refresh spinner, which the EXPANDED and ERROR
            // branches below hide again.
            activity.expandPlaylist();
        } else if ("com.mivorio.dev295341.app292358.Podcast17341.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean currentPlaylist = false;
            if (activity.audioService != null) {
                Playlist audioPlaylist = activity.audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.isSamePlaylist(activity.playlist)) {
                    currentPlaylist = true;
                }
            }
            boolean autoPlay = currentPlaylist;
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = activity.getPlaybackOrder();

            Playlist newPlaylist = Podcast17341_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);

                Podcast17341.attachPlaylist(activity, activity.playlist);

                activity.updateList(activity.getListView());

                if (autoPlay) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                activity.invalidateOptionsMenu();
            }
            // Hidden even when no playlist came back, so an expansion that yields nothing does not
            // leave the spinner running.
            activity.hideRefreshProgress();
        } else if ("com.mivorio.dev295341.app292358.Podcast17341.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // ignore
        } else if ("com.mivorio.dev295341.app292358.Podcast17341.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = i.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // valueOf throws IllegalArgumentException for a string that is not a
                // PlaylistStatus constant. Only ERROR_EXPANDING has an effect: it hides the
                // spinner that expandPlaylist showed.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
