/*
 * Dialog cancel listener that clears the playlist screen's showingTrackInfo flag when the dialog
 * is cancelled.
 */
package com.mivorio.dev295341.app292358;

import android.content.DialogInterface;

final class PlaylistCancelListener implements DialogInterface.OnCancelListener {
    final Podcast17342 podcast;

    PlaylistCancelListener(Podcast17342 podcast) {
        this.podcast = podcast;
    }

    public final void onCancel(DialogInterface dialoginterface) {
        this.podcast.showingTrackInfo = false;
    }
}
