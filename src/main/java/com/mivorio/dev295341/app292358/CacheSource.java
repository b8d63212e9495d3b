package com.mivorio.dev295341.app292358;

/**
 * Per-item cache records keyed by the item's uri: status, saved playback position (ms), local
 * file path and cached flag.
 */
public interface CacheSource {
    CacheItem getItem(String uri);

    // Directory on external storage the downloads go to.
    String getCachePath();

    void setListener(CacheListener listener);

    void setPosition(String uri, int position);

    void setPositionAndStatus(String uri, int position, CacheStatus status);

    void setStatus(String uri, CacheStatus status);

    void setPath(String uri, String path);

    void setCached(String uri, boolean cached);

    boolean contains(String uri);

    boolean isCached(String uri);

    // Saved playback position in ms, -1 when none.
    int getPosition(String uri);

    CacheStatus getStatus(String uri);

    // Local path of the item's downloaded file, "" when none.
    String getCachedFilePath(String uri);

    // File name the download is saved under.
    String getSavedName(String uri);

    // Path a download of the item is written to.
    String getTempPath(String uri);
}
