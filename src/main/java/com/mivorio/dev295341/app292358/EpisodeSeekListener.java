/*
 * Seek-bar listener for the episode screen. When the user drags the bar, it seeks the player if
 * the player is on this track, shows the new time, and saves the position in the cache service.
 */
package com.mivorio.dev295341.app292358;

import android.widget.SeekBar;

final class EpisodeSeekListener implements SeekBar.OnSeekBarChangeListener {
    final Podcast17341_Episode episode;

    EpisodeSeekListener(Podcast17341_Episode episode) {
        this.episode = episode;
    }

    public final void onProgressChanged(SeekBar seekBar, int i, boolean flag) {
        // flag is the framework's from-user argument, so programmatic setProgress calls from the
        // progress updater neither seek nor save.
        if(flag && this.episode.audioService != null) {
            boolean playlistValid;
            boolean trackValid;
            if(this.episode.playlist != null && this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist())) {
                playlistValid = true;
            } else {
                playlistValid = false;
            }

            if(playlistValid && this.episode.audioService.getTrackIndex() == this.episode.currentTrack) {
                trackValid = true;
            } else {
                trackValid = false;
            }

            // A seek applies only to this playlist and track, so another track's playback is never
            // moved. The shown time and the cached position still update in either case.
            if(trackValid) {
                this.episode.audioService.seekTo(i);
            }
            this.episode.setCurrentTime(TimeFormatter.formatMillis(i));
            if(this.episode.audioCache != null) {
                this.episode.audioCache.setPosition(this.episode.getCurrentUrl(), i);
            }
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

}
