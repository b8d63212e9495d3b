/*
 * Carries one cache record between components as a Parcelable. The fields are package-private, so
 * the cache code in this package fills them directly, and the public getters only read them.
 */
package com.mivorio.dev295341.app292358;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One cache record: status, saved playback position in ms (-1 for none), local file path and
 * whether that file holds the complete download.
 */
public class CacheItem implements Parcelable {
    /**
     * A fresh record from empty() reads NONE, position -1, path "" and not cached.
     */
    CacheStatus status = CacheStatus.NONE;
    int position = -1;
    String path = "";
    boolean cached;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public CacheStatus getStatus() {
        return status;
    }

    public boolean isCached() {
        return cached;
    }

    public int getPosition() {
        return position;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel. The status goes as its constant name,
        // so writer and reader must know the same enum constants.
        out.writeString(status.name());
        out.writeInt(position);
        out.writeString(path);
        out.writeInt(cached ? 1 : 0);
    }

    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            CacheItem item = new CacheItem();
            item.status = CacheStatus.valueOf(in.readString());
            item.position = in.readInt();
            item.path = in.readString();
            // Any non-zero int reads as true; the writer only sends 1 or 0.
            item.cached = in.readInt() != 0;
            return item;
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
