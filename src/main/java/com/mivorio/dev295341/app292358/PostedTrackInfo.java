/*
 * Carries a screen, an item and its loaded track info to the main thread, where run() hands the
 * info to the screen, sets its showingTrackInfo flag, swaps dialog 3 for dialog 2 and sends an
 * analytics event saying whether the screen's isNewHtml check accepted the item's URI.
 */
package com.mivorio.dev295341.app292358;

/**
 * Shows the track info dialog on the main thread once the stream metadata has been read.
 */
final class PostedTrackInfo implements Runnable {
    final Podcast17349 podcast;
    final AudioItem item;
    final LoadedTrack info;

    PostedTrackInfo(Podcast17349 activity, AudioItem episode, LoadedTrack loadedTrack) {
        this.podcast = activity;
        this.item = episode;
        this.info = loadedTrack;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.setTrackInfo(item, info);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
        // The event label records only which branch isNewHtml took for this item's URI.
        if (podcast.isNewHtml(item.getUri())) {
            Analytics.sendEventAll("Podcast", "Show Track Info", "Valid 7.html");
        } else {
            Analytics.sendEventAll("Podcast", "Show Track Info", "Invalid 7.html");
        }
    }
}
