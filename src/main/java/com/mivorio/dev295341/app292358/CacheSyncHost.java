package com.mivorio.dev295341.app292358;

import android.widget.ListAdapter;

/**
 * What CacheStateSyncTask reads from a podcast list screen.
 */
interface CacheSyncHost {
    Playlist getPlaylist();

    AudioService getAudioService();

    AudioCacheService getAudioCacheService();

    // Whether the downloaded file of the uri is on disk.
    boolean cachedFileExists(String uri);

    ListAdapter getListAdapter();
}
