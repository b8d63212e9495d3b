/*
 * Binding callback for the playlist screen's audio cache service. On connect it stores the service
 * and requests the playlist cache file. It marks the player active if the player holds this
 * playlist, gives the list adapter the service as its status source, and refreshes the menu. On
 * disconnect it clears the bound flag and the adapter's source but keeps the service reference.
 */
package com.mivorio.dev295341.app292358;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistCacheConnection implements ServiceConnection {
    final Podcast17342 podcast;

    PlaylistCacheConnection(Podcast17342 podcast) {
        this.podcast = podcast;
    }

    public final void onServiceConnected(ComponentName componentName, IBinder ibinder) {
        this.podcast.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        this.podcast.audioCacheBound = true;
        // getService is expected to return a cache service here, because requestCache is called on it
        // without a null check.
        this.podcast.audioCacheService.requestCache("Podcast17342_cache.dat");
        if(this.podcast.audioService != null && this.podcast.playlist != null && this.podcast.playlist.isSamePlaylist(this.podcast.audioService.getPlaylist())) {
            this.podcast.audioService.setActive(true);
        }
        // The adapter gets the service here and null on disconnect, so it never holds a source
        // after the binding drops.
        PlaylistAdapter adapter = (PlaylistAdapter)this.podcast.getListAdapter();
        if(adapter != null) {
            adapter.setStatusSource(this.podcast.audioCacheService);
        }
        this.podcast.invalidateOptionsMenu();
    }

    public final void onServiceDisconnected(ComponentName componentName) {
        this.podcast.audioCacheBound = false;
        PlaylistAdapter adapter = (PlaylistAdapter)this.podcast.getListAdapter();
        if(adapter != null) {
            adapter.setStatusSource(null);
        }
    }

}
