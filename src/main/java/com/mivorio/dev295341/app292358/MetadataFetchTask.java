/*
 * doInBackground turns a stream URI into a LoadedTrack by building the /7.html address on the same
 * server, reading about 16 KB at most and parsing it, and it records a code for each way this can
 * fail; onPostExecute then hands the track or that code to the callback.
 */
package com.mivorio.dev295341.app292358;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page (/7.html) of a live stream's server. Reports onLoaded, or
 * onError with the stream uri it was given and a code: -1 not a SHOUTcast status page, -2 network
 * error, -3 HTTP error status.
 */
public class MetadataFetchTask extends TrackInfoTask<String, LoadedTrack> {
    private final InfoLoadCallback callback;
    private String streamUri;
    private int errorCode;

    public MetadataFetchTask(InfoLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadedTrack doInBackground(String... uris) {
        // Only the first uri is used, and at least one must be passed.
        streamUri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUri);
            // The stream's own path is dropped; getPort gives -1 when the URI names no port, which
            // URL reads as the protocol's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast servers answer /7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[1024];
                int read;
                // The size check runs before each write, so the body can go past 16 KB by less
                // than one buffer: at 16,383 bytes one more 1024-byte read is still kept, giving
                // 17,407.
                while ((read = in.read(buffer)) != -1 && body.size() < 16 * 1024) {
                    body.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            LoadedTrack track = LoadedTrack.parse(body.toString("UTF-8"));
            // Success is 0, but onPostExecute only passes the code on when the track is null.
            errorCode = track == null ? -1 : 0;
            return track;
        } catch (IOException e) {
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(LoadedTrack track) {
        if (track != null) {
            callback.onLoaded(track);
        } else {
            // streamUri is the uri as given, not the /7.html address that was fetched.
            callback.onError(streamUri, errorCode);
        }
    }
}
