package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for receiving status updates from the PlaylistManagerService.
 */
public class Podcast17352$PlaylistManagerReceiver
        extends BroadcastReceiver {

    /**
     * Receives Podcast17352_PlaylistManager broadcasts while the activity is started, and takes
     * the loaded or expanded playlist from the manager's static holder.
     */
    final Podcast17352 activity;

    /**
     * Construct an instance of the receiver.
     *
     * @param activity The activity this receiver works with.
     */
    public Podcast17352$PlaylistManagerReceiver(Podcast17352 activity) {
        super();
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Get the loaded playlist from the playlist manager.
            boolean playAfterLoad = false;
            // Decided before activity.playlist is replaced. The new list is pushed to the service
            // if the service had no playlist, or had the list being replaced.
            if (activity.audioService != null) {
                if (activity.audioService.getPlaylist() != null) {
                    if (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                        playAfterLoad = true;
                    }
                } else {
                    // The service has no playlist yet.
                    playAfterLoad = true;
                }
            }

            // A loaded list always starts with repeat off and the activity's shuffle mode,
            // whatever was stored with it.
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = activity.getShuffleMode();
            Playlist loadedPlaylist = Podcast17352_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);

                // If the audio service is running make it use the loaded playlist.
                activity.syncServicePlaylist(activity.playlist);

                // Initialise the list.
                activity.refreshList(activity.getListView());

                // Make sure we save the playlist.
                activity.savePlaylist();

                if (playAfterLoad) {
                    // audioService is not null here, because playAfterLoad is only set when it
                    // was.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                // Recomputes the refresh and current-track items for the new list.
                activity.invalidateOptionsMenu();
            }
        } else if ("com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Expand the playlist instead.
            activity.expandPlaylist();

        } else if ("com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Get the expanded playlist from the playlist manager.
            boolean playAfterLoad = false;
            // Same rule as for a loaded list. Saving is not requested here, because the expand
            // request itself asked the manager to save afterwards.
            if (activity.audioService != null) {
                if (activity.audioService.getPlaylist() != null) {
                    if (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                        playAfterLoad = true;
                    }
                } else {
                    // The service has no playlist yet.
                    playAfterLoad = true;
                }
            }

            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = activity.getShuffleMode();
            Playlist loadedPlaylist = Podcast17352_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);

                // If the audio service is running make it use the loaded playlist.
                activity.syncServicePlaylist(activity.playlist);

                // Initialise the list.
                activity.refreshList(activity.getListView());

                if (playAfterLoad) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                activity.invalidateOptionsMenu();
            }
            // Hidden even when no playlist was delivered, so the spinner never stays on.
            activity.hideRefreshProgress();
        } else if ("com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

        } else if ("com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.broadcast.ERROR".equals(action)) {
            String stringStatus = intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS");
            if (stringStatus != null) {
                // valueOf throws IllegalArgumentException for a status name the enum does not
                // have. Only ERROR_EXPANDING is acted on, by stopping the refresh spinner.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringStatus);
                switch (playlistStatus) {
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
