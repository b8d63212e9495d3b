package com.mivorio.dev295341.app292358;

/**
 * Receives the tags read by AssetInfoTask or CacheMetadataTask; null when they could not be read.
 */
public interface MetadataCallback {
    void onMetadata(MediaMetadataInfo metadata);
}
