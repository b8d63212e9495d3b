package com.mivorio.dev295341.app292358;

/**
 * <p>Updates the seekbar position at regular intervals while the audio item is playing</p>
 */
final class ProgressUpdateTask implements Runnable {
    /**
     * Reschedules itself through episode.progressUpdater every 1000 ms while the service is
     * playing. A paused service gets one update and the loop ends. A stopped service gets none.
     */
    final Podcast17352_Episode episode;

    ProgressUpdateTask(final Podcast17352_Episode episode) {
        this.episode = episode;
    }

    public void run() {
        // if the seekbar was created and the audio service is playing or paused
        if (episode.seekBar != null && episode.audioService != null && (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
            boolean isSamePlaylist = episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist());
            boolean currentTrackPlaying = isSamePlaylist && episode.audioService.getTrackIndex() == episode.currentTrack;
            if (currentTrackPlaying) {
                int pos = episode.audioService.getPosition();
                // Zero or negative positions are shown as 0 and "0:00".
                if (pos > 0) {
                    episode.seekBar.setProgress(pos);
                    episode.setCurrentTimeText(TimeFormatter.formatMillis(pos));
                } else {
                    episode.seekBar.setProgress(0);
                    episode.setCurrentTimeText("0:00");
                }
            }

            // re-run this event while playing
            if (episode.audioService.isPlaying()) {
                // Keeps re-posting while playing even when the player is on another track, though
                // the bar is then left unchanged.
                episode.seekBar.postDelayed(episode.progressUpdater, 1000);
            }
        }
    }
}
