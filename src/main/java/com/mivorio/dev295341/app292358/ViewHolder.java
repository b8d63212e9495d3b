/*
 * Holds one playlist row's child views, so recycled rows skip repeated lookups.
 */
package com.mivorio.dev295341.app292358;

import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder {
    TextView title;
    TextView description;
    TextView status;
    TextView date;
    ImageView playMarker;
}
