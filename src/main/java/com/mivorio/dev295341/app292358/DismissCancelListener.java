/*
 * Clears the activity's showingTrackInfo flag when the dialog is cancelled, matching
 * DismissClickListener, which clears it on a dialog click.
 */
package com.mivorio.dev295341.app292358;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {
    final Podcast17349 podcast;

    DismissCancelListener(Podcast17349 activity) {
        podcast = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        podcast.showingTrackInfo = false;
    }
}
