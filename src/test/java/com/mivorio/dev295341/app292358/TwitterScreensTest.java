/*
 * Runs once for each of the 27 Twitter screen numbers, 20049 to 20077 without 20052 and 20058.
 * Each run seeds one tweet per screen, whose id is the screen number and whose text holds that
 * number's tag. It then opens a single screen with TwitterFeedTest's helpers and expects only that
 * screen's tweet.
 */
package com.mivorio.dev295341.app292358;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.twitter.api.TwitterApiServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** Each of the 27 Twitter screens opens from the launcher and lists its own search only. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TwitterScreensTest {
    private final int number;
    private TwitterApiServer server;

    public TwitterScreensTest(int number) {
        this.number = number;
    }

    @Parameters(name = "Twitter{0}")
    public static Collection<Object[]> screens() {
        Collection<Object[]> screens = new ArrayList<Object[]>();
        for (int n = 20049; n <= 20077; n++) {
            if (n != 20052 && n != 20058) screens.add(new Object[] { n });
        }
        return screens;
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void startsWithItsOwnSearch() throws Exception {
        server = TwitterFeedTest.startServer(null);
        for (Object[] screen : screens()) {
            int n = (Integer) screen[0];
            // Every screen's tweet is on the server at once, so a screen that matched another tag
            // would show a second row or a wrong id.
            server.addTweet(n, "Panel " + n, "panel" + n, "news #feed" + n, new Date());
        }

        TwitterFeedActivity screen = TwitterFeedTest.open("Twitter" + number);
        final ListView list = screen.getListView();
        TwitterFeedTest.waitUntil(() -> list.getCount() > 0);

        assertEquals(1, list.getCount());
        assertEquals(number, list.getAdapter().getItemId(0));
    }
}
