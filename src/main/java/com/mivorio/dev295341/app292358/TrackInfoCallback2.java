/*
 * Fills the activity's track-info fields from the item and its metadata, clears the pending
 * request and opens dialog 2.
 */
package com.mivorio.dev295341.app292358;

// Shows the track info dialog once the media metadata has been read.
final class TrackInfoCallback2 implements MetadataCallback {
    final Podcast17349 podcast;
    final AudioItem item;

    TrackInfoCallback2(Podcast17349 activity, AudioItem episode) {
        this.podcast = activity;
        this.item = episode;
    }

    @Override
    public final void onMetadata(MediaMetadataInfo metadata) {
        podcast.removeDialog(3);

        this.podcast.infoItem = null;

        this.podcast.trackInfoTitle = item.getTitle();
        // Null metadata leaves artist, album and year as empty strings rather than null;
        // trackInfoShoutcast is always cleared.
        if (metadata != null) {
            this.podcast.trackInfoArtist = metadata.getArtist();
            this.podcast.trackInfoAlbum = metadata.getAlbum();
            this.podcast.trackInfoYear = metadata.getYear();
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = item.getDescription();

        // showingTrackInfo is raised before the dialog is shown; DismissClickListener and
        // DismissCancelListener set it back to false.
        this.podcast.showingTrackInfo = true;
        this.podcast.pendingTask = null;
        podcast.showDialog(2);
        Analytics.sendEventAll("Podcast", "Show Track Info", "MediaMetadata");
    }
}
