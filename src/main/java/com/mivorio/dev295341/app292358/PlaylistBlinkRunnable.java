package com.mivorio.dev295341.app292358;

import android.view.View;

final class PlaylistBlinkRunnable implements Runnable {
    final Podcast17342 podcast;

    PlaylistBlinkRunnable(Podcast17342 podcast) {
        this.podcast = podcast;
    }

    /**
     * Each run toggles the time view between visible and invisible and flips blinkOn, so
     * posting it repeatedly makes the view blink.
     */
    public final void run() {
        if(this.podcast.timeCurrentView != null) {
            if(this.podcast.blinkOn) {
                this.podcast.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.podcast.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            this.podcast.blinkOn = !this.podcast.blinkOn;
        }
    }

}
