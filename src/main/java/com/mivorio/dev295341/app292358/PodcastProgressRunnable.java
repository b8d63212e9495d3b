package com.mivorio.dev295341.app292358;

/**
 * Refreshes the progress bar and time text, and reposts itself every 1000 ms while playing.
 */
final class PodcastProgressRunnable implements Runnable {
     final Podcast17333 podcast;

     PodcastProgressRunnable(Podcast17333 podcast) {
          this.podcast = podcast;
     }

     public void run() {
          if (this.podcast.audioService != null) {
               if (this.podcast.progressBar != null) {
                    int position = this.podcast.audioService.getPosition();
                    // A position of -1 shows as 0:00 in the time text.
                    if (position != -1) {
                         this.podcast.progressBar.setProgress(position);
                         this.podcast.setTimeText(Podcast17333.formatTime(position));
                    } else {
                         this.podcast.progressBar.setProgress(position);
                         this.podcast.setTimeText("0:00");
                    }
                    if (this.podcast.audioService.isPlaying()) {
                         this.podcast.progressBar.postDelayed(this.podcast.refreshRunnable, 1000);
                    }
               } else {
                    // Without a progress bar, it falls back to updatePlaybackState and does not
                    // repost.
                    Podcast17333.updatePlaybackState();
               }
          }
     }
}
