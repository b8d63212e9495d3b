/*
 * Receives media metadata for an item and shows the track info dialog. Artist, album and year come
 * from the metadata, or are empty strings when it is null; title and description come from the
 * item. The dialog and flag steps match AssetErrorRunnable, but the analytics label is
 * MediaMetadata.
 */
package com.mivorio.dev295341.app292358;

final class MetadataCallback2 implements MetadataCallback {
     final Podcast17333 podcast;
     final AudioItem item;

     MetadataCallback2(Podcast17333 podcast, AudioItem item) {
          this.podcast = podcast;
          this.item = item;
     }

     public void onMetadata(MediaMetadataInfo metadata) {
          this.podcast.removeDialog(3);
          this.podcast.trackInfoTask = null;
          this.podcast.trackItem = null;
          this.podcast.trackInfoTitle = this.item.getTitle();
          // A null metadata result still shows the dialog, only with those three fields blank.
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
          this.podcast.trackInfoDescription = this.item.getDescription();
          this.podcast.showingTrackInfo = true;
          this.podcast.showDialog(2);
          Analytics.sendEventAll("Podcast", "Show Track Info", "MediaMetadata");
     }
}
