/*
 * Refreshes an episode's seek bar and current time from the playback service while it is playing
 * or paused. It reposts itself every second only while playing. The bar moves only when the
 * service is on this screen's playlist and currentTrack.
 */
package com.mivorio.dev295341.app292358;

final class EpisodeProgressRunnable implements Runnable {
     final Podcast17308_Episode episode;

     EpisodeProgressRunnable(Podcast17308_Episode episode) {
          this.episode = episode;
     }

     public void run() {
          if (this.episode.seekBar != null && this.episode.audioService != null && (this.episode.audioService.isPlaying() || this.episode.audioService.isPaused())) {
               boolean selectedPlaying = false;
               if (this.episode.playlist != null && this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist())) {
                    selectedPlaying = true;
               }
               // Both checks must hold: the same playlist at a different track index leaves the
               // bar untouched.
               if (selectedPlaying && this.episode.audioService.getTrackIndex() == this.episode.currentTrack) {
                    selectedPlaying = true;
               } else {
                    selectedPlaying = false;
               }
               if (selectedPlaying) {
                    int position = this.episode.audioService.getPosition();
                    // A position of zero or less, e.g. -1, sets progress 0 and shows 0:00.
                    if (position > 0) {
                         this.episode.seekBar.setProgress(position);
                         this.episode.setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                         this.episode.seekBar.setProgress(0);
                         this.episode.setCurrentTime("0:00");
                    }
               }
               if (this.episode.audioService.isPlaying()) {
                    // Once the service stops playing, nothing is reposted, so the loop ends until
                    // progressUpdater is posted again.
                    this.episode.seekBar.postDelayed(this.episode.progressUpdater, 1000);
               }
          }
     }
}
