/*
 * Dialog button listener that clears showingTrackInfo on the playlist screen. It ignores the
 * button index, so every button has the same effect.
 */
package com.mivorio.dev295341.app292358;

import android.content.DialogInterface;

final class PlaylistDismissListener implements DialogInterface.OnClickListener {
    final Podcast17342 podcast;

    PlaylistDismissListener(Podcast17342 podcast) {
        this.podcast = podcast;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        this.podcast.showingTrackInfo = false;
    }
}
