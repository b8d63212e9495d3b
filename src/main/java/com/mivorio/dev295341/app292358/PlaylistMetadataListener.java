/*
 * Fills the playlist screen's track info fields for one item from media metadata. It removes
 * dialog 3, shows dialog 2, and records an analytics event.
 */
package com.mivorio.dev295341.app292358;

final class PlaylistMetadataListener implements MetadataCallback {
    final Podcast17342 podcast;
    final AudioItem item;

    PlaylistMetadataListener(Podcast17342 podcast, AudioItem track) {
        this.podcast = podcast;
        this.item = track;
    }

    public final void onMetadata(MediaMetadataInfo mediametadata) {
        this.podcast.removeDialog(3);
        this.podcast.trackInfoItem = null;
        this.podcast.trackInfoTitle = this.item.getTitle();
        // Null metadata leaves artist, album and year empty, while title and description still
        // come from the item.
        if(mediametadata != null) {
            this.podcast.trackInfoArtist = mediametadata.getArtist();
            this.podcast.trackInfoAlbum = mediametadata.getAlbum();
            this.podcast.trackInfoYear = mediametadata.getYear();
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }

        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.getDescription();
        this.podcast.showingTrackInfo = true;
        // Clearing trackInfoTask here means the task cancel listener finds no task to cancel
        // afterwards.
        this.podcast.trackInfoTask = null;
        this.podcast.showDialog(2);
        Analytics.sendEventAll("Podcast", "Show Track Info", "MediaMetadata");
    }
}
