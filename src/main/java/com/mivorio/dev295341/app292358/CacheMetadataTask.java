/*
 * Opens one uri with MediaMetadataRetriever in doInBackground and reads its artist, album and year
 * tags. The result goes to the callback in onPostExecute, or null when the source can't be opened
 * or read. The retriever is released on every path.
 */
package com.mivorio.dev295341.app292358;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year from the tags of a file on the device or of a remote audio file.
 */
public class CacheMetadataTask extends TrackInfoTask<String, MediaMetadataInfo> {
    private final MetadataCallback callback;

    public CacheMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MediaMetadataInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.startsWith("file://") ? uri.substring(7) : uri);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            // A source that setDataSource or the tag reads reject ends here, so the callback
            // receives null.
            return null;
        } finally {
            release(retriever);
        }
    }

    static MediaMetadataInfo read(MediaMetadataRetriever retriever) {
        return new MediaMetadataInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    // A missing tag reads as "".
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // already released
        }
    }

    @Override
    protected void onPostExecute(MediaMetadataInfo metadata) {
        // The callback must accept null, which is what a failed read delivers.
        callback.onMetadata(metadata);
    }
}
