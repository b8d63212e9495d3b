/*
 * Blinks the episode's current time text: each run shows the text when cacheLoaded is true and
 * hides it when false, then flips the flag, so repeated runs alternate visible and invisible.
 */
package com.mivorio.dev295341.app292358;

import android.view.View;

/**
 * <p>Blinks the current time according to the cacheLoaded state</p>
 */
final class BlinkIndicatorTask implements Runnable {
    final Podcast17352_Episode episode;

    BlinkIndicatorTask(final Podcast17352_Episode episode) {
        this.episode = episode;
    }

    public void run() {
        if (episode.currentTimeText != null) {
            // Toggle running indicator
            if (episode.cacheLoaded) {
                episode.currentTimeText.setVisibility(View.VISIBLE);
            } else {
                episode.currentTimeText.setVisibility(View.INVISIBLE);
            }

            // Flipping after the visibility change makes the next run take the opposite branch;
            // nothing flips while the text view is null.
            episode.cacheLoaded = !episode.cacheLoaded;
        }
    }
}
