/*
 * Starts the episode's playback in its streamMode and sends a Play analytics event.
 */
package com.mivorio.dev295341.app292358;

import android.view.View;

/**
 * <p>Starts the playback in the episode's stream mode</p>
 */
final class PlayClickListener11 implements View.OnClickListener {
    final Podcast17352_Episode episode;

    private PlayClickListener11(final Podcast17352_Episode episode) {
        this.episode = episode;
    }

    /**
     * The byte argument is ignored; this constructor only forwards to the private one.
     */
    PlayClickListener11(final Podcast17352_Episode episode, byte b) {
        this(episode);
    }

    public void onClick(View view) {
        episode.playWithMode(episode.streamMode);
        Analytics.sendEvent("Podcast Episode", "Play", "Podcast17352");
    }
}
