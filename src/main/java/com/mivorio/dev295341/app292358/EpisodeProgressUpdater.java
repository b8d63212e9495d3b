/*
 * Moves the episode screen's seek bar and elapsed time to the audio service's position. While the
 * service plays, it reposts the episode's seekUpdater once a second.
 */
package com.mivorio.dev295341.app292358;

final class EpisodeProgressUpdater implements Runnable {
    final Podcast17341_Episode episode;

    EpisodeProgressUpdater(Podcast17341_Episode episode) {
        this.episode = episode;
    }

    public final void run() {
        // Nothing runs without a seek bar, a bound service, or a service that is playing or
        // paused. Any of these cases ends the repost chain.
        if((this.episode.seekBar != null) && (this.episode.audioService != null) && ((this.episode.audioService.isPlaying()) || (this.episode.audioService.isPaused()))) {
            boolean playlistValid;
            boolean trackValid;
            if((this.episode.playlist != null) && (this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist()))) {
                playlistValid = true;
            } else {
                playlistValid = false;
            }
            if((playlistValid) && (this.episode.audioService.getTrackIndex() == this.episode.currentTrack)) {
                trackValid = true;
            } else {
                trackValid = false;
            }
            // The bar moves only when the player is on this screen's playlist and on currentTrack,
            // so another track's position never shows here. A position of 0 or less shows 0:00.
            if(trackValid) {
                int position = this.episode.audioService.getPosition();
                if(position > 0) {
                    this.episode.seekBar.setProgress(position);
                    this.episode.setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    this.episode.seekBar.setProgress(0);
                    this.episode.setCurrentTime("0:00");
                }
            }
            // When paused, the bar is updated once but not reposted; playback must restart the
            // chain.
            if(this.episode.audioService.isPlaying()) {
                this.episode.seekBar.postDelayed(this.episode.seekUpdater, 1000);
            }
        }
    }

}
