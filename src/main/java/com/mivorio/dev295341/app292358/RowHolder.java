/*
 * Holds a tweet row's child views; TweetListAdapter stores it as the row's tag so rebinding skips
 * findViewById.
 */
package com.mivorio.dev295341.app292358;

import android.widget.ImageView;
import android.widget.TextView;

/** View holder for tweets */
final class RowHolder {
    TextView nameView = null;
    TextView screenNameView = null;
    TextView textView = null;
    TextView dateView = null;
    ImageView thumbnailView = null;
    int state = 0;
}
