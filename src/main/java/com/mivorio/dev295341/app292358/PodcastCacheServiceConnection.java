/*
 * Attaches the bound cache service to the podcast list activity: it loads the named cache file,
 * marks the audio service active when it holds this activity's playlist, and makes the cache the
 * list adapter's status source. Disconnecting clears audioCacheBound and detaches the adapter from
 * the cache, but audioCacheService keeps its reference.
 */
package com.mivorio.dev295341.app292358;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PodcastCacheServiceConnection implements ServiceConnection {
    final Podcast17349 podcast;

    PodcastCacheServiceConnection(Podcast17349 activity) {
        podcast = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        podcast.audioCacheBound = true;
        podcast.audioCacheService.requestCache("Podcast17349_cache.dat");

        if ((podcast.audioService != null) && (podcast.playlist != null)
                && podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist())) {
            // Unlike the audio connection, which passes showDownloadOption, this path always
            // passes true.
            podcast.audioService.setActive(true);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter) podcast.getListAdapter();
        if (listAdapter != null) {
            listAdapter.setStatusSource(podcast.audioCacheService);
        }

        podcast.invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        podcast.audioCacheBound = false;

        PlaylistAdapter listAdapter;
        listAdapter = (PlaylistAdapter) podcast.getListAdapter();
        if (listAdapter != null) {
            listAdapter.setStatusSource((CacheSource) null);
        }
    }
}
