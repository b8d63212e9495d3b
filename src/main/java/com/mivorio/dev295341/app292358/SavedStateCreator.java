/*
 * Parcelable creator for SlidingPanel.SavedState. It rebuilds a state from a parcel through the
 * (Parcel, byte) constructor, passing 0, and allocates typed arrays of the requested size.
 */
package com.mivorio.dev295341.app292358;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator {

    SavedStateCreator() {
    }

    @Override
    public final SlidingPanel.SavedState createFromParcel(Parcel parcel) {
        return new SlidingPanel.SavedState(parcel, (byte) 0);
    }

    @Override
    public final SlidingPanel.SavedState[] newArray(int i) {
        return new SlidingPanel.SavedState[i];
    }

}
