package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast17335 podcast;

    public PlaylistManagerReceiver(Podcast17335 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean isServicePlayingThisList = (podcast.audioService != null && (podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist)));

            // Playlist already loaded at this point, so just take a reference to it
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = podcast.getShuffleMode();
            Playlist loadedList = Podcast17335_PlaylistManager.getCurrentPlaylist();
            if (loadedList != null) { // list loaded?
                podcast.playlist = loadedList;
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setShuffleMode(shuffleMode);
                podcast.syncServicePlaylist(podcast.playlist);
                podcast.refreshList(podcast.getListView()); // Make sure the list displays on the screen
                podcast.savePlaylist(); // save new playlist
                if (isServicePlayingThisList) {
                    podcast.audioService.setPlaylist(podcast.playlist); // Make sure service knows what's playing
                    podcast.audioService.refreshPlaylist();
                }
                podcast.invalidateOptionsMenu();
            }
        } else if ("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist; expand a new one
            podcast.expandPlaylist();
        } else if ("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean isServicePlayingThisList = (podcast.audioService != null && (podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist)));

            // Playlist already expanded at this point, so just take a reference to it
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = podcast.getShuffleMode();
            Playlist loadedList = Podcast17335_PlaylistManager.getCurrentPlaylist();
            if (loadedList != null) { // list loaded?
                podcast.playlist = loadedList;
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setShuffleMode(shuffleMode);
                podcast.syncServicePlaylist(podcast.playlist);
                podcast.refreshList(podcast.getListView()); // Make sure the list displays on the screen
                if (isServicePlayingThisList) {
                    podcast.audioService.setPlaylist(podcast.playlist); // Make sure service knows what's playing
                    podcast.audioService.refreshPlaylist();
                }
                podcast.invalidateOptionsMenu();
            }

            podcast.hideRefreshProgress(); // expansion operation complete
        } else if ("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS");
            if (message != null) {
                PlaylistStatus status = PlaylistStatus.valueOf(message);
                switch (status) {
                case ERROR_EXPANDING:
                    // Expansion failed; stop the progress indicator
                    podcast.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
