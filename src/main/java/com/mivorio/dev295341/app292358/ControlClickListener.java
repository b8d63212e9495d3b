/*
 * Routes a click on the control view to the episode screen's pausePlayback; the byte argument of
 * the package-visible constructor is ignored and only gives it a signature distinct from the
 * private one.
 */
package com.mivorio.dev295341.app292358;

import android.view.View;

final class ControlClickListener implements View.OnClickListener {
    final Podcast17349_Episode episode;

    private ControlClickListener(Podcast17349_Episode activity) {
        episode = activity;
    }

    ControlClickListener(Podcast17349_Episode activity, byte unused) {
        this(activity);
    }

    @Override
    public final void onClick(View view) {
        episode.pausePlayback();
    }
}
