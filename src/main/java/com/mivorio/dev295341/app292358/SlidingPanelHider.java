/*
 * Animation listener that hides its SlidingPanel with View.GONE once the animation ends, so the
 * panel no longer takes layout space. Start and repeat events are ignored.
 */
package com.mivorio.dev295341.app292358;

import android.view.View;
import android.view.animation.Animation;

final class SlidingPanelHider implements Animation.AnimationListener {

    final SlidingPanel panel;

    SlidingPanelHider(SlidingPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        panel.setVisibility(View.GONE);
    }

}
