/*
 * Scrolls the given ScrollView vertically to the activity's trackInfoScrollY, keeping x at 0; the
 * field is read when the task runs.
 */
package com.mivorio.dev295341.app292358;

import android.widget.ScrollView;

/**
 * <p>Scrolls the ScrollView to the saved track info position</p>
 */
final class ScrollToPositionTask implements Runnable {
    final Podcast17352 activity;
    final ScrollView scrollView;

    ScrollToPositionTask(final Podcast17352 activity, final ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
