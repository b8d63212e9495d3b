package com.mivorio.dev295341.app292358;

/**
 * Failure path: it still shows dialog 2, filled with only the title and description.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Podcast17349 podcast;
    final AudioItem item;

    TrackInfoErrorRunnable(Podcast17349 activity, AudioItem episode) {
        this.podcast = activity;
        this.item = episode;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);

        Podcast17349.access$4800(this.podcast);
        Podcast17349.access$5100(this.podcast);

        // Artist, album, year and shoutcast fields are blanked so nothing from an earlier track
        // remains.
        this.podcast.trackInfoTitle = item.getTitle();
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = item.getDescription();

        Podcast17349.access$4400(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
        Analytics.logTrackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
