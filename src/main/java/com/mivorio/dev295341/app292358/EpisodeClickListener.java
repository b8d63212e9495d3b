/*
 * Sends a click on its view to the episode's pausePlayback.
 */
package com.mivorio.dev295341.app292358;

import android.view.View;

final class EpisodeClickListener implements View.OnClickListener {
     final Podcast17308_Episode episode;

    /**
     * The byte argument is ignored; this constructor only delegates to the private one.
     */
    EpisodeClickListener(Podcast17308_Episode podcast17308_Episode, byte b) {
        this(podcast17308_Episode);
    }

    private EpisodeClickListener(Podcast17308_Episode episode) {
          this.episode = episode;
     }

     public void onClick(View v) {
          this.episode.pausePlayback();
     }
}
