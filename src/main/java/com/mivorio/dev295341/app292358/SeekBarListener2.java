/*
 * Handles drags on the episode seek bar; only changes made by the user have any effect, and the
 * touch start and stop callbacks do nothing.
 */
package com.mivorio.dev295341.app292358;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
    final Podcast17349_Episode episode;

    SeekBarListener2(Podcast17349_Episode activity) {
        episode = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if ((fromUser == true) && (episode.audioService != null)) {
            boolean isCurrentTrack = false;
            if (episode.playlist != null) {
                if (episode.playlist.isSamePlaylist(episode.audioService.getPlaylist())) {
                    if (episode.audioService.getTrackIndex() == episode.currentTrack) {
                        isCurrentTrack = true;
                    }
                }
            }
            // The player seeks only when the service is on this playlist and track; otherwise the
            // drag just updates the time text and the position stored in the cache service for the
            // current URL.
            if (isCurrentTrack) {
                episode.audioService.seekTo(progress);
            }
            episode.setCurrentTime(TimeFormatter.formatMillis(progress));
            if (episode.cacheService != null) {
                episode.cacheService.setPosition(episode.getCurrentUrl(), progress);
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
