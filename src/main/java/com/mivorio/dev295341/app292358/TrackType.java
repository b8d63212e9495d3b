package com.mivorio.dev295341.app292358;

/**
 * Kind of an entry of the PodcastNNNNN_track_types array (lower-case names there): an asset under
 * the playlist folder, a file on the device, a remote audio file, a live stream, or a podcast feed
 * that expands into its episodes.
 */
public enum TrackType {
    ASSET, FILE, REMOTE, STREAM, FEED;

    public boolean isLiveStream() {
        return this == STREAM;
    }

    static TrackType fromName(String name) {
        return name == null ? REMOTE : valueOf(name.trim().toUpperCase(java.util.Locale.US));
    }
}
