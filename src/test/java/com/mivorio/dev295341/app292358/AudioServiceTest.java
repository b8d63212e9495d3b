/*
 * Drives AudioService under Robolectric through start-command intents and checks the state it
 * broadcasts, the flags it exposes and the playlist it shares with the test. setUp registers media
 * info for both URLs so the shadow player can prepare them. It also makes bindService for
 * AudioCacheService hand back the real cache instance, and gives the service a two-track playlist.
 * Each test sends actions through command, which idles the main looper after every start, and
 * reads the outcome from the newest STATE_CHANGED broadcast. The repeat-mode tests move the looper
 * clock past a track's length to reach its end.
 */
package com.mivorio.dev295341.app292358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Both URLs are on the loopback address, and the shadow player serves them only from the media
     * info registered in setUp.
     */
    static final String[] URLS = {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3"};
    /**
     * Every registered source reports this length in milliseconds, and finishLastTrack idles for
     * this plus 100 ms so the track's end falls inside that idle.
     */
    static final int DURATION_MS = 2000;

    Application app;
    AudioCacheService cache;
    ServiceController<AudioService> controller;
    AudioService service;
    Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String url : URLS) {
            // ShadowMediaPlayer takes a source's duration and preparation timing from the
            // MediaInfo registered for it, and the 0 here is a preparation delay of none.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                    new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        }
        // The cache service is created first and registered as the answer to bindService for its
        // component, so a bind from the audio service reaches this same instance, which the
        // cached-file test later fills.
        cache = Robolectric.setupService(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), new ServiceBinder(cache));
        // create() runs only onCreate, and commands arrive later through startCommand in
        // command().
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // The title, description and type arrays run parallel to URLS, index by index: tracks A
        // and B, empty descriptions, both of type "remote".
        playlist = new PlaylistBuilder("Podcast17308", "Podcast17308")
                .addTracks(URLS, new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"remote", "remote"})
                .build();
        service.setPlaylist(playlist);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An index of -1 sends the bare action, as pause and stop do here. Any other index also adds
     * player type 2, which the Playing broadcast is expected to echo back.
     */
    void command(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
        }
        // The looper is idled after the start so that the work and broadcasts the service posts
        // finish before the caller asserts.
        controller.withIntent(intent).startCommand(0, 0);
        idle();
    }

    /**
     * The search runs from the newest broadcast backwards, so a later state replaces an earlier
     * one. Failing when none exists keeps a missing broadcast from reading as a null state.
     */
    Intent lastStateChange() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no STATE_CHANGED broadcast");
    }

    String lastState() {
        return lastStateChange().getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
    }

    @Test
    public void playPauseAndStopAreBroadcastInsideTheApp() {
        // Index 1 is URLS[1], so the broadcast's current item and the playlist's index both point
        // at the second track.
        command(service.getPlayAction(), 1);

        Intent playing = lastStateChange();
        assertEquals("Playing", lastState());
        assertEquals(2, playing.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0));
        AudioItem item = playing.getParcelableExtra("com.mivorio.dev295341.app292358.extra.CURRENT_ITEM");
        assertEquals(URLS[1], item.getUri());
        // The broadcast is expected to carry the app's own package, which limits its delivery to
        // this app.
        assertEquals(app.getPackageName(), playing.getPackage());
        assertTrue(service.isStreaming());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(PlayerState.Playing, playlist.getPlayerState());

        command(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        assertTrue(service.isPaused());

        command(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());

        command(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
        assertEquals(PlayerState.Stopped, playlist.getPlayerState());
    }

    @Test
    public void playsADownloadedFileFromItsCachePath() throws Exception {
        // An empty temporary file is enough, because the shadow player reads the MediaInfo
        // registered for its path and not the file's bytes.
        File file = File.createTempFile("episode", ".mp3");
        file.deleteOnExit();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        // Marking URLS[1] as cached at this path is expected to make the service play the local
        // file instead of streaming the URL.
        cache.setPath(URLS[1], file.getAbsolutePath());
        cache.setCached(URLS[1], true);

        command(service.getPlayAction(), 1);

        assertEquals("Playing", lastState());
        assertTrue(service.isPlayingLocalFile());
        assertFalse(service.isStreaming());
    }

    // Plays the last track to its end under the given repeat mode.
    void finishLastTrack(RepeatMode mode) {
        // The mode is set before play so it already applies when the track ends. Idling 2100 ms
        // moves past the 2000 ms track.
        service.setRepeatMode(mode);
        command(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION_MS + 100));
    }

    @Test
    public void offStopsAfterTheLastTrack() {
        finishLastTrack(RepeatMode.OFF);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
    }

    @Test
    public void oneTrackRepeatsIt() {
        finishLastTrack(RepeatMode.ONE_TRACK);
        assertEquals("Playing", lastState());
        assertEquals(1, service.getTrackIndex());
        // A position under 1000 ms shows that the track started over instead of staying at its
        // end.
        assertTrue(service.getPosition() < DURATION_MS / 2);
    }

    @Test
    public void allTracksWrapsToTheFirst() {
        finishLastTrack(RepeatMode.ALL_TRACKS);
        assertEquals("Playing", lastState());
        // Index 1 is the last of the two tracks, so wrapping around lands on index 0.
        assertEquals(0, service.getTrackIndex());
        assertEquals(URLS[0], service.getCurrentItem().getUri());
    }
}
