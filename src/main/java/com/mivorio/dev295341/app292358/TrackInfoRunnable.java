/*
 * Shows track info built from a loaded result. It removes dialog 3, lets applyTrackInfo fill the
 * activity's fields from the item and result, sets showingTrackInfo and shows dialog 2, then logs
 * one analytics event.
 */
package com.mivorio.dev295341.app292358;

final class TrackInfoRunnable implements Runnable {
     final Podcast17333 podcast;
     final AudioItem item;
     final LoadedTrack trackInfo;

     TrackInfoRunnable(Podcast17333 podcast, AudioItem item, LoadedTrack trackInfo) {
          this.podcast = podcast;
          this.item = item;
          this.trackInfo = trackInfo;
     }

     public void run() {
          this.podcast.removeDialog(3);
          this.podcast.applyTrackInfo(this.item, this.trackInfo);
          this.podcast.showingTrackInfo = true;
          this.podcast.showDialog(2);
          // The analytics label depends on isNewHtml for the item's file.
          if (this.podcast.isNewHtml(this.item.getUri())) {
               Analytics.sendEventAll("Podcast", "Show Track Info", "Valid 7.html");
          } else {
               Analytics.sendEventAll("Podcast", "Show Track Info", "Invalid 7.html");
          }
     }
}
