package com.mivorio.dev295341.app292358;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name under the playlist folder, a path on the device
 * or an http(s) URL, and is also the item's cache key.
 */
public class AudioItem implements Parcelable {
    private final String uri;
    private final String title;
    private final String description;
    private final TrackType trackType;
    private final String artist;
    private final String album;
    private final String date;
    private final int duration;

    public AudioItem(String uri, String title, String description, TrackType trackType,
            String artist, String album, String date, int durationSeconds) {
        this.uri = uri;
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.trackType = trackType != null ? trackType : TrackType.REMOTE;
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.date = date != null ? date : "";
        this.duration = durationSeconds;
    }

    /** An item that matches no other item; its uri is "". */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.REMOTE, "", "", "", 0);
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public TrackType getTrackType() {
        return trackType;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    /** Publication date as the feed gives it (RFC 822), or "". */
    public String getDate() {
        return date;
    }

    /** Length in seconds, 0 when unknown. */
    public int getDuration() {
        return duration;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isLiveStream() {
        return trackType.isLiveStream();
    }

    public boolean isLocalFile() {
        return trackType == TrackType.FILE;
    }

    /** An http(s) file or stream: it can be streamed, and unless live, cached and downloaded. */
    public boolean isRemote() {
        return (trackType == TrackType.REMOTE || trackType == TrackType.STREAM) && uri != null
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);

    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString(), in.readInt());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
