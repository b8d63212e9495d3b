/*
 * Runs each podcast's PlaylistManager IntentService, one parameterized run per podcast number,
 * through its load, expand, save and cancel requests. Requests are built as intents and passed
 * straight to onHandleIntent by reflection on the calling thread, and each outcome is read from
 * the app's newest broadcast intents. The manager keeps its current playlist behind a static
 * setter and getter, which setCurrent and current reach by reflection to seed an expansion and to
 * read its result. The expansion test serves episodes from a PodcastHost, and the cancel test
 * points the feed instead at a socket that never answers.
 */
package com.mivorio.dev295341.app292358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;


import podcast.host.PodcastHost;

/** The LOAD / EXPAND / SAVE / CANCEL jobs of each of the 18 playlist managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * This prefix is shared by the manager classes and by their action, extra and broadcast names.
     * For example, managerClass becomes APP + "Podcast17308_PlaylistManager".
     */
    private static final String APP = "com.mivorio.dev295341.app292358.";
    private static final String EXTRA = APP + "PlaylistManager.extra.";

    /**
     * There is one run for each number in SoundBoardActivityTest.PODCASTS, and {0} puts the number
     * into the run's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> podcasts() {
        List<Object[]> podcasts = new ArrayList<Object[]>();
        for (int podcast : SoundBoardActivityTest.PODCASTS) {
            podcasts.add(new Object[] {String.valueOf(podcast)});
        }
        return podcasts;
    }

    private final String name;
    private final Class<?> managerClass;
    private final Application app = RuntimeEnvironment.getApplication();
    private PodcastHost host;

    public PlaylistManagerTest(String podcast) throws Exception {
        name = "Podcast" + podcast;
        // Class.forName makes the run fail at construction when no manager class exists for that
        // number.
        managerClass = Class.forName(APP + name + "_PlaylistManager");
    }

    @After
    public void stopHost() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void expandsTheFeedSavesAndLoadsItBackUntilStale() throws Exception {
        host = PodcastHost.start(0);
        // name is "Podcast" followed by the number, so substring(7) drops those seven letters:
        // "Podcast17308" gives 17308.
        int number = Integer.parseInt(name.substring(7));
        // Day d is dated (3 - d) days before a fixed instant, so day 3 is the newest. The last
        // argument, equal to the day, is the duration later asserted as 3 for day 3.
        for (int day = 1; day <= 3; day++) {
            host.addEpisode(number, "Day " + day + " of " + name, "Notes of day " + day,
                    new Date(1793692800000L - (3 - day) * 86400000L), day);
        }
        IntentService manager = manager();
        String file = name + "_playlist.json";

        // Nothing has been saved under this file name yet, so a load allowing an age of one day
        // ends in PLAYLIST_NOT_LOADED with NOT_FOUND.
        Intent notLoaded = run(manager, load(file, 86400000L));
        assertEquals(APP + name + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

        // The expansion works on the manager's current playlist. A skeleton with folder, modes and
        // detail activity but no tracks is therefore set first.
        setCurrent(skeleton());
        run(manager, expand(file));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // With SAVE_AFTER_EXPANDING set, PLAYLIST_EXPANDED and then PLAYLIST_SAVED are expected as
        // the last two broadcasts, in that order.
        Intent expanded = sent.get(sent.size() - 2);
        assertEquals(APP + name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals(APP + name, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(APP + name + ".PlaylistManager.broadcast.PLAYLIST_SAVED", sent.get(sent.size() - 1).getAction());
        Playlist playlist = current();
        // The feed's three episodes are expected at the end, after the entries from the podcast's
        // arrays, so size() - 3 is the first of them.
        int plain = playlist.size() - 3;
        AudioItem episode = playlist.getItem(plain);
        // The feed lists the newest first.
        assertEquals("Day 3 of " + name, episode.getTitle());
        assertEquals("Notes of day 3", episode.getDescription());
        assertEquals(host.baseUrl() + "/" + name + "/episode3.wav", episode.getUri());
        assertEquals("Tue, 3 Nov 2026 08:00:00 GMT", episode.getDate());
        assertEquals(3, episode.getDuration());
        assertTrue(episode.isRemote() && !episode.isLiveStream());
        assertEquals(APP + name + "_Episode", playlist.getClassName());
        assertEquals(name + "/podcast_playlist_292358_295341_" + name.substring(7), playlist.getFolder());

        // Clearing the current playlist leaves the next load as the only source of what current()
        // returns.
        setCurrent(null);
        // The file the expansion saved is less than a day old, so this load succeeds.
        assertEquals(APP + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED", run(manager, load(file, 86400000L)).getAction());
        Playlist loaded = current();
        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals(playlist.size(), loaded.size());
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem a = playlist.getItem(i), b = loaded.getItem(i);
            assertTrue(a.isSameAs(b));
            // Joins each item's fields into one string, so a single assertion compares title,
            // description, date, duration, artist, album and track type together.
            assertEquals(a.getTitle() + a.getDescription() + a.getDate() + a.getDuration() + a.getArtist() + a.getAlbum()
                    + a.getTrackType(), b.getTitle() + b.getDescription() + b.getDate() + b.getDuration() + b.getArtist()
                    + b.getAlbum() + b.getTrackType());
        }
        assertEquals(playlist.getFolder() + playlist.getClassName() + playlist.getTitle(),
                loaded.getFolder() + loaded.getClassName() + loaded.getTitle());

        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(5);
        Intent stale = run(manager, load(file, 1L));
        assertEquals(APP + name + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsAnExpansionWaitingForTheFeed() throws Exception {
        final IntentService manager = manager();
        setCurrent(skeleton());
        // With a backlog of 1 on the loopback address, this socket accepts the manager's
        // connection but never writes, so the expansion blocks while waiting for the feed.
        ServerSocket silentHost = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The manager is expected to build its feed URL from HOST_PROPERTY. The property is
        // cleared in finally so that later runs are not pointed at a closed port.
        System.setProperty(PodcastHost.HOST_PROPERTY, "http://127.0.0.1:" + silentHost.getLocalPort());
        // accept() gives up after 5 s, so the test fails instead of hanging if the manager never
        // connects.
        silentHost.setSoTimeout(5000);
        try {
            // The expansion blocks, so it runs on its own thread. The test thread waits in
            // accept() until the request arrives, which means CANCEL is sent only once the
            // expansion is waiting for the feed.
            Thread worker
 = new Thread(() -> callHandleIntent(manager, expand(name + "_playlist.json")));
            worker.start();
            Socket request = silentHost.accept();
            // The cancel arrives through onStartCommand on the test thread while the worker is
            // still blocked inside onHandleIntent.
            manager.onStartCommand(new Intent(APP + name + ".PlaylistManager.action.CANCEL"), 0, 2);
            // Waits up to 5 s for the cancelled expansion to return, then closes the accepted
            // connection.
            worker.join(5000);
            request.close();
            assertTrue(!worker.isAlive());
        } finally {
            silentHost.close();
            System.clearProperty(PodcastHost.HOST_PROPERTY);
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent error = sent.get(sent.size() - 1);
        assertEquals(APP + name + ".PlaylistManager.broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));

        // The cancel holds for this manager's later requests: an expansion reports it once.
        int before = sent.size();
        // The property is cleared and no socket is listening, yet exactly one new broadcast is
        // expected, and it must again be CANCELLED_EXPANDING.
        callHandleIntent(manager, expand(name + "_playlist.json"));
        sent = shadowOf(app).getBroadcastIntents();
        assertEquals(before + 1, sent.size());
        assertEquals("CANCELLED_EXPANDING", sent.get(before).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFileThatHoldsNoPlaylistEndsTheLoadAsAnError() throws Exception {
        String file = name + "_playlist.json";
        // Mode 0 is Context.MODE_PRIVATE, which replaces earlier content, so the file holds only
        // text that is not a playlist.
        OutputStream out = app.openFileOutput(file, 0);
        out.write("no playlist".getBytes("UTF-8"));
        out.close();
        Intent notLoaded = run(manager(), load(file, 86400000L));
        assertEquals(APP + name + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * asSubclass fails if the class is not a Service, and the cast fails if it is not an
     * IntentService.
     */
    private IntentService manager() {
        return (IntentService) Robolectric.buildService(managerClass.asSubclass(android.app.Service.class)).create().get();
    }

    private Playlist skeleton() {
        return new PlaylistBuilder(APP + name, name).setFolder(name + "/podcast_playlist_292358_295341_" + name.substring(7))
                .setExpandMode(ExpandMode.MANUAL).setShuffleMode(ShuffleMode.SEQUENTIAL).setRepeatMode(RepeatMode.OFF)
                .setDetailActivity(APP + name + "_Episode").build();
    }

    /**
     * MAX_AGE_MILLISECS bounds, in milliseconds, how old the saved file may be before a load
     * reports STALE.
     */
    private Intent load(String file, long maxAge) {
        return new Intent(APP + name + ".PlaylistManager.action.LOAD").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(String file) {
        Intent intent = new Intent(APP + name + ".PlaylistManager.action.EXPAND").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Each array name is built from the podcast name and the lowercased kind with "track_"
        // removed. TRACK_TYPES becomes "types", giving Podcast17308_track_types, and FILES gives
        // Podcast17308_track_files. getIdentifier returns 0 for an array that does not exist.
        for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            String array = name + "_track_" + kind.toLowerCase().replace("track_", "");
            intent.putExtra(EXTRA + kind + "_RES_ID", app.getResources().getIdentifier(array, "array", app.getPackageName()));
        }
        return intent;
    }

    /** Runs one request as the service's worker would, and returns the last broadcast. */
    private Intent run(IntentService manager, Intent intent) {
        callHandleIntent(manager, intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * getDeclaredMethod finds onHandleIntent only if the manager class itself declares it. Any
     * reflective failure, including an exception thrown inside the handler and wrapped in
     * InvocationTargetException, becomes an AssertionError.
     */
    private void callHandleIntent(IntentService manager, Intent intent) {
        try {
            Method handle = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(manager, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Calls every static set method that takes a single Playlist, so each such setter receives the
     * same value.
     */
    private void setCurrent(Playlist playlist) throws Exception {
        for (Method method : managerClass.getDeclaredMethods()) {
            if (method.getName().startsWith("set") && method.getParameterTypes().length == 1
                    && method.getParameterTypes()[0] == Playlist.class) {
                method.invoke(null, playlist);
            }
        }
    }

    /**
     * Returns the first declared static getter that takes nothing and returns Playlist, or null if
     * there is none. The order of getDeclaredMethods is unspecified, so with several such getters
     * the one used is not fixed.
     */
    private Playlist current() throws Exception {
        for (Method method : managerClass.getDeclaredMethods()) {
            if (method.getName().startsWith("get") && method.getReturnType() == Playlist.class
                    && method.getParameterTypes().length == 0) {
                return (Playlist) method.invoke(null);
            }
        }
        return null;
    }
}
