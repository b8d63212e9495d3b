package com.mivorio.dev295341.app292358;

final class PlaylistProgressUpdater implements Runnable {
    final Podcast17342 podcast;

    PlaylistProgressUpdater(Podcast17342 podcast) {
        this.podcast = podcast;
    }

    public final void run() {
        if(this.podcast.audioService != null) {
            if(this.podcast.seekBar != null) {
                int position = this.podcast.audioService.getPosition();
                // A position of -1 shows the label as 0:00.
                if(position != -1) {
                    this.podcast.seekBar.setProgress(position);
                    Podcast17342.access$6000(this.podcast, Podcast17342.access$2800(position));
                } else {
                    this.podcast.seekBar.setProgress(position);
                    Podcast17342.access$6000(this.podcast, "0:00");
                }
                // Reposts every 1000 ms only while playing.
                if(this.podcast.audioService.isPlaying()) {
                    this.podcast.seekBar.postDelayed(this.podcast.progressUpdater, 1000);
                }
            } else {
                // Without a seek bar, access$3100 runs and nothing is reposted.
                Podcast17342.access$3100();
            }
        }
    }

}
