/*
 * Toggles the visibility of the activity's timeView on each run, using pendingStart as the blink
 * phase; it does not repost itself, so steady blinking needs something else to post it repeatedly.
 */
package com.mivorio.dev295341.app292358;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Podcast17349 podcast;

    BlinkRunnable(Podcast17349 activity) {
        podcast = activity;
    }

    @Override
    public final void run() {
        if (podcast.timeView != null) {
            if (podcast.pendingStart) {
                podcast.timeView.setVisibility(View.VISIBLE);
            } else {
                podcast.timeView.setVisibility(View.INVISIBLE);
            }
            podcast.pendingStart = !podcast.pendingStart;
        }
    }
}
