/*
 * Passes the outcome of a track info load to loadTrackInfo for the item. A result is passed on as
 * is, and an error passes LoadedTrack.empty(), so the activity continues through the same method
 * in both cases.
 */
package com.mivorio.dev295341.app292358;

final class TrackLoadCallback implements InfoLoadCallback {
     final Podcast17333 podcast;
     final AudioItem item;

     TrackLoadCallback(Podcast17333 podcast, AudioItem item) {
          this.podcast = podcast;
          this.item = item;
     }

     public void onLoaded(LoadedTrack result) {
          this.podcast.loadTrackInfo(this.item, result);
     }

     public void onError(String url, int status) {
          String message = "onError: " + status + " for: " + url;
          // Only statuses -3 and -1 record the URL as lastBad7Html; other errors record nothing.
          switch (status) {
               case -3:
               case -1:
                    this.podcast.lastBad7Html = url;
                    break;
               default:
                    break;
          }
          this.podcast.loadTrackInfo(this.item, LoadedTrack.empty());
     }
}
