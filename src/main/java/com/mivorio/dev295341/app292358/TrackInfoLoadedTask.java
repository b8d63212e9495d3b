package com.mivorio.dev295341.app292358;

/**
 * <p>Shows the track info taken from the audio item itself</p>
 */
final class TrackInfoLoadedTask implements Runnable {
    /**
     * Shown when the track info comes from the playlist item rather than from the stream.
     */
    final Podcast17352 activity;
    final AudioItem item;

    TrackInfoLoadedTask(final Podcast17352 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public void run() {
        // remove the loading progress dialog
        activity.removeDialog(3);

        activity.trackInfoItem = null;

        // the track info request has ended
        activity.pendingTask = null;

        // Show the track info. Take values from the cached audio items
        activity.trackTitle = item.getTitle();
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        // Only title and description are known here; the other fields are blanked so values from
        // an earlier track are not shown.
        activity.trackDescription = item.getDescription();


        // Set before the dialog is shown; the dialog's cancel and click listeners clear it again.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
