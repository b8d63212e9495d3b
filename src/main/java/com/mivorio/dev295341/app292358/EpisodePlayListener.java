/*
 * Click listener that plays the episode's track in the screen's current streamMode, then records a
 * play event through the analytics helper.
 */
package com.mivorio.dev295341.app292358;

import android.view.View;

final class EpisodePlayListener implements View.OnClickListener {
    final Podcast17341_Episode episode;

    EpisodePlayListener(Podcast17341_Episode episode) {
        this.episode = episode;
    }

    public final void onClick(View view) {
        this.episode.playTrack(this.episode.streamMode);
        Analytics.sendEvent("Podcast Episode", "Play", "Podcast17341");
    }
}
