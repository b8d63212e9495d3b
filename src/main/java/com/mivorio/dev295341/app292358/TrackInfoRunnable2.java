package com.mivorio.dev295341.app292358;

// Runnable used to display the track info dialog once the track info has been loaded.
final class TrackInfoRunnable2 implements Runnable {
    final Podcast17350 podcast;
    final AudioItem item;
    final LoadedTrack info;

    TrackInfoRunnable2(Podcast17350 activity, AudioItem episode, LoadedTrack trackInfo) {
        this.podcast = activity;
        this.item = episode;
        this.info = trackInfo;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the info is applied and dialog 2 is shown.
        this.podcast.removeDialog(3);

        this.podcast.setTrackInfo(this.item, this.info);

        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
        // Logs one of two labels, depending on whether the item URL is a new bad 7.html.
        if (this.podcast.isNewBadHtml(this.item.getUri())) {
            Analytics.sendEventAll("Podcast", "Show Track Info", "Valid 7.html");
        } else {
            Analytics.sendEventAll("Podcast", "Show Track Info", "Invalid 7.html");
        }
    }
}
