/*
 * Blinks the episode screen's currentTimeText by flipping its visibility on each run; it does not
 * reschedule itself.
 */
package com.mivorio.dev295341.app292358;

import android.view.View;

// Runnable used to blink the playing message
final class EpisodeBlinkRunnable3 implements Runnable {
    final Podcast17349_Episode episode;

    EpisodeBlinkRunnable3(Podcast17349_Episode activity) {
        episode = activity;
    }

    @Override
    public final void run() {
        if (episode.currentTimeText != null) {
            // The resumed flag doubles as the blink phase: true shows the text, false hides it,
            // and every run inverts it, so runs alternate between shown and hidden.
            if (episode.resumed) {
                episode.currentTimeText.setVisibility(View.VISIBLE);
            } else {
                episode.currentTimeText.setVisibility(View.INVISIBLE);
            }
            episode.resumed = !episode.resumed;
        }
    }
}
