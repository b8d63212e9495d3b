/*
 * Fills the activity's track info fields from the item alone: its title and description, with
 * artist, album, year and shoutcast set to empty strings. It then swaps dialog 3 for dialog 2 and
 * logs an event labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev295341.app292358;

final class AssetErrorRunnable implements Runnable {
     final Podcast17333 podcast;
     final AudioItem item;

     AssetErrorRunnable(Podcast17333 podcast, AudioItem item) {
          this.podcast = podcast;
          this.item = item;
     }

     public void run() {
          this.podcast.removeDialog(3);
          // trackInfoTask and trackItem are cleared before the fields are filled, so the activity
          // no longer holds the pending task or item.
          this.podcast.trackInfoTask = null;
          this.podcast.trackItem = null;
          this.podcast.trackInfoTitle = this.item.getTitle();
          this.podcast.trackInfoArtist = "";
          this.podcast.trackInfoAlbum = "";
          this.podcast.trackInfoYear = "";
          this.podcast.trackInfoShoutcast = "";
          this.podcast.trackInfoDescription = this.item.getDescription();
          // showingTrackInfo is set before showDialog(2); the dialog's cancel listener sets it
          // back to false.
          this.podcast.showingTrackInfo = true;
          this.podcast.showDialog(2);
          Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
     }
}
