package com.mivorio.dev295341.app292358;

import android.content.DialogInterface;

/**
 * <p>Clears the track info flag if the dialog has been cancelled</p>
 */
final class DismissFlagOnCancelListener implements DialogInterface.OnCancelListener {
    final Podcast17352 activity;

    DismissFlagOnCancelListener(final Podcast17352 activity) {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialogInterface) {
        // Must stay paired with ClearFlagOnClickListener so every way of closing the dialog resets
        // the flag.
        activity.showingTrackInfo = false;
    }
}
