/*
 * Click listener that pauses playback on the episode screen through its pausePlayback method.
 */
package com.mivorio.dev295341.app292358;

import android.view.View;

final class EpisodeClickListener2 implements View.OnClickListener {
    final Podcast17341_Episode episode;

    EpisodeClickListener2(Podcast17341_Episode episode) {
        this.episode = episode;
    }

    public final void onClick(View view) {
        this.episode.pausePlayback();
    }
}
