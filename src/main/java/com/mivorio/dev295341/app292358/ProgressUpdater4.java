/*
 * Copies the audio service's position to the podcast list's seek bar and time text, reposting
 * updateRunnable every 1000 ms while the service is playing; no playlist or track check is made.
 */
package com.mivorio.dev295341.app292358;

final class ProgressUpdater4 implements Runnable {
    final Podcast17349 podcast;

    ProgressUpdater4(Podcast17349 activity) {
        podcast = activity;
    }

    @Override
    public final void run() {
        if (podcast.audioService != null) {
            if (podcast.seekBar != null) {
                int  position = podcast.audioService.getPosition();
                if (position != -1) {
                    podcast.seekBar.setProgress(position);
                    if (podcast.timeView != null) {
                        podcast.timeView.setText(TimeFormatter.formatMillis(position));
                    }
                } else {
                    // A position of -1 is passed to setProgress as is, which ProgressBar clamps
                    // into its range, and the text reads 0:00.
                    podcast.seekBar.setProgress(position);
                    if (podcast.timeView != null) {
                        podcast.timeView.setText("0:00");
                    }
                }
            
                if (podcast.audioService.isPlaying()) {
                    podcast.seekBar.postDelayed(podcast.updateRunnable, 1000);
                }
            }
        }
    }
}
