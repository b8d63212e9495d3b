package com.mivorio.dev295341.app292358;

import android.content.DialogInterface;

/**
 * <p>Clears the track info flag if the dialog has been closed</p>
 */
final class ClearFlagOnClickListener implements DialogInterface.OnClickListener {
    final Podcast17352 activity;

    ClearFlagOnClickListener(final Podcast17352 activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        // Runs for any button of the dialog, whatever index is passed.
        activity.showingTrackInfo = false;
    }
}
