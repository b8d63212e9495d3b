/*
 * Polls the audio service once a second to move the episode seek bar and time text while playback
 * runs.
 */
package com.mivorio.dev295341.app292358;

final class EpisodeProgressUpdater2 implements Runnable {
    final Podcast17349_Episode episode;

    EpisodeProgressUpdater2(Podcast17349_Episode activity) {
        episode = activity;
    }

    @Override
    public final void run() {
        boolean isCurrentTrack = false;
        if ((episode.seekBar != null) && (episode.audioService != null)) {
            if (episode.audioService.isPlaying() || episode.audioService.isPaused()) {
                if (episode.playlist != null) {
                    if (episode.playlist.isSamePlaylist(episode.audioService.getPlaylist())) {
                        if (episode.audioService.getTrackIndex() == episode.currentTrack) {
                            isCurrentTrack = true;
                        }
                    }
                }
                // Only the service's own track in the same playlist updates the bar, so a
                // different track playing elsewhere never moves this screen's position; a position
                // of zero or less is shown as 0:00.
                if (isCurrentTrack) {
                    int position = episode.audioService.getPosition();
                    if (position > 0) {
                        episode.seekBar.setProgress(position);
                        episode.setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        episode.seekBar.setProgress(0);
                        episode.setCurrentTime("0:00");
                    }
                }
                // Rescheduling happens only while playing, whether or not the track matched, so a
                // paused service gets one update and the loop ends.
                if (episode.audioService.isPlaying()) {
                    episode.seekBar.postDelayed(episode.progressUpdater, 1000);
                }
            }
        }
    }
}
