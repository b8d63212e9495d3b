package com.mivorio.dev295341.app292358;

/**
 * Status of a SHOUTcast (v1) stream server, as its /7.html page reports it:
 * current listeners, stream status, peak, max, unique listeners, bitrate, song title.
 */
public class LoadedTrack {
    private static final LoadedTrack EMPTY = new LoadedTrack(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    public LoadedTrack(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** No information; callers compare with it by identity. */
    public static LoadedTrack empty() {
        return EMPTY;
    }

    /** Parses the body of a /7.html page; null when it is not one. */
    public static LoadedTrack parse(String sevenHtml) {
        if (sevenHtml == null) {
            return null;
        }
        String body = sevenHtml.replaceAll("(?is)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new LoadedTrack(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getStatus() {
        return status;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
