/*
 * When the dialog is cancelled, stops any running track info task with cancel(true), which may
 * interrupt its thread. It then clears the task and item and removes dialog 3. With no task
 * running, the listener does nothing.
 */
package com.mivorio.dev295341.app292358;

import android.content.DialogInterface;

final class PlaylistTaskCancelListener implements DialogInterface.OnCancelListener {
    final Podcast17342 podcast;

    PlaylistTaskCancelListener(Podcast17342 podcast) {
        this.podcast = podcast;
    }

    public final void onCancel(DialogInterface dialoginterface) {
        if(this.podcast.trackInfoTask != null) {
            this.podcast.trackInfoTask.cancel(true);
            this.podcast.trackInfoTask = null;
            this.podcast.trackInfoItem = null;
            this.podcast.removeDialog(3);
        }
    }
}
