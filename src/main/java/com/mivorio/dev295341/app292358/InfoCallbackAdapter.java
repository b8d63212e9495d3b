/*
 * Passes a track-info load back to the activity, remembering which playlist item asked; success
 * and every error both end in showTrackInfo for that item.
 */
package com.mivorio.dev295341.app292358;

final class InfoCallbackAdapter implements InfoLoadCallback {
    final Podcast17349 podcast;
    final AudioItem item;

    InfoCallbackAdapter(Podcast17349 activity, AudioItem episode) {
        this.podcast = activity;
        this.item = episode;
    }

    @Override
    public final void onLoaded(LoadedTrack info) {
        podcast.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int result) {
        String error = "onError: " + result + " for: " + url;
        switch(result) {
            // Only result codes -3 and -1 record the URL in lastBadHtml.
            case -3:
            case -1:
                podcast.lastBadHtml = url;
                break;
            default:
                break;
        }
        // Any error, whether or not its URL was recorded, still opens the info display, with an
        // empty LoadedTrack in place of loaded data.
        podcast.showTrackInfo(this.item, LoadedTrack.empty());
    }
}
