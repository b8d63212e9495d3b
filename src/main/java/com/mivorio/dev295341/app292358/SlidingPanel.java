/*
 * A PanelView whose shown flag outlives recreation. onSaveInstanceState wraps the parent's state
 * in a SavedState that carries the flag. onRestoreInstanceState unwraps it, hands the parent its
 * own part and sets the view VISIBLE or GONE from the flag, which starts as true.
 */
package com.mivorio.dev295341.app292358;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

/**
 * An ad panel. Whether it is shown survives the screen being recreated.
 */
public class SlidingPanel extends PanelView
{
    private boolean shown = true;

    public SlidingPanel(final Context context)
    {
        super(context);
    }

    public SlidingPanel(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final SavedState state = new SavedState(super.onSaveInstanceState());
        state.shown = shown;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state)
    {
        // The cast expects the SavedState this class wrote; any other Parcelable throws
        // ClassCastException.
        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        shown = savedState.shown;
        setVisibility(shown ? VISIBLE : GONE);
    }

    static class SavedState extends BaseSavedState
    {
        public static final Parcelable.Creator CREATOR = new SavedStateCreator();

        boolean shown;

        SavedState(final Parcelable superState)
        {
            super(superState);
        }

        /**
         * The flag is read after the parent's data, in the order writeToParcel wrote it; the byte
         * parameter only tells this constructor apart from the Parcelable one.
         */
        SavedState(final Parcel parcel, final byte unused)
        {
            super(parcel);
            shown = parcel.readInt() != 0;
        }

        @Override
        public void writeToParcel(final Parcel parcel, final int flags)
        {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(shown ? 1 : 0);
        }
    }
}
