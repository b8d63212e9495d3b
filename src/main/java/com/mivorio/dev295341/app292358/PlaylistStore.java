/*
 * Writes a Playlist's settings, current index and items as one JSON object to a private app file,
 * and reads it back in two steps: load checks the text and keeps it, and toPlaylist rebuilds a
 * Playlist from it. A volatile TaskState goes from PENDING to RUNNING once. begin refuses a second
 * run, and finish changes the state only while it is still RUNNING, so a CANCELLED value set from
 * another thread is never overwritten.
 */
package com.mivorio.dev295341.app292358;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a Playlist as JSON to an app-private file (PodcastNNNNN_playlist.json) and loads it back.
 * One store does one load or one save; state can be set to CANCELLED from another thread.
 */
public class PlaylistStore {
    /**
     * Public and writable: a caller cancels by assigning CANCELLED, and load then stops reading
     * and keeps nothing.
     */
    public volatile TaskState state = TaskState.PENDING;
    /** When the stored playlist was expanded, ms since the epoch (read by load, 0 before). */
    public long timestamp;
    /**
     * Null for a store made only to load; save needs it to be set.
     */
    private final Playlist playlist;
    private JSONObject loaded;

    public PlaylistStore() {
        this(null);
    }

    public PlaylistStore(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Reads the file. A missing file throws FileNotFoundException, an unreadable one IOException;
     * content that is not a stored playlist leaves the store FAILED.
     */
    public void load(Context context, String fileName) throws IOException {
        // A second call, or a call after a cancel, returns at once without reading.
        if (!begin()) {
            return;
        }
        String text;
        InputStream in;
        try {
            in = context.openFileInput(fileName);
        } catch (IOException e) {
            finish(TaskState.FAILED);
            throw e;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // A cancel stops the loop. The partial text is still parsed below, but the RUNNING
            // check keeps it from being stored.
            for (int n; (n = in.read(buffer)) != -1 && state != TaskState.CANCELLED; ) {
                bytes.write(buffer, 0, n);
            }
            text = bytes.toString("UTF-8");
        } catch (IOException e) {
            finish(TaskState.FAILED);
            throw e;
        } finally {
            in.close();
        }
        try {
            JSONObject json = new JSONObject(text);
            // Only timestamp and items are required here, and a file lacking either ends as
            // FAILED; the other keys are checked by toPlaylist.
            long time = json.getLong("timestamp");
            json.getJSONArray("items");
            // Under the lock, so a cancel that landed during parsing keeps the result from being
            // stored.
            synchronized (this) {
                if (state == TaskState.RUNNING) {
                    loaded = json;
                    timestamp = time;
                    state = TaskState.FINISHED;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            finish(TaskState.FAILED);
        }
    }

    /** The playlist the last load read, or null. */
    public Playlist toPlaylist(Context context) {
        // Works from the JSON kept by load, so each call builds a new Playlist.
        JSONObject json = loaded;
        if (json == null) {
            return null;
        }
        try {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // uri may be null; a missing text field reads as "" and a missing duration as 0.
                // An unknown type name throws IllegalArgumentException, which is caught below.
                items.add(new AudioItem(item.optString("uri", null), item.optString("title"),
                        item.optString("description"), TrackType.valueOf(item.getString("type")),
                        item.optString("artist"), item.optString("album"), item.optString("date"),
                        item.optInt("duration")));
            }
            Playlist result = new Playlist(json.optString("id", null), json.optString("title", null),
                    json.optString("folder"), json.optString("className"),
                    ExpandMode.valueOf(json.getString("expandMode")),
                    ShuffleMode.valueOf(json.getString("shuffleMode")),
                    RepeatMode.valueOf(json.getString("repeatMode")), items, json.getLong("timestamp"));
            // A missing currentIndex means no current track.
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            // Set directly, even over FINISHED, so isFailed also reports a file that loaded but
            // could not be converted.
            state = TaskState.FAILED;
            return null;
        }
    }

    /** Writes the playlist given to the constructor. */
    public void save(Context context, String fileName) throws IOException {
        if (!begin()) {
            return;
        }
        String text;
        try {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
                        .put("description", item.getDescription()).put("type", item.getTrackType().name())
                        .put("artist", item.getArtist()).put("album", item.getAlbum())
                        .put("date", item.getDate()).put("duration", item.getDuration()));
            }
            // The key names must match the ones toPlaylist reads. timestamp is the playlist's
            // build time, not the time of saving.
            text = new JSONObject().put("timestamp", playlist.timestamp).put("id", playlist.getId())
                    .put("title", playlist.getTitle()).put("folder", playlist.getFolder())
                    .put("className", playlist.getClassName()).put("expandMode", playlist.getExpandMode().name())
                    .put("shuffleMode", playlist.getShuffleMode().name())
                    .put("repeatMode", playlist.getRepeatMode().name())
                    .put("currentIndex", playlist.getCurrentIndex()).put("items", items).toString();
        } catch (JSONException e) {
            finish(TaskState.FAILED);
            // Wrapped so that callers only need to handle IOException.
            throw new IOException(e);
        }
        try {
            // MODE_PRIVATE replaces any earlier file with that name.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            finish(TaskState.FAILED);
            throw e;
        }
        // After a cancel during the write the file is still written, but the state stays
        // CANCELLED.
        finish(TaskState.FINISHED);
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isFailed() {
        return state == TaskState.FAILED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    /**
     * Synchronized, so two threads cannot both move the store out of PENDING and run at once.
     */
    private synchronized boolean begin() {
        if (state != TaskState.PENDING) {
            return false;
        }
        state = TaskState.RUNNING;
        return true;
    }

    private synchronized void finish(TaskState end) {
        if (state == TaskState.RUNNING) {
            state = end;
        }
    }
}
