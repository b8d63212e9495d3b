/*
 * Clears showingTrackInfo when the dialog reports a click, whatever the button or item id, so the
 * flag no longer says the track info is shown.
 */
package com.mivorio.dev295341.app292358;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    final Podcast17349 podcast;

    DismissClickListener(Podcast17349 activity) {
        podcast = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        podcast.showingTrackInfo = false;
    }
}
