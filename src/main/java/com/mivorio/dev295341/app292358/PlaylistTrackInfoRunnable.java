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
        // Dialog 3 is removed before dialog 2 is shown, and showingTrackInfo is set once it is up.
        this.podcast.removeDialog(3);
        Podcast17342.access$3000(this.podcast, this.item, this.result);
        Podcast17342.access$4400(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
        boolean validLink = false;
        // The analytics label records whether access$3800 accepted the item's URL.
        if(Podcast17342.access$3800(this.podcast, this.item.getUrl())) {
            validLink = true;
        }
        if(validLink) {
            Analytics.trackSecondaryEvent("Podcast", "Show Track Info", "Valid 7.html");
        } else {
            Analytics.trackSecondaryEvent("Podcast", "Show Track Info", "Invalid 7.html");
        }
    }
}
