/*
 * Drives a Twitter feed screen against a local TwitterApiServer. Each test seeds tweets, opens the
 * screen through ActivityLauncher as the launcher would, then polls with waitUntil while running
 * the main looper. One test checks order, row fields and refresh; the other checks that a rejected
 * search shows its error. Each test starts the server on PORT, and stopServer stops it afterwards.
 */
package com.mivorio.dev295341.app292358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.twitter.api.TwitterApiServer;

import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A Twitter feed screen against the Twitter API stand-in on the port its configuration names. */
@RunWith(RobolectricTestRunner.class)
public class TwitterFeedTest {
    static final int PORT = 20049;
    private TwitterApiServer server;

    /**
     * A null secret makes the server use the app's own consumer secret resource;
     * aFailedSearchShowsTheError passes a different one to make the search fail.
     */
    static TwitterApiServer startServer(String secret) throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        TwitterApiServer server = new TwitterApiServer(res.getString(R.string.twitter_consumer_key),
                secret != null ? secret : res.getString(R.string.twitter_consumer_secret));
        server.start(PORT);
        return server;
    }

    /** Opens the screen the way the launcher does. */
    static TwitterFeedActivity open(String name) throws Exception {
        // A bare activity acts as launcher, and Robolectric records the intent ActivityLauncher
        // starts instead of opening it. The screen is then built from the class that intent names,
        // with that intent. The cast fails if the name opens anything other than a
        // TwitterFeedActivity.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityLauncher.startByName(launcher, name, name);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (TwitterFeedActivity) Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times 10 ms, about 5 s, idling the main looper each round so posted
        // results reach the views; it returns quietly on timeout and leaves the failure to the
        // asserts that follow.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void listsItsSearchNewestFirstAndRefreshAddsNewerTweets() throws Exception {
        server = startServer(null);
        // Five minutes back (5 × 60 × 1000 = 300000 ms); the expected date text comes from the
        // same DateParser call, made at assertion time.
        Date posted = new Date(System.currentTimeMillis() - 5 * 60 * 1000);
        server.addTweet(100, "Ann", "ann", "first #feed20049 tweet", posted);
        server.addTweet(150, "Bob", "bob", "another #feed20050 tweet", posted);
        server.addTweet(200, "Cat", "cat", "second #FEED20049 tweet", posted);

        final TwitterFeedActivity screen = open("Twitter20049");
        final ListView list = screen.getListView();
        // Tweets 100 and 200 carry this screen's tag, in lower and upper case, while 150 carries
        // another screen's tag, so two rows are expected, with 200 before 100.
        waitUntil(() -> list.getCount() == 2);

        assertEquals(2, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Cat", text(row, R.id.twitter_name));
        assertEquals("@cat", text(row, R.id.twitter_screenname));
        assertEquals("second #FEED20049 tweet", text(row, R.id.twitter_description));
        assertEquals(DateParser.getRelativeTime(posted, new Date()).toString(), text(row, R.id.twitter_date));
        assertEquals(100, list.getAdapter().getItemId(1));

        server.addTweet(300, "Dan", "dan", "newest #feed20049", new Date());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        waitUntil(() -> list.getCount() != 2);

        // Only the newer tweet is fetched and put on top
        assertEquals(3, list.getCount());
        assertEquals(300, list.getAdapter().getItemId(0));
        assertFalse(screen.refreshState.isActive());
    }

    @Test
    public void aFailedSearchShowsTheError() throws Exception {
        // The stand-in does not accept the screen's consumer secret
        server = startServer("another-secret");

        final TwitterFeedActivity screen = open("Twitter20050");
        waitUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(screen.getString(R.string.twitter_search_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.twitter_search_failed), text(screen.getListView().getEmptyView(), android.R.id.empty));
        assertEquals(0, screen.getListView().getCount());
        assertFalse(screen.refreshState.isActive());
    }
}
