/*
 * Holds per-uri cache state (status, playback position, cached file path and cached flag) in
 * insertion order, behind the instance lock for every accessor that touches the map. Writes go
 * through record(), which creates a CacheItem the first time a uri is used. Reads go through
 * getItem(), which never inserts. Only status changes reach the listener, and only when the value
 * really differs. The map has two serial forms: a versioned binary stream for the loader and
 * saver, and a Parcel form for intent extras. The listener is part of neither.
 */
package com.mivorio.dev295341.app292358;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one podcast, keyed by item uri. The setters create the record they need;
 * the getters answer neutral values (empty item, "", false, -1, NONE) for an unknown uri. A status
 * change is reported to the listener. Travels between the service and its loader and saver as a
 * Parcelable, and is stored in PodcastNNNNN_cache.dat by write/read.
 */
public class AudioCacheMap implements CacheSource, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();
    /**
     * This is the first int of the file. read() rejects any other value, so a change to the layout
     * needs a new number.
     */
    private static final int FILE_VERSION = 1;

    /**
     * LinkedHashMap keeps the order in which uris were first recorded, and both write() and
     * writeToParcel() emit the items in that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * The listener is called from inside the synchronized setters, so it runs while this map's
     * lock is held.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * The caller must already hold the lock, or own a map that is not shared yet, as read() does.
     */
    private CacheItem record(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Setting the status a record already has fires nothing. For example, PLAYING followed by
     * PLAYING reports only once.
     */
    private void changeStatus(String uri, CacheItem item, CacheStatus status) {
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gets CacheItem.empty(), which is not stored, so contains() stays false
        // after a lookup.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        // The folder does not depend on the uri. This method builds the path only and creates no
        // directory.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev295341.app292358/cache/audio").getPath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setPosition(String uri, int position) {
        record(uri).position = position;
    }

    @Override
    public synchronized void setPositionAndStatus(String uri, int position, CacheStatus status) {
        CacheItem item = record(uri);
        item.position = position;
        changeStatus(uri, item, status);
    }

    @Override
    public synchronized void setStatus(String uri, CacheStatus status) {
        changeStatus(uri, record(uri), status);
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        // null is stored as "", so write() can pass the path to writeUTF without a null check.
        record(uri).path = path != null ? path : "";
    }

    @Override
    public synchronized void setCached(String uri, boolean cached) {
        record(uri).cached = cached;
    }

    @Override
    public synchronized boolean contains(String uri) {
        // This is true only for uris that a setter, read() or the parcel creator added; getters
        // never add one.
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    @Override
    public synchronized int getPosition(String uri) {
        return getItem(uri).position;
    }

    @Override
    public synchronized CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public synchronized String getCachedFilePath(String uri) {
        return getItem(uri).path;
    }

    // The uri's last path segment, made safe for a file name and prefixed with the uri's hash so
    // that two episodes with the same file name do not share a file.
    @Override
    public String getSavedName(String uri) {
        // A null or empty uri gives "", so getTempPath then points at the cache folder itself.
        if (uri == null || uri.length() == 0) {
            return "";
        }
        String name = uri;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(0, end);
        // lastIndexOf returns -1 when the string has no '/', so adding 1 keeps the whole string.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash is taken over the full uri, query included, so two uris that differ only in
        // their query get different names.
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    @Override
    public String getTempPath(String uri) {
        return new File(getCachePath(), getSavedName(uri)).getPath();
    }

    /**
     * Each item is written as uri, status name, position, path and cached flag. read() must
     * consume the fields in exactly this order. writeUTF throws UTFDataFormatException for a
     * string longer than 65535 encoded bytes.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.position);
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            // The new map has no listener, so these assignments fire no events.
            CacheItem item = map.record(uri);
            // valueOf throws IllegalArgumentException for a name the enum lacks, and the loader
            // reports that as an error.
            item.status = CacheStatus.valueOf(in.readUTF());
            item.position = in.readInt();
            item.path = in.readUTF();
            item.cached = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeString(entry.getKey());
            // Each item writes its own fields, and the creator reads them back with
            // CacheItem.CREATOR in the same order.
            entry.getValue().writeToParcel(out, flags);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String uri = in.readString();
                // The items go straight into the map, so a map rebuilt from a parcel has no
                // listener until setListener is called.
                map.items.put(uri, CacheItem.CREATOR.createFromParcel(in));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
