package com.mivorio.dev295341.app292358;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The container a network puts its ad into (PanelActionBase.addAdView).
 */
public class PanelView extends FrameLayout
{
    public PanelView(final Context context)
    {
        super(context);
    }

    public PanelView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }
}
