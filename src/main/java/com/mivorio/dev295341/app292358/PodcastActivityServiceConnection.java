/*
 * Links the podcast list activity to the bound audio service and settles whose playlist is used.
 * An empty service receives the activity's playlist. A service already on the same playlist has
 * its instance adopted by the activity and its adapter. A service holding a different playlist is
 * left alone. On disconnect only serviceBound is cleared, and audioService keeps its reference.
 */
package com.mivorio.dev295341.app292358;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PodcastActivityServiceConnection implements ServiceConnection {
    final Podcast17349 podcast;

    PodcastActivityServiceConnection(Podcast17349 activity) {
        podcast = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
        podcast.serviceBound = true;
        podcast.serviceBinding = false;

        if ((podcast.playlist != null) && (podcast.audioService != null)) {
            Playlist playlist = podcast.audioService.getPlaylist();
            if ((playlist == null) || (playlist.size() == 0)) {
                podcast.audioService.setPlaylist(podcast.playlist);
                podcast.audioService.refreshPlaylist();
                podcast.audioService.setActive(Podcast17349.showDownloadOption);
            } else if (podcast.playlist.isSamePlaylist(playlist)) {
                // Service playlist matches ours
                podcast.playlist = playlist;
                podcast.audioService.refreshPlaylist();
                podcast.audioService.setActive(Podcast17349.showDownloadOption);

                PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            if (podcast.needsAutoScroll) {
                podcast.refreshList(podcast.getListView());
            }
        }

        // The options menu is rebuilt on every connection, even without a playlist, so its items
        // are prepared again with the service now bound.
        podcast.invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        podcast.serviceBound = false;
    }
}
