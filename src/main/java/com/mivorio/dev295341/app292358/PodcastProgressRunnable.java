/*
 * Copies the playback service's position into the list activity's seek bar and current time text.
 * It reposts progressRunnable one second later while the service is playing, and does nothing
 * without a bound service.
 */
package com.mivorio.dev295341.app292358;

final class PodcastProgressRunnable implements Runnable {
     final Podcast17333 podcast;

     PodcastProgressRunnable(Podcast17333 podcast) {
          this.podcast = podcast;
     }

     public void run() {
          if (this.podcast.audioService != null) {
               if (this.podcast.seekBar != null) {
                    int position = this.podcast.audioService.getPosition();
                    // A position of -1 is still written to the seek bar as is, but the text shows
                    // 0:00 instead of a formatted value.
                    if (position != -1) {
                         this.podcast.seekBar.setProgress(position);
                         this.podcast.setTimeCurrent(TimeFormatter.formatMillis(position));
                    } else {
                         this.podcast.seekBar.setProgress(position);
                         this.podcast.setTimeCurrent("0:00");
                    }
                    if (this.podcast.audioService.isPlaying()) {
                         this.podcast.seekBar.postDelayed(this.podcast.progressRunnable, 1000);
                    }
               }
               // Without a progress bar it does not repost.
          }
     }
}
