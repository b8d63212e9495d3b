/*
 * Shows track info for one item when its details could not be read. Title and description come
 * from the item and the other fields are blanked. Dialog 3 is removed before dialog 2 is shown,
 * and an analytics event records the error. Clearing trackInfoTask and trackInfoItem leaves no
 * pending lookup for the cancel listener.
 */
package com.mivorio.dev295341.app292358;

final class PlaylistTrackInfoErrorRunnable implements Runnable {
    final Podcast17342 podcast;
    final AudioItem item;

    PlaylistTrackInfoErrorRunnable(Podcast17342 podcast, AudioItem track) {
        this.podcast = podcast;
        this.item = track;
    }

    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.trackInfoItem = null;
        this.podcast.trackInfoTask = null;
        this.podcast.trackInfoTitle = this.item.getTitle();
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.getDescription();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
        Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
