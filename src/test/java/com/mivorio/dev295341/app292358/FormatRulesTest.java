package com.mivorio.dev295341.app292358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.text.format.Formatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The time, size and date rules the screens' texts rest on: seek and duration labels, the
 * download progress bar and status, and the feed dates the lists and episodes show.
 */
@RunWith(RobolectricTestRunner.class)
public class FormatRulesTest
{
    @Test
    public void timesReadMinutesSecondsAndHours()
    {
        assertEquals("0:00", TimeFormatter.formatMillis(0));
        assertEquals("0:00", TimeFormatter.formatMillis(-1));
        assertEquals("1:05", TimeFormatter.formatMillis(65999));
        assertEquals("59:59", TimeFormatter.formatSeconds(3599));
        assertEquals("1:02:05", TimeFormatter.formatSeconds(3725));
        assertEquals("50%", TimeFormatter.formatPercent(90, 180));
        assertEquals("100%", TimeFormatter.formatPercent(200, 180));
    }

    @Test
    public void downloadSizesFillTheStatusAndKeepTheBarsRatio()
    {
        final Context context = RuntimeEnvironment.getApplication();
        final String format = context.getString(R.string.downloading_x_of_y_bytesize);
        assertEquals("Downloading: " + Formatter.formatFileSize(context, 2048) + " of " + Formatter.formatFileSize(context, 8192),
                TimeFormatter.formatBytesOfTotal(context, 2048, 8192, format));
        assertEquals("Downloading: " + Formatter.formatFileSize(context, 2048),
                TimeFormatter.formatBytes(context, 2048, context.getString(R.string.downloading_x_bytesize)));
        // 6 GB of 12 GB: past the int range, still half the bar.
        final long total = 12L * 1024 * 1024 * 1024;
        assertEquals(TimeFormatter.toProgressUnits(total), 2 * TimeFormatter.toProgressUnits(total / 2));
    }

    @Test
    public void feedDatesParseInTheirZoneAndUnreadableOnesGiveNull()
    {
        final long june10 = 1055217600000L; // 2003-06-10 04:00:00 UTC
        assertEquals(june10, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
        assertEquals(june10, DateParser.parse("Tue, 10 Jun 2003 06:00:00 +0200").getTime());
        assertEquals(june10, DateParser.parse("2003-06-10T04:00:00Z").getTime());
        assertEquals(june10, DateParser.parse("2003-06-10T05:00:00+01:00").getTime());
        assertEquals(june10 - 4 * 3600000L, DateParser.parse("2003-06-10").getTime());
        assertEquals(1041379200000L, DateParser.parse("2003").getTime());
        assertNull(DateParser.parse("10 o'clock"));
        assertNull(DateParser.parse("2003-06-10 junk"));
        assertNull(DateParser.parse(""));
    }
}
