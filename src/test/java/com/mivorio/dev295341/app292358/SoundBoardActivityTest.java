/*
 * Checks that the sound board lists all 45 panels in order, 18 podcasts then 27 Twitter panels,
 * each titled with its number. It also checks that every row's icon is set once the activity's
 * icon loader has finished. The loader is read by reflection and polled until idle, then the main
 * looper is run so its posted results reach the image views.
 */
package com.mivorio.dev295341.app292358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundBoardActivityTest
{
    /**
     * Podcast numbers in list order: 18 entries, which with the 27 Twitter panels gives the 45
     * rows asserted below.
     */
    static final int[] PODCASTS = {17308, 17333, 17335, 17337, 17338, 17339, 17341, 17342, 17343, 17344, 17345,
            17346, 17347, 17348, 17349, 17350, 17351, 17352};

    @Test
    public void showsEveryPanelWithItsTitleAndIcon() throws Exception
    {
        final SoundBoardActivity activity = Robolectric.buildActivity(SoundBoardActivity.class).setup().get();
        final ListView list = activity.getListView();
        final List<String> expected = new ArrayList<String>();
        for(final int podcast : PODCASTS)
        {
            expected.add("Podcast " + podcast);
        }
        // 20049 to 20077 is 29 numbers, and skipping 20052 and 20058 leaves 27, the same numbers
        // TwitterScreensTest opens.
        for(int twitter = 20049; twitter <= 20077; twitter++)
        {
            if(twitter != 20052 && twitter != 20058)
            {
                expected.add("Twitter " + twitter);
            }
        }
        assertEquals(45, list.getAdapter().getCount());

        // Rows are kept because their icons are filled in later and checked only after the loader
        // is idle.
        final List<View> rows = new ArrayList<View>();
        for(int i = 0; i < expected.size(); i++)
        {
            final View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected.get(i), ((TextView) row.findViewById(R.id.panel_title)).getText().toString());
            rows.add(row);
        }
        final IconLoader loader = activityIconLoader(activity);
        // Waits at most 1000 times 10 ms, about 10 s, while the loader thread is alive or its
        // queue holds work; on timeout the icon asserts below report the failure.
        for(int tries = 0; tries < 1000 && (loader.thread.isAlive() || !loader.queue.isEmpty()); tries++)
        {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for(final View row : rows)
        {
            assertNotNull(((ImageView) row.findViewById(R.id.panel_icon)).getDrawable());
        }
    }

    private static IconLoader activityIconLoader(final SoundBoardActivity activity) throws Exception
    {
        final java.lang.reflect.Field field = SoundBoardActivity.class.getDeclaredField("iconLoader");
        field.setAccessible(true);
        return (IconLoader) field.get(activity);
    }
}
