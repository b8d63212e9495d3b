/*
 * Track info load callback for one playlist item. A successful load shows the item with the loaded
 * data; an error shows it with LoadedTrack.empty().
 */
package com.mivorio.dev295341.app292358;

final class PlaylistLoadListener implements InfoLoadCallback {
    final Podcast17342 podcast;
    final AudioItem item;

    PlaylistLoadListener(Podcast17342 podcast, AudioItem track) {
        this.podcast = podcast;
        this.item = track;
    }

    public final void onLoaded(LoadedTrack loaded) {
        this.podcast.showTrackInfo(this.item, loaded);
    }

    public final void onError(String s, int i) {
        String msg = "onError: " + i + " for: " + s;
        // Only codes -1 and -3 store the error string in lastHtml; other codes leave lastHtml as
        // it was.
        switch(i) {
            case -1:
            case -3:
                this.podcast.lastHtml = s;
                break;
        }
        this.podcast.showTrackInfo(this.item, LoadedTrack.empty());
    }
}
