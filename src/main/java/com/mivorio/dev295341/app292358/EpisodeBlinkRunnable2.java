/*
 * Toggles the episode screen's current-time view between visible and invisible on each run, so
 * posting it repeatedly makes the elapsed time blink.
 */
package com.mivorio.dev295341.app292358;

import android.view.View;

final class EpisodeBlinkRunnable2 implements Runnable {
    final Podcast17341_Episode episode;
    // Whether the time view is hidden now: the blink phase.
    private boolean hidden;

    EpisodeBlinkRunnable2(Podcast17341_Episode episode) {
        this.episode = episode;
    }

    /**
     * A null time view leaves hidden unchanged, so the blink resumes in the same phase once a view
     * exists.
     */
    public final void run() {
        if(this.episode.currentTimeView != null) {
            if(this.hidden) {
                this.episode.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.episode.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.hidden = !this.hidden;
        }
    }

}
