package com.mivorio.dev295341.app292358;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Puts a screen's large background picture into its ImageView without decoding more pixels than
 * the screen shows: the picture is read at the largest power-of-two reduction that still covers
 * the screen, and the view's scale type fits it.
 */
public final class BackgroundImageLoader {

    private BackgroundImageLoader() {
    }

    public static void loadImage(final ImageView imageView, final Resources resources, final int drawableId) {
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, drawableId, bounds);

        final DisplayMetrics metrics = resources.getDisplayMetrics();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight,
                Math.max(metrics.widthPixels, metrics.heightPixels));
        try {
            final Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableId, options);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        } catch (OutOfMemoryError e) {
            // The screen stays usable without its background.
            imageView.setImageDrawable(null);
        }
    }

    /**
     * The largest power of two that keeps both sides of the picture at least the screen's longer
     * side (the picture may be shown in either orientation).
     */
    static int sampleSize(final int width, final int height, final int screenSize) {
        int sample = 1;
        if (screenSize > 0) {
            while (width / (sample * 2) >= screenSize && height / (sample * 2) >= screenSize) {
                sample *= 2;
            }
        }
        return sample;
    }
}
