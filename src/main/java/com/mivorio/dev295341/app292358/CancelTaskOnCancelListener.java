/*
 * On dialog cancel, interrupts and forgets the pending track-info task and its item, then removes
 * dialog 3; with no pending task nothing happens.
 */
package com.mivorio.dev295341.app292358;

import android.content.DialogInterface;

/**
 * <p>Cancels pending tasks if the dialog has been cancelled</p>
 */
final class CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {
    final Podcast17352 activity;

    CancelTaskOnCancelListener(final Podcast17352 activity) {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialog) {
        if (activity.pendingTask != null) {
            activity.pendingTask.cancel(true);

            activity.pendingTask = null;
            activity.trackInfoItem = null;

            activity.removeDialog(3);
        }
    }
}
