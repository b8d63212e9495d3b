/*
 * Links the Podcast17350 list activity to the bound audio service, following the same steps as the
 * Podcast17349 connection with its own flags. An empty service receives the activity's playlist, a
 * matching one has its playlist instance adopted by the activity and adapter, and a different
 * non-empty one is left alone. Both handled cases apply the static downloadEnabled through
 * setActive.
 */
package com.mivorio.dev295341.app292358;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PodcastListServiceConnection implements ServiceConnection {
    final Podcast17350 podcast;

    PodcastListServiceConnection(Podcast17350 activity) {
        podcast = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
        podcast.serviceBound = true;
        podcast.bindRequested = false;

        if ((podcast.playlist != null) && (podcast.audioService != null)) {
            Playlist playlist = podcast.audioService.getPlaylist();
            if ((playlist == null) || (playlist.size() == 0)) {
                podcast.audioService.setPlaylist(podcast.playlist);
                podcast.audioService.refreshPlaylist();
                podcast.audioService.setActive(Podcast17350.downloadEnabled);
            } else if (podcast.playlist.isSamePlaylist(playlist)) {
                // Service playlist matches ours
                podcast.playlist = playlist;
                podcast.audioService.refreshPlaylist();
                podcast.audioService.setActive(Podcast17350.downloadEnabled);

                PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // needsListRefresh gates the refresh, and the options menu below is rebuilt on every
            // connection, even when no playlist is set.
            if (podcast.needsListRefresh) {
                podcast.refreshList(podcast.getListView());
            }
        }

        podcast.invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService still refers to the disconnected service.
        podcast.serviceBound = false;
    }
}
