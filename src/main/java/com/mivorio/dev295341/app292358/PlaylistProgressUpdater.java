/*
 * Moves the playlist screen's seek bar and elapsed-time text to the audio service's position.
 * While the service plays, it repeats once a second.
 */
package com.mivorio.dev295341.app292358;

final class PlaylistProgressUpdater implements Runnable {
    final Podcast17342 podcast;

    PlaylistProgressUpdater(Podcast17342 podcast) {
        this.podcast = podcast;
    }

    public final void run() {
        if(this.podcast.audioService != null) {
            // Without a bound service or a seek bar nothing runs and nothing is reposted, which
            // ends the chain.
            if(this.podcast.seekBar != null) {
                int position = this.podcast.audioService.getPosition();
                // Only -1 gets the 0:00 text; the bar still receives -1 as its progress. Any other
                // value, including 0, is formatted by TimeFormatter.formatMillis.
                if(position != -1) {
                    this.podcast.seekBar.setProgress(position);
                    if(this.podcast.timeCurrentView != null) {
                        this.podcast.timeCurrentView.setText(TimeFormatter.formatMillis(position));
                    }
                } else {
                    this.podcast.seekBar.setProgress(position);
                    if(this.podcast.timeCurrentView != null) {
                        this.podcast.timeCurrentView.setText("0:00");
                    }
                }
                // Reposts itself, held in positionRunnable, every 1000 ms only while playing.
                if(this.podcast.audioService.isPlaying()) {
                    this.podcast.seekBar.postDelayed(this.podcast.positionRunnable, 1000);
                }
            }
        }
    }

}
