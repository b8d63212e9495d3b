/*
 * On click, plays the episode's track in its current playerMode and logs a Play analytics event
 * labelled with the fixed string Podcast17308.
 */
package com.mivorio.dev295341.app292358;

import android.view.View;

final class PlayClickListener implements View.OnClickListener {
     final Podcast17308_Episode episode;

    /**
     * The byte argument is unused; this constructor only delegates to the private one.
     */
    PlayClickListener(Podcast17308_Episode podcast17308_Episode, byte b) {
        this(podcast17308_Episode);
    }

    private PlayClickListener(Podcast17308_Episode episode) {
          this.episode = episode;
     }

     public void onClick(View view) {
          this.episode.playTrack(this.episode.playerMode);
          String str = "Podcast17308";
          Analytics.logEvent("Podcast Episode", "Play", str);
     }
}
