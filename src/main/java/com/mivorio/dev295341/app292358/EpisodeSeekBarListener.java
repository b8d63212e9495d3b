/*
 * Applies the user's drags of the episode seek bar, whose progress is a position in milliseconds.
 * The service seeks only when it is playing this episode's playlist at the current track; either
 * way the time text is updated and the cache stores the position for the current file.
 */
package com.mivorio.dev295341.app292358;

import android.widget.SeekBar;

/**
 * <p>Updates the position based on seekbar state changes</p>
 */
final class EpisodeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Podcast17352_Episode episode;

    EpisodeSeekBarListener(final Podcast17352_Episode episode) {
        this.episode = episode;
    }

    public void onProgressChanged(final SeekBar seekBar, final int i, final boolean fromUser) {
        // Programmatic setProgress calls arrive with fromUser false and are ignored, and nothing
        // happens while the audio service is unbound.
        if (fromUser && episode.audioService != null) {
            boolean isSamePlaylist = episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist());
            boolean currentTrackPlaying = isSamePlaylist && episode.audioService.getTrackIndex() == episode.currentTrack;
            if (currentTrackPlaying) {
                episode.audioService.seekTo(i);
            }
            episode.setCurrentTimeText(TimeFormatter.formatMillis(i));

            if (episode.audioCache != null) {
                episode.audioCache.setPosition(episode.getCurrentFileUrl(), i);
            }
        }
    }

    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    public void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
