/*
 * Shows loaded track info for one item. It removes dialog 3, copies the item and loaded result
 * into the screen with setTrackInfo, marks the info as showing, and opens dialog 2. Finally it
 * sends one analytics event labelled by the hasNewHtml result.
 */
package com.mivorio.dev295341.app292358;

final class PlaylistTrackInfoRunnable implements Runnable {
    final Podcast17342 podcast;
    final AudioItem item;
    final LoadedTrack result;

    PlaylistTrackInfoRunnable(Podcast17342 podcast, AudioItem track, LoadedTrack loaded) {
        this.podcast = podcast;
        this.item = track;
        this.result = loaded;
    }

    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.setTrackInfo(this.item, this.result);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
        // validLink defaults to false, so any URI that hasNewHtml rejects sends the invalid label.
        boolean validLink = false;
        // The analytics label records whether hasNewHtml accepted the item's URL.
        if(this.podcast.hasNewHtml(this.item.getUri())) {
            validLink = true;
        }
        if(validLink) {
            Analytics.sendEventAll("Podcast", "Show Track Info", "Valid 7.html");
        } else {
            Analytics.sendEventAll("Podcast", "Show Track Info", "Invalid 7.html");
        }
    }
}
