/*
 * When the track-info request is cancelled, cancels any pending task with cancel(true), forgets
 * the task and infoItem, and removes dialog 3; with no pending task it does nothing.
 */
package com.mivorio.dev295341.app292358;

import android.content.DialogInterface;

final class CancelTrackInfoListener implements DialogInterface.OnCancelListener {
    final Podcast17349 podcast;

    CancelTrackInfoListener(Podcast17349 activity) {
        podcast = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (podcast.pendingTask != null) {
            podcast.pendingTask.cancel(true);
            podcast.pendingTask = null;
            podcast.infoItem = null;
            podcast.removeDialog(3);
        }
    }
}
