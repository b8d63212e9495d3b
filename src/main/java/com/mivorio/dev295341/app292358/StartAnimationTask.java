/*
 * Runnable that later starts an animation on a weakly held view. It does nothing if the view was
 * collected, the animation is null, or the view is GONE; invisible views still animate.
 */
package com.mivorio.dev295341.app292358;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class StartAnimationTask implements Runnable
{
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public StartAnimationTask(View view, Animation animation)
    {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run()
    {
        View view = viewRef.get();
        Animation anim = this.animation;
        if(view != null && anim != null)
        {
            if(view.getVisibility() != View.GONE)
            {
                view.startAnimation(anim);
            }
        }
    }
}
