/*
 * Reads the tags of one bundled audio asset with a MediaMetadataRetriever in doInBackground and
 * passes what it read, or null when reading failed, to the callback from onPostExecute.
 */
package com.mivorio.dev295341.app292358;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year from the tags of a bundled audio asset.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, MediaMetadataInfo> {
    private final MetadataCallback callback;

    public AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MediaMetadataInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used. The start offset and length matter because an asset
        // descriptor can describe a range inside the package file rather than a whole file.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return CacheMetadataTask.read(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setDataSource or from reading the tags gives null, so the
            // callback has to accept null.
            return null;
        } finally {
            // Both the success and the failure path free the retriever and close the descriptor
            // here.
            CacheMetadataTask.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }

    @Override
    protected void onPostExecute(MediaMetadataInfo metadata) {
        callback.onMetadata(metadata);
    }
}
