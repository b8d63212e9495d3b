package com.mivorio.dev295341.app292358;

import android.widget.Toast;

final class PlaylistToastRunnable implements Runnable {
    final Podcast17342 podcast;

    PlaylistToastRunnable(Podcast17342 podcast) {
        this.podcast = podcast;
    }

    public final void run() {
        this.podcast.removeDialog(3);
        // Dialog 3 is removed first, so the toast replaces it.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
