package com.mivorio.dev295341.app292358;

import android.widget.Toast;

/**
 * <p>Gets invoked if the track info could not be loaded</p>
 */
final class TrackInfoErrorTask implements Runnable {
    final Podcast17352 activity;

    TrackInfoErrorTask(final Podcast17352 activity) {
        this.activity = activity;
    }

    public void run() {
        // remove the loading progress dialog
        activity.removeDialog(3);
        // The loading dialog is removed before the toast, so the user is not left behind a spinner
        // that never closes.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
