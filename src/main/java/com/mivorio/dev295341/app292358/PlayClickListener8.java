/*
 * Starts the episode in the screen's current playMode when the view is clicked and then logs a
 * Play analytics event; the constructor's byte argument is ignored.
 */
package com.mivorio.dev295341.app292358;

import android.view.View;

final class PlayClickListener8 implements View.OnClickListener {
    final Podcast17349_Episode episode;

    private PlayClickListener8(Podcast17349_Episode activity) {
        episode = activity;
    }

    PlayClickListener8(Podcast17349_Episode activity, byte unused) {
        this(activity);
    }

    @Override
    public final void onClick(View view) {
        episode.playEpisode(episode.playMode);
        Analytics.sendEvent("Podcast Episode", "Play", "Podcast17349");
    }
}
