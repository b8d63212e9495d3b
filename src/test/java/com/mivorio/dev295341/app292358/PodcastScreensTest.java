/*
 * Runs, for each podcast number, the podcast's list screen and episode screen together with the
 * app's services, against a PodcastHost serving three episodes of that podcast. Screens are built
 * with Robolectric and driven by calling their list-click, context-menu and options-menu handlers
 * directly. services.run() follows each action, and results that arrive later are asserted through
 * services.runUntil within TIMEOUT. Rows are found by episode title, and their status text and
 * play marker are read from freshly built row views. Two tests replace the host with a socket on
 * the same port whose response never ends, which holds a download open until it is stopped.
 */
package com.mivorio.dev295341.app292358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;

import podcast.host.PodcastHost;

/**
 * The jobs of the podcast list and episode screens, run from their own code with the app's
 * services and the stand-in podcast host on this machine.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest
{
    /** The podcast screens in the build: add a screen's number when it comes in. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> screens()
    {
        // Each entry becomes one run, named Podcast followed by the number. The number selects the
        // screen classes, arrays and drawables by name.
        return Arrays.asList(new Object[][] {{17308}, {17333}, {17335}, {17337}, {17338}, {17339}, {17341}, {17342}, {17343},
                {17344}, {17345}, {17346}, {17347}, {17348}, {17349}, {17350}, {17351}, {17352}});
    }

    private static final String PACKAGE = "com.mivorio.dev295341.app292358.";
    /**
     * These are group ids handed to the list's onContextItemSelected through context(). Each
     * selects one row action, applied to the row whose index is the item's id.
     */
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, STOP_DOWNLOAD = 13, PLAY = 15, PAUSE = 16,
            STOP = 17, DELETE_DOWNLOAD = 19;
    /**
     * Milliseconds allowed for each runUntil condition to become true.
     */
    private static final long TIMEOUT = 10000;

    private final int number;
    private PodcastHost host;
    private AppServices services;

    public PodcastScreensTest(final int number)
    {
        this.number = number;
    }

    @Before
    public void setUp() throws Exception
    {
        host = startHost();
        // Every media source reports 3000 ms with no preparation delay, so any episode URL or
        // downloaded file can be played without being registered first.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        services = new AppServices();
    }

    @After
    public void tearDown()
    {
        if(host != null)
        {
            host.stop();
        }
        // host is null here when a test stopped it without starting another, as stallHost does.
        // The services are stopped in every case.
        services.stop();
    }

    @Test
    public void launcherTapOpensThePodcast()
    {
        final ListActivity launcher = Robolectric.buildActivity(SoundBoardActivity.class).setup().get();
        // The row is the position of "Podcast<number>" in the launcher's names array, and the same
        // index is passed as the item id.
        final int row = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_names))
                .indexOf("Podcast" + number);
        final ListView list = launcher.getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertEquals(PACKAGE + "Podcast" + number,
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listExpandsTheFeedThenLoadsTheSavedFileAndRefreshExpandsAgain() throws Exception
    {
        // The screen starts with no intent, and showsEpisodes waits until it holds one row per
        // expected entry.
        final ActivityController<? extends Activity> first = Robolectric.buildActivity(screen(""), null).setup();
        final ListActivity list = showsEpisodes(first);
        assertTrue(services.started.contains(managerAction("EXPAND")));
        // The rows show the feed's length and date.
        final View longOne = rowView(list, row(list, episodeTitle(1)));
        // Episode 1 was added with 3725 seconds, which shows as 1:02:05 (one hour, two minutes,
        // five seconds) ahead of its description.
        assertEquals("1:02:05 - The long one", ((TextView) longOne.findViewById(R.id.description)).getText().toString());
        // startHost dates episode 2 two days before now, so its row reads "2 days ago".
        assertEquals("2 days ago",
                ((TextView) rowView(list, row(list, episodeTitle(2))).findViewById(R.id.date)).getText().toString());
        first.pause().stop().destroy();

        // With the host gone, only the saved file can fill the list.
        host.stop();
        host = null;
        // Clearing the recorded starts means the next assertions see only the second screen's
        // requests.
        services.started.clear();
        final ListActivity again = showsEpisodes(Robolectric.buildActivity(screen(""), null).setup());
        assertTrue(services.started.contains(managerAction("LOAD")));
        assertFalse(services.started.contains(managerAction("EXPAND")));

        // A fresh host with the same episodes lets refresh expand again. The first item is kept by
        // reference to tell when the adapter has been refilled.
        host = startHost();
        final Object loaded = again.getListAdapter().getItem(0);
        options(again, R.id.refresh);
        assertTrue(services.started.contains(managerAction("EXPAND")));
        assertTrue(services.runUntil(() -> again.getListAdapter().getItem(0) != loaded, TIMEOUT));
        assertEquals(expectedRows(again), again.getListAdapter().getCount());
    }

    @Test
    public void tapOnARowOpensItsEpisode() throws Exception
    {
        final ListActivity list = showsEpisodes(Robolectric.buildActivity(screen(""), null).setup());
        // Downloading first gives the episode screen a saved status to show once it opens.
        context(list, DOWNLOAD, row(list, episodeTitle(2)));
        assertTrue(services.runUntil(
                () -> CacheStatus.DOWNLOADED.getLabel(list).equals(status(list, row(list, episodeTitle(2)))), TIMEOUT));
        final Activity episode = openEpisode(list, episodeTitle(2));
        assertEquals(episodeTitle(2), text(episode, R.id.title_text));
        // The episode's cache connection shows the item's saved status.
        assertEquals(CacheStatus.DOWNLOADED.getLabel(list), text(episode, R.id.status_text));

        // Opened without a track index, the screen comes up and takes its connections.
        final Activity bare = Robolectric.buildActivity(screen("_Episode"), new Intent(list, screen("_Episode"))).setup().get();
        services.run();
        // isFinishing stays false only if the screen did not finish itself for lack of a track
        // index.
        assertFalse(bare.isFinishing());
    }

    @Test
    public void contextMenuPlaysPausesAndStopsWithTheRowAndNowPlayingTextFollowing() throws Exception
    {
        final ListActivity list = showsEpisodes(Robolectric.buildActivity(screen(""), null).setup());
        final int row = row(list, episodeTitle(1));

        // PLAY is expected to put the playing marker on that same row, and marker() rebuilds the
        // row view on each poll.
        context(list, PLAY, row);
        assertTrue(services.runUntil(() -> marker(list, row) == R.drawable.indicator_playing, TIMEOUT));
        // Share is expected to start an activity whose text names the playing episode.
        options(list, R.id.share);
        final Intent share = shadowOf(list).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(episodeTitle(1)));

        context(list, PAUSE, row);
        assertTrue(services.runUntil(() -> marker(list, row) == R.drawable.indicator_paused, TIMEOUT));
        context(list, STOP, row);
        // After stop, the row is expected to keep the current-track marker rather than no marker
        // at all.
        assertTrue(services.runUntil(() -> marker(list, row) == R.drawable.indicator_current_track, TIMEOUT));
    }

    @Test
    public void contextMenuDownloadsPlaysStopsAndDeletesDownloads() throws Exception
    {
        final ListActivity list = showsEpisodes(Robolectric.buildActivity(screen(""), null).setup());
        final AudioCacheService cache = services.service(AudioCacheService.class.getName());
        final int row = row(list, episodeTitle(2));
        // The URI is the key the cache uses for this item's status and file path.
        final String uri = ((AudioItem) list.getListAdapter().getItem(row)).getUri();

        context(list, DOWNLOAD, row);
        assertTrue(services.runUntil(() -> CacheStatus.DOWNLOADED.getLabel(list).equals(status(list, row)), TIMEOUT));
        // getCachedFilePath gives where the download was written, and the file must exist once the
        // DOWNLOADED label shows.
        final File file = new File(cache.getCachedFilePath(uri));
        assertTrue(file.exists());

        context(list, DELETE_DOWNLOAD, row);
        assertTrue(services.runUntil(() -> !file.exists(), TIMEOUT));
        assertTrue(services.runUntil(
                () -> list.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()),
                TIMEOUT));

        // DOWNLOAD_AND_PLAY is expected to fetch the file again and start playback, so the item is
        // cached by the time the playing marker shows.
        context(list, DOWNLOAD_AND_PLAY, row);
        assertTrue(services.runUntil(() -> marker(list, row) == R.drawable.indicator_playing, TIMEOUT));
        assertTrue(cache.isCached(uri));

        // A host that sends too slowly to finish keeps the next download running until it is stopped.
        try(ServerSocket stalling = stallHost())
        {
            // The stalling server never completes the body, so the row can stay DOWNLOADING until
            // STOP_DOWNLOAD is sent.
            final int other = row(list, episodeTitle(3));
            context(list, DOWNLOAD, other);
            assertTrue(services.runUntil(() -> CacheStatus.DOWNLOADING.getLabel(list).equals(status(list, other)),
                    TIMEOUT));
            context(list, STOP_DOWNLOAD, other);
            assertTrue(services.runUntil(() -> !CacheStatus.DOWNLOADING.getLabel(list).equals(status(list, other)),
                    TIMEOUT));
            // A stopped download is expected to leave the item uncached.
            assertFalse(cache.isCached(((AudioItem) list.getListAdapter().getItem(other)).getUri()));
        }
    }

    @Test
    public void episodeScreenPlaysPausesAndSeeks() throws Exception
    {
        final ListActivity list = showsEpisodes(Robolectric.buildActivity(screen(""), null).setup());
        final Activity episode = openEpisode(list, episodeTitle(3));
        final AudioService audio = services.service(AudioService.class.getName());

        // Play and pause share one slot: while playing, play is GONE and pause is VISIBLE, and the
        // reverse holds when paused.
        episode.findViewById(R.id.play).performClick();
        assertTrue(services.runUntil(() -> audio.isPlaying()
                && episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE, TIMEOUT));
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

        episode.findViewById(R.id.pause).performClick();
        assertTrue(services.runUntil(() -> audio.isPaused()
                && episode.findViewById(R.id.play).getVisibility() == View.VISIBLE, TIMEOUT));
        assertEquals(CacheStatus.PAUSED.getLabel(episode), text(episode, R.id.status_text));

        // A drag: screens seek as the progress changes or when the touch ends.
        final SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        final SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        // The listener is called by hand because setProgress alone reports the change as not
        // coming from the user. 1500 ms is half of the 3000 ms every source reports.
        seekBar.setProgress(1500);
        drag.onProgressChanged(seekBar, 1500, true);
        drag.onStopTrackingTouch(seekBar);
        services.run();
        // 1500 ms shows as 0:01, in whole seconds with the remainder dropped.
        assertEquals(1500, audio.getPosition());
        assertEquals("0:01", text(episode, R.id.time_current));
        // Sent another episode, one never played, the same screen shows it from the start.
        showOnTheSameScreen(list, episode, episodeTitle(2));
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(episode, R.id.time_current));
        // Switching back to episode 3 leaves the screen on it for the checks that follow.
        showOnTheSameScreen(list, episode, episodeTitle(3));

        // Played again (streamed from the host), the episode and its row say so. Stopped, the cache
        // keeps the item stopped, and neither screen shows it streaming or paused, also when opened again.
        final int row = row(list, episodeTitle(3));
        final String uri = ((AudioItem) list.getListAdapter().getItem(row)).getUri();
        episode.findViewById(R.id.play).performClick();
        assertTrue(services.runUntil(() -> audio.isPlaying()
                && CacheStatus.STREAMING.getLabel(episode).equals(text(episode, R.id.status_text))
                && CacheStatus.STREAMING.getLabel(list).equals(status(list, row)), TIMEOUT));
        // Stop comes from the episode's options menu, after which the cache is expected to hold
        // STOPPED for the URI.
        options(episode, R.id.stop);
        assertTrue(services.runUntil(audio::isStopped, TIMEOUT));
        assertEquals(CacheStatus.STOPPED, ((AudioCacheService) services.service(AudioCacheService.class.getName())).getStatus(uri));
        // A new list and a newly opened episode screen check that the stopped state is read back
        // from the services, not just kept by the screens already open.
        final ListActivity reopened = showsEpisodes(Robolectric.buildActivity(screen(""), null).setup());
        for(final Activity screen : new Activity[] {episode, openEpisode(reopened, episodeTitle(3))})
        {
            // An empty status text means the screen shows neither streaming nor paused.
            assertEquals("", text(screen, R.id.status_text));
        }
        for(final ListActivity screen : new ListActivity[] {list, reopened})
        {
            assertFalse(status(screen, row).equals(CacheStatus.STREAMING.getLabel(screen))
                    || status(screen, row).equals(CacheStatus.PAUSED.getLabel(screen)));
        }
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackSetsRepeatStopsAndOpensPreferences() throws Exception
    {
        final ListActivity list = showsEpisodes(Robolectric.buildActivity(screen(""), null).setup());
        final AudioService audio = services.service(AudioService.class.getName());
        // With nothing played yet, going to the current track only shows a toast.
        options(list, R.id.goto_current_track);
        assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        context(list, PLAY, row(list, episodeTitle(2)));
        assertTrue(services.runUntil(audio::isPlaying, TIMEOUT));
        options(list, R.id.goto_current_track);
        // showsEpisode takes the episode screen the list just started and waits until it shows
        // episode 2's title.
        showsEpisode(list, episodeTitle(2));

        final int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        final RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        // Each options item is expected to set the playlist's repeat mode: single gives ONE_TRACK,
        // all gives ALL_TRACKS and off gives OFF.
        for(int i = 0; i < items.length; i++)
        {
            options(list, items[i]);
            assertEquals(modes[i], audio.getPlaylist().getRepeatMode());
        }

        options(list, R.id.stop);
        assertTrue(services.runUntil(audio::isStopped, TIMEOUT));
        options(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void episodeScreenShowsItsBackgroundDownloadsDeletesRewindsAndStops() throws Exception
    {
        final ListActivity list = showsEpisodes(Robolectric.buildActivity(screen(""), null).setup());
        final Activity episode = openEpisode(list, episodeTitle(2));
        final AudioService audio = services.service(AudioService.class.getName());
        final AudioCacheService cache = services.service(AudioCacheService.class.getName());
        final String uri = ((AudioItem) list.getListAdapter().getItem(row(list, episodeTitle(2)))).getUri();
        // The background drawable is looked up by the name podcast<number>_background_image, and
        // sameAs compares the shown bitmap pixel by pixel with the decoded resource.
        final int image = episode.getResources().getIdentifier(
                "podcast" + number + "_background_image", "drawable", episode.getPackageName());
        assertTrue(((BitmapDrawable) ((ImageView) episode.findViewById(R.id.background_image)).getDrawable())
                .getBitmap().sameAs(BitmapFactory.decodeResource(episode.getResources(), image)));
        // Before playback and downloads: no download bar, no time played.
        final ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertTrue(bar.getVisibility() != View.VISIBLE);
        assertEquals("0:00", text(episode, R.id.time_current));

        options(episode, R.id.download);
        assertTrue(services.runUntil(() -> cache.isCached(uri)
                && CacheStatus.DOWNLOADED.getLabel(episode).equals(text(episode, R.id.status_text)), TIMEOUT));
        // The screen keeps its menu items in the fields deleteItem and downloadItem, and once the
        // episode is downloaded only delete is visible.
        assertTrue(shown(episode, "deleteItem") && !shown(episode, "downloadItem"));
        final File file = new File(cache.getCachedFilePath(uri));
        options(episode, R.id.delete);
        assertTrue(services.runUntil(() -> !file.exists()
                && episode.getString(R.string.status_deleted).equals(text(episode, R.id.status_text)), TIMEOUT));

        episode.findViewById(R.id.play).performClick();
        assertTrue(services.runUntil(audio::isPlaying, TIMEOUT));
        // Seeking to 1500 first makes the rewind visible as a return to position 0 and seekbar
        // progress 0.
        audio.seekTo(1500);
        options(episode, R.id.rewind);
        assertEquals(0, audio.getPosition());
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        options(episode, R.id.stop);
        assertTrue(services.runUntil(() -> audio.isStopped()
                && episode.findViewById(R.id.play).getVisibility() == View.VISIBLE, TIMEOUT));

        // From a host too slow to finish, the bar shows the part downloaded until the download is cancelled.
        try(ServerSocket stalling = stallHost())
        {
            options(episode, R.id.download);
            // The progress must lie strictly between 0 and max: some bytes have arrived, but the
            // announced length is never reached.
            assertTrue(services.runUntil(() -> bar.getVisibility() == View.VISIBLE && bar.getProgress() > 0
                    && bar.getProgress() < bar.getMax(), TIMEOUT));
            options(episode, R.id.cancel_download);
            assertTrue(services.runUntil(() -> bar.getVisibility() != View.VISIBLE, TIMEOUT));
            assertFalse(cache.isCached(uri));
        }

        // Home leads back to the launcher.
        options(episode, android.R.id.home);
        // Home is expected to start the launcher activity.
        assertEquals(SoundBoardActivity.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    /** The host with three episodes of this podcast: an hour-long one, one of two days ago, and today's. */
    private PodcastHost startHost() throws Exception
    {
        // The dates are relative to now so the relative labels stay fixed: three days, two days
        // and one hour ago. The last argument is the length in seconds: 3725, 2 and 3.
        final PodcastHost started = PodcastHost.start(0);
        final long now = System.currentTimeMillis(), day = 86400000L;
        started.addEpisode(number, episodeTitle(1), "The long one", new java.util.Date(now - 3 * day), 3725);
        started.addEpisode(number, episodeTitle(2), "Mail", new java.util.Date(now - 2 * day), 2);
        started.addEpisode(number, episodeTitle(3), "News", new java.util.Date(now - 3600000L), 3);
        return started;
    }

    /** A port just given up may take a moment to be free again. */
    private static <T> T onHostPort(final Callable<T> open) throws Exception
    {
        // Retries on BindException every 100 ms and gives up at the 101st failure, after about 10
        // s. Any other exception passes straight through.
        for(int tries = 0; ; tries++)
        {
            try
            {
                return open.call();
            }
            catch(final java.net.BindException e)
            {
                if(tries == 100)
                {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private ListActivity showsEpisodes(final ActivityController<? extends Activity> controller) throws Exception
    {
        final ListActivity list = (ListActivity) controller.get();
        // Waits until the adapter exists and holds the expected count. The title lookups that
        // follow fail the run if any of the three episodes is missing.
        assertTrue(services.runUntil(() -> list.getListAdapter() != null
                && list.getListAdapter().getCount() == expectedRows(list), TIMEOUT));
        for(int episode = 1; episode <= 3; episode++)
        {
            row(list, episodeTitle(episode));
        }
        return list;
    }

    /** One row per plain entry of the podcast's arrays, three per feed (the episodes startHost adds). */
    private int expectedRows(final Activity activity)
    {
        // Counts each entry of Podcast<number>_track_types: a "feed" entry expands into the host's
        // three episodes and any other entry into one row. For example, a feed entry plus one
        // other entry gives 4.
        int rows = 0;
        for(final String type : activity.getResources().getStringArray(activity.getResources()
                .getIdentifier("Podcast" + number + "_track_types", "array", activity.getPackageName())))
        {
            rows += "feed".equals(type) ? 3 : 1;
        }
        return rows;
    }

    private Activity openEpisode(final ListActivity list, final String title) throws Exception
    {
        final ListView listView = list.getListView();
        final int row = row(list, title);
        // The row click is expected to start the episode screen, and services.run() lets the list
        // finish its part before the started intent is read.
        listView.performItemClick(listView.getAdapter().getView(row, null, listView), row, row);
        services.run();
        return showsEpisode(list, title);
    }

    /** Hands the episode screen, while it is on top, the intent of the list's tap on another episode. */
    private void showOnTheSameScreen(final ListActivity list, final Activity episode, final String title) throws Exception
    {
        final ListView listView = list.getListView();
        final int row = row(list, title);
        listView.performItemClick(listView.getAdapter().getView(row, null, listView), row, row);
        // The list's next started intent is delivered to the open screen through onNewIntent
        // rather than by building a new screen, so the same screen has to switch episodes.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(episode, shadowOf(list).getNextStartedActivity());
        assertTrue(services.runUntil(() -> title.equals(text(episode, R.id.title_text)), TIMEOUT));
    }

    /** The episode screen the list started last, showing the episode of that title. */
    private Activity showsEpisode(final ListActivity list, final String title) throws Exception
    {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // taken only once.
        final Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(screen("_Episode").getName(), next.getComponent().getClassName());
        final Activity episode = Robolectric.buildActivity(screen("_Episode"), next).setup().get();
        assertTrue(services.runUntil(() -> title.equals(text(episode, R.id.title_text)), TIMEOUT));
        return episode;
    }

    private Class<? extends Activity> screen(final String suffix) throws ClassNotFoundException
    {
        // The screen classes share the prefix Podcast<number>: an empty suffix gives the list
        // screen and "_Episode" gives the episode screen.
        return Class.forName(PACKAGE + "Podcast" + number + suffix).asSubclass(Activity.class);
    }

    private String managerAction(final String action)
    {
        return PACKAGE + "Podcast" + number + ".PlaylistManager.action." + action;
    }

    private String episodeTitle(final int episode)
    {
        return "Episode " + episode + " of Podcast " + number;
    }

    private static int row(final ListActivity list, final String title)
    {
        // Compares titles exactly against the adapter's items rather than its views, and the first
        // match wins.
        for(int row = 0; row < list.getListAdapter().getCount(); row++)
        {
            if(title.equals(((AudioItem) list.getListAdapter().getItem(row)).getTitle()))
            {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static View rowView(final ListActivity list, final int row)
    {
        return list.getListAdapter().getView(row, null, list.getListView());
    }

    /** The drawable of the row's play marker, 0 when it is hidden. */
    private static int marker(final ListActivity list, final int row)
    {
        final ImageView marker = (ImageView) rowView(list, row).findViewById(R.id.play_marker);
        // getCreatedFromResId gives the drawable resource the marker was set from, which the tests
        // compare with R.drawable ids.
        return marker.getVisibility() == View.VISIBLE ? shadowOf(marker.getDrawable()).getCreatedFromResId() : 0;
    }

    private static String status(final ListActivity list, final int row)
    {
        return ((TextView) rowView(list, row).findViewById(R.id.status)).getText().toString();
    }

    private static String text(final Activity activity, final int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether the screen's options menu item kept in the named field is visible. */
    private static boolean shown(final Activity screen, final String field) throws Exception
    {
        // getDeclaredField searches only the screen's own class, not its superclasses.
        final Field item = screen.getClass().getDeclaredField(field);
        item.setAccessible(true);
        return ((MenuItem) item.get(screen)).isVisible();
    }

    private void context(final ListActivity list, final int group, final int row)
    {
        // The RoboMenuItem's id carries the row and its group carries the action, which is how
        // onContextItemSelected is expected to read them.
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        list.onContextItemSelected(item);
        services.run();
    }

    private void options(final Activity activity, final int id)
    {
        // Builds an item with group 0, the given id, order 0 and an empty title, and passes it as
        // an ActionBarSherlock options-panel selection. The cast fails if the screen does not
        // implement that listener.
        final MenuItem item = new ActionMenuItem(activity, 0, id, 0, 0, "");
        ((ActionBarSherlock.OnMenuItemSelectedListener) activity).onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        services.run();
    }

    /**
     * Puts in the stand-in host's place, on its port, a server that answers every request with the
     * headers of a large file, then sends it a kilobyte at a time, too slowly to end.
     */
    private ServerSocket stallHost() throws Exception
    {
        // The port is read before the host stops so the replacement listens where the screens
        // already send their requests.
        final int port = host.port();
        host.stop();
        host = null;
        // The old host's port may still be held briefly, so binding is retried through onHostPort.
        final ServerSocket socket = onHostPort(() -> new ServerSocket(port, 1, InetAddress.getLoopbackAddress()));
        final Thread thread = new Thread(() -> {
            while(!socket.isClosed())
            {
                try
                {
                    final Socket client = socket.accept();
                    final InputStream in = client.getInputStream();
                    // A single read of up to 4096 bytes takes in the request, and its content is
                    // not parsed.
                    in.read(new byte[4096]);
                    final OutputStream out = client.getOutputStream();
                    // The announced 100000000 bytes are never reached: the server writes 1024
                    // bytes every 50 ms, about 20 KB a second, until the socket closes.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 100000000\r\n\r\n")
                            .getBytes("US-ASCII"));
                    while(!socket.isClosed())
                    {
                        out.write(new byte[1024]);
                        out.flush();
                        Thread.sleep(50);
                    }
                }
                catch(final Exception e)
                {
                    // A write or accept failing on a closed client or socket ends the thread.
                    return;
                }
            }
        });
        // As a daemon, a thread still writing does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return socket;
    }
}
