package com.mivorio.dev295341.app292358;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** Puts a loaded picture into its view while the view still waits for that URL (its tag). */
final class ImageCallback {
    private final ImageView view;
    private final String url;

    ImageCallback(ImageView view, String url) {
        this.view = view;
        this.url = url;
    }

    final void imageLoaded(Drawable drawable) {
        if (drawable != null && url.equals(view.getTag())) {
            view.setImageDrawable(drawable);
            view.setTag(null);
        }
    }

}
