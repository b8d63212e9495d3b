/*
 * Flips the list activity's current time view between visible and invisible on each run, using
 * extraFlag as the phase: true shows the view, false hides it, and the flag is then inverted. A
 * null view leaves the flag unchanged.
 */
package com.mivorio.dev295341.app292358;

import android.view.View;

final class PodcastBlinkRunnable implements Runnable {
     final Podcast17333 podcast;

     PodcastBlinkRunnable(Podcast17333 podcast) {
          this.podcast = podcast;
     }

     public void run() {
          if (this.podcast.timeCurrentView != null) {
               if (this.podcast.extraFlag) {
                    this.podcast.timeCurrentView.setVisibility(View.VISIBLE);
               } else {
                    this.podcast.timeCurrentView.setVisibility(View.INVISIBLE);
               }
               this.podcast.extraFlag = !this.podcast.extraFlag;
          }
     }
}
