package com.mivorio.dev295341.app292358;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Texts for playback times, progress percentages and download sizes.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * A position in milliseconds as "m:ss", or "h:mm:ss" from one hour up. Zero and negative
     * positions (unknown) read "0:00".
     */
    public static String formatMillis(final int millis) {
        return formatSeconds(millis / 1000);
    }

    /**
     * A duration in seconds, in the same form as formatMillis.
     */
    public static String formatSeconds(final int seconds) {
        if (seconds <= 0) {
            return "0:00";
        }
        final int hours = seconds / 3600;
        final int minutes = (seconds / 60) % 60;
        final int secs = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%d:%02d", minutes, secs);
    }

    /**
     * How far a position is into a duration, both in seconds, as a whole percent ("50%"), at
     * most 100%. An unknown duration reads "0%".
     */
    public static String formatPercent(final int positionSeconds, final int durationSeconds) {
        int percent = 0;
        if (durationSeconds > 0 && positionSeconds > 0) {
            percent = (int) Math.min(100L, positionSeconds * 100L / durationSeconds);
        }
        return percent + "%";
    }

    /**
     * The downloaded and total sizes put into format (R.string.downloading_x_of_y_bytesize).
     */
    public static String formatBytesOfTotal(final Context context, final long bytes, final long totalBytes, final String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes));
    }

    /**
     * The downloaded size put into format (R.string.downloading_x_bytesize), for an unknown total.
     */
    public static String formatBytes(final Context context, final long bytes, final String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * A byte count in kilobytes, small enough for a ProgressBar's int range; progress and maximum
     * both go through it, so their ratio is kept.
     */
    public static int toProgressUnits(final long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / 1024);
    }
}
