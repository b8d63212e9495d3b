/*
 * Scrolls the given scroll view to the vertical offset stored in the playlist screen's
 * trackInfoScrollY, with the horizontal offset held at zero.
 */
package com.mivorio.dev295341.app292358;

import android.widget.ScrollView;

final class PlaylistScrollRunnable implements Runnable {
    final Podcast17342 podcast;
    final ScrollView view;

    PlaylistScrollRunnable(Podcast17342 podcast, ScrollView scrollview) {
        this.podcast = podcast;
        this.view = scrollview;
    }

    public final void run() {
        this.view.scrollTo(0, this.podcast.trackInfoScrollY);
    }

}
