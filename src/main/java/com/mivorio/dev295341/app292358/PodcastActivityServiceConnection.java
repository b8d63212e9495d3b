package com.mivorio.dev295341.app292358;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the list activity to the audio service and reconciles the activity's playlist with the one
 * the service already holds.
 */
final class PodcastActivityServiceConnection implements ServiceConnection {
    final Podcast17349 podcast;

    PodcastActivityServiceConnection(Podcast17349 activity) {
        podcast = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
        podcast.serviceBound = true;
        Podcast17349.access$3100();

        // The service playlist is replaced only when it is null or empty. A different non-empty
        // playlist is left as it is, and play is not called.
        if ((podcast.playlist != null) && (podcast.audioService != null)) {
            Playlist playlist = podcast.audioService.getPlaylist();
            if ((playlist == null) || (playlist.size() == 0)) {
                podcast.audioService.loadPlaylist(podcast.playlist);
                podcast.audioService.play();
                podcast.audioService.setRepeatMode(Podcast17349.access$4200());
            } else if (podcast.playlist.matches(playlist)) {
                // Service playlist matches ours
                podcast.playlist = playlist;
                podcast.audioService.play();
                podcast.audioService.setRepeatMode(Podcast17349.access$4200());
                Podcast17349.access$4200();

                PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            Podcast17349.access$4200();

            Podcast17349.access$6300(podcast);

            // needsAutoScroll is checked only after the service is bound and both playlists are
            // present.
            if (podcast.needsAutoScroll) {
                Podcast17349.access$6900(podcast);
                Podcast17349.access$7000(podcast);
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
