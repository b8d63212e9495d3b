package com.mivorio.dev295341.app292358;

import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates of podcast feeds (RSS's RFC 822, Atom's ISO 8601) and of track tags (a plain
 * date or a year), and gives the relative time the lists and tweets show.
 */
public final class DateParser {

    /** Tried in order; a pattern counts only when it reads the whole text. */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm zzz",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy",
    };

    private DateParser() {
    }

    /**
     * The date the text gives, or null when no known form reads it.
     */
    public static Date parse(final String text) {
        if (text == null) {
            return null;
        }
        final String date = normalizeZone(text.trim());
        for (final String pattern : PATTERNS) {
            final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            final ParsePosition position = new ParsePosition(0);
            final Date parsed = format.parse(date, position);
            if (parsed != null && position.getIndex() == date.length()) {
                return parsed;
            }
        }
        return null;
    }

    /**
     * ISO 8601 zones ("Z", "+01:00") in the RFC 822 form ("+0000", "+0100") that the patterns'
     * Z reads.
     */
    private static String normalizeZone(final String date) {
        if (date.indexOf('T') > 0) {
            if (date.endsWith("Z")) {
                return date.substring(0, date.length() - 1) + "+0000";
            }
            final int n = date.length();
            if (n > 6 && (date.charAt(n - 6) == '+' || date.charAt(n - 6) == '-') && date.charAt(n - 3) == ':') {
                return date.substring(0, n - 3) + date.substring(n - 2);
            }
        }
        return date;
    }

    /**
     * "5 min. ago", "2 days ago" and so on: then measured from now, to the minute at the least.
     */
    public static CharSequence getRelativeTime(final Date then, final Date now) {
        return DateUtils.getRelativeTimeSpanString(then.getTime(), now.getTime(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
    }
}
