/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched; pendingTask
 * and infoItem are left as they were.
 */
package com.mivorio.dev295341.app292358;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
    final Podcast17349 podcast;

    TrackInfoToastRunnable(Podcast17349 activity) {
        podcast = activity;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
