/*
 * Click handler that only calls the episode's pausePlayback; the package constructor ignores its
 * byte argument and forwards to the private one.
 */
package com.mivorio.dev295341.app292358;

import android.view.View;

/**
 * <p>Pauses the media player</p>
 */
final class TogglePlayClickListener implements View.OnClickListener {
    final Podcast17352_Episode episode;

    private TogglePlayClickListener(final Podcast17352_Episode episode) {
        this.episode = episode;
    }

    TogglePlayClickListener(final Podcast17352_Episode episode, byte b) {
        this(episode);
    }

    public void onClick(View view) {
        episode.pausePlayback();
    }
}
