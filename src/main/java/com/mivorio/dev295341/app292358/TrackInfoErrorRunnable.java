/*
 * Opens the track-info dialog after a failed metadata read, with the item's title and description
 * and empty artist, album, year and shoutcast fields. It clears the pending request first and logs
 * an AssetFileDescriptor error label instead of the metadata label.
 */
package com.mivorio.dev295341.app292358;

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

        this.podcast.infoItem = null;
        this.podcast.pendingTask = null;

        this.podcast.trackInfoTitle = item.getTitle();
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = item.getDescription();

        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
        Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
