/*
 * Alternates the episode's current time text between visible and invisible on each run, using
 * cacheBound as the blink phase; a null text view leaves the phase unchanged.
 */
package com.mivorio.dev295341.app292358;

import android.view.View;

final class EpisodeBlinkRunnable implements Runnable {
     final Podcast17308_Episode episode;

     EpisodeBlinkRunnable(Podcast17308_Episode episode) {
          this.episode = episode;
     }

     public void run() {
          if (this.episode.currentTimeText != null) {
               if (this.episode.cacheBound) {
                    this.episode.currentTimeText.setVisibility(View.VISIBLE);
               } else {
                    this.episode.currentTimeText.setVisibility(View.INVISIBLE);
               }
               this.episode.cacheBound = !this.episode.cacheBound;
          }
     }
}
