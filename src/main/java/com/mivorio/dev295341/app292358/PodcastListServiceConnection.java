package com.mivorio.dev295341.app292358;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Podcast17350 to the audio service and reconciles its playlist the same way the
 * Podcast17349 connection does.
 */
final class PodcastListServiceConnection implements ServiceConnection {
    final Podcast17350 podcast;

    PodcastListServiceConnection(Podcast17350 activity) {
        podcast = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
        podcast.serviceBound = true;
        Podcast17350.access$3100();

        if ((podcast.playlist != null) && (podcast.audioService != null)) {
            Playlist playlist = podcast.audioService.getPlaylist();
            // The service playlist is replaced only when it is null or empty. A different
            // non-empty one is left alone without calling play.
            if ((playlist == null) || (playlist.size() == 0)) {
                podcast.audioService.loadPlaylist(podcast.playlist);
                podcast.audioService.play();
                podcast.audioService.setRepeatMode(Podcast17350.access$4200());
            } else if (podcast.playlist.matches(playlist)) {
                // Service playlist matches ours
                podcast.playlist = playlist;
                podcast.audioService.play();
                podcast.audioService.setRepeatMode(Podcast17350.access$4200());
                Podcast17350.access$4200();

                PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            Podcast17350.access$4200();

            Podcast17350.access$6300(podcast);

            // needsListRefresh is checked only after the service is bound and both playlists are
            // present.
            if (podcast.needsListRefresh) {
                Podcast17350.access$6900(podcast);
                Podcast17350.access$7000(podcast);
            }
        }

        podcast.invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared. audioService still holds the last service reference.
        podcast.serviceBound = false;
    }
}
