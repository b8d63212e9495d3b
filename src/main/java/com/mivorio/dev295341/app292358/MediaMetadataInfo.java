/*
 * Holds the artist, album and year strings exactly as given and never changes them; nulls are
 * neither checked nor replaced, so any getter may return null.
 */
package com.mivorio.dev295341.app292358;

/** Tags read from an audio file for the track-info dialog. */
public class MediaMetadataInfo {
    private final String artist;
    private final String album;
    private final String year;

    public MediaMetadataInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
