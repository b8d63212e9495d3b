/*
 * Scrolls the given ScrollView to the activity's saved trackInfoScrollY, reading the value when
 * run rather than when built, with x fixed at 0.
 */
package com.mivorio.dev295341.app292358;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable {
    final Podcast17349 podcast;
    final ScrollView view;

    ScrollToRunnable(Podcast17349 activity, ScrollView scrollView) {
        this.podcast = activity;
        this.view = scrollView;
    }

    @Override
    public final void run() {
        this.view.scrollTo(0, podcast.trackInfoScrollY);
    }
}
