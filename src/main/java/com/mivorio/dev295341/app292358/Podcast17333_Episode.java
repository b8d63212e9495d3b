/*
 * Shows one episode of this podcast's playlist and lets the user play, pause, stream, download,
 * cancel, rewind and delete it. The activity binds to an audio playback service and an audio cache
 * service, and registers three broadcast receivers, from onStart to onStop; receivers and
 * connections write back into its package-private fields and call its update methods. currentTrack
 * indexes the playlist: getCurrentFileUri turns it into the URI used to query the cache, and
 * showTrack redraws texts, seek bar, status and menus. Playback goes out as PLAY intents through
 * startAndBind; downloads go to the bound cache or, unbound, as intents.
 */
package com.mivorio.dev295341.app292358;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.content.ComponentName;
import android.os.IBinder;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast17333_Episode extends SherlockActivity {

    /**
     * Shared by every instance; used here only to find the button_grid drawable id for the home
     * button.
     */
    private static ResourceLookup themeResources = new ResourceLookup();
    /**
     * Gates the download entries of the context menu and the download, cancel and delete options
     * in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * -1 until onCreate looks up this screen's index; a negative result makes the title fall back
     * to the app name.
     */
    int themeIndex = -1;
    /**
     * serviceBound is set when the connection arrives, while serviceBinding is set as soon as
     * bindService is called. onStart checks both so a bind in progress is not repeated, and onStop
     * unbinds if either is set.
     */
    boolean serviceBound;
    private boolean serviceBinding;
    /**
     * The same bound/binding pair for the cache service, with the same rules.
     */
    boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Null until the cache connection arrives and again after onStop. Each use checks it, then
     * skips the step or sends an intent to the cache service instead.
     */
    AudioCacheService audioCache;
    private Podcast17333_Episode$AudioServiceReceiver audioServiceReceiver;
    private Podcast17333_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast17333_Episode$AudioCacheServiceReceiver cacheReceiver;
    /**
     * Null until AudioServiceConnection connects and after onStop or a disconnect.
     */
    AudioService audioService;
    /**
     * Index into playlist of the track on screen, -1 when none; saved under Track in
     * onSaveInstanceState.
     */
    int currentTrack = -1;
    /**
     * Share Action implementation flag
     */
    private boolean showShare = false;
    /**
     * Read from the preferences in onStart; used by the play button and the Play context item.
     */
    PlayMode playerType = PlayMode.STREAM;
    private ImageView backgroundImage;
    private MenuItem gotoItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    /**
     * Either taken from Podcast17333_PlaylistManager or adopted from the audio service when its
     * playlist matches.
     */
    Playlist playlist;
    SeekBar seekBar;
    /**
     * Filled lazily here and by the receivers, which share this field.
     */
    ProgressBar downloadProgress;
    /**
     * Created with the activity, so it posts to the looper of the thread that builds the activity;
     * the delete message reset runs there.
     */
    final Handler handler = new Handler();
    private PlayClickListener2 playClickListener = new PlayClickListener2(this);
    private PauseClickListener pauseClickListener = new PauseClickListener(this);
    private ServiceConnection audioConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new AudioCacheConnection(this);
    /**
     * Drives ProgressTimerCallback to blink the elapsed time while paused.
     */
    private ProgressTimer progressTimer = new ProgressTimer(new ProgressTimerCallback(this));
    /**
     * One instance is reposted every second while playing, so the seek bar queue holds this same
     * runnable.
     */
    Runnable progressRunnable = new ProgressUpdater(this);
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast17333);
        // Initialise Analytics settings
        Analytics.init(this);
        {
            // The status color is parsed from a hex string; a parse failure keeps the layout's
            // default color.
            TextView statusText = (TextView) findViewById(R.id.status_text);
            if (statusText != null) {
                try {
                    statusText.setTextColor(ColorParser.parseColor("#bebebe"));
                } catch (IllegalArgumentException ex) {
                    // It's OK - we'll live with the default color
                }
            }
        }
        // Buttons are looked up once and kept in fields, the same lazy lookup updatePlayButtons
        // uses. Each is registered for the context menu, so a long press opens the play and
        // download choices.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // The index is looked up only while unset, so a value already found is kept.
        if (themeIndex == -1) {
            themeIndex =
                    ActionBarHelper.findActivityIndex(this, "com.mivorio.dev295341.app292358.Podcast17333");
        }
        {
            // This section sets up the ActionBar
            final ActionBar ab = getSupportActionBar();
            if (ab != null) {
                // Configure the ActionBar with the button grid drawable
                ActionBarHelper.setHomeButton(ab, true, themeResources.getDrawableId(this, "button_grid"));
                if (themeIndex >= 0) {
                    // Use the title of this screen when it is known
                    ActionBarHelper.setTitle(ab, ActionBarHelper.getActivityTitle(this, themeIndex));
                } else {
                    // Otherwise fall back to the app name
                    ActionBarHelper.setTitle(ab, getString(R.string.app_name));
                }
            }
        }
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            // Load background image from resources and apply to ImageView
            BackgroundImageLoader
                    .loadImage(backgroundImage, getResources(), R.drawable.podcast17333_background_image);
        }
        View background_frosting = findViewById(R.id.background_frosting);
        if (background_frosting != null) {
            background_frosting.setBackgroundColor(0x7f333333);
        }
        // A restored Track index is shown at once only if a playlist is already present; otherwise
        // onStart shows it after loading the playlist.
        if (savedInstanceState != null) {
            currentTrack = savedInstanceState.getInt("Track");
            if ((playlist != null) && (currentTrack != -1)) {
                showTrack(currentTrack);
            }
        }
        // A playlist present without a chosen track is reloaded from the manager, and the intent's
        // TRACK_INDEX is shown.
        if ((playlist != null) && (currentTrack == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                // Reload the playlist and then show the requested track
                playlist = Podcast17333_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }
        // Initialise any third party code to track application lifecycle
        LifecycleTracker.onCreate(this);
        // Make the hardware volume keys apply to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Lazily finds the seek bar; onStop clears the field, so the next call after a restart looks
     * it up again.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache's status for fileUri, or defaultStatus when the cache is unbound or
     * reports NONE. For example, with default PLAYING an unbound cache gives PLAYING, while a
     * cache that reports DOWNLOADED gives DOWNLOADED.
     */
    final CacheStatus statusOrDefault(String fileUri, CacheStatus defaultStatus) {
        CacheStatus newStatus;
        if (audioCache != null) {
            newStatus = audioCache.getStatus(fileUri);
        } else {
            newStatus = CacheStatus.NONE;
        }
        if (newStatus == CacheStatus.NONE) {
            return defaultStatus;
        }
        return newStatus;
    }

    /**
     * Changes currentTrack only for an index with an item in the playlist; otherwise the screen is
     * left as it is. It fills title, position, date, description and artist, restores status and
     * seek position from the cache, sets the duration and refreshes the menus. It then applies the
     * audio service's player state the way AudioServiceReceiver applies a state broadcast.
     */
    void showTrack(int index) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                currentTrack = index;

                // Reset various things to reflect new track
                String name = track.getTitle();
                final String desc = track.getDescription();

                // Format the publication date relative to now
                String datestr = "";
                // A date that parses is shown relative to now; one that does not parse is shown as
                // the raw string; an absent date hides the date view.
                if ((track.getDate() != null) && (track.getDate().length() > 0)) {
                    Date pubDate = DateParser.parse(track.getDate());
                    Date now = new Date();
                    if (pubDate != null) {
                        // The span is measured from the current time with minute resolution and
                        // abbreviated month and relative units, so a date two hours back reads as
                        // a relative phrase rather than a calendar date.
                        datestr = DateUtils.getRelativeTimeSpanString(
                                pubDate.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        datestr = track.getDate();
                    }
                }
                {
                    TextView tv = (TextView) findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(name);
                    }
                }
                {
                    TextView tv = (TextView) findViewById(R.id.track_text);
                    if ((currentTrack != -1) && (playlist != null)) {
                        // The shown position is one-based: index 0 of a 12-item playlist reads as
                        // 1 of 12 through the x_of_y string.
                        String text = getString(R.string.x_of_y, (currentTrack + 1), playlist.size());
                        if (tv != null) {
                            tv.setText(text);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    TextView tv = (TextView) findViewById(R.id.date_text);
                    if ((datestr != null) && (datestr.length() > 0)) {
                        if (tv != null) {
                            tv.setText(datestr);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    TextView tv = (TextView) findViewById(R.id.description_text);
                    if (tv != null) {
                        // A null description shows the no_description text instead of an empty
                        // view.
                        if (desc != null) {
                            tv.setText(desc);
                        } else {
                            tv.setText(getString(R.string.no_description));
                        }
                    }
                }
                // A null artist becomes empty, which hides the heading, the divider line and the
                // artist text together.
                String artist = (track.getArtist() != null) ? track.getArtist() : "";
                {
                    TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                    View line = findViewById(R.id.artist_line);
                    TextView tv = (TextView) findViewById(R.id.artist_text);
                    if (artist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(artist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                // Both calls do nothing until the cache is bound; AudioCacheConnection repeats
                // them when it connects.
                refreshStatus(track.getUri());
                restoreProgress(track.getUri());
                // The item's duration is in seconds and the seek bar counts milliseconds, hence
                // the factor 1000: 1800 s gives a max of 1800000. A duration of 0 or less leaves
                // the total time and max unchanged.
                if ((track.getDuration() > 0)) {
                    setTotalTime(TimeFormatter.formatSeconds(track.getDuration()));
                    if (getSeekBar() != null) {
                        seekBar.setMax(track.getDuration() * 1000);
                    }
                }
                updateGotoItem();
                updateMenuItems();
                // With the service bound, the per-state updates match a STATE_CHANGED broadcast.
                // Here, though, the state is not checked against the playlist's current item, and
                // the play buttons follow isPlaying alone.
                if (audioService != null) {
                    updatePlayButtons(audioService.isPlaying());

                    PlayerState currentState = audioService.getPlayerState();
                    if (currentState == PlayerState.Playing) {
                        updateSeekBar();
                        stopTimeBlink();
                        updateStatus(
                                statusOrDefault(getCurrentFileUri(), CacheStatus.PLAYING));
                    } else if (currentState == PlayerState.Paused) {
                        startTimeBlink();
                        updateStatus(CacheStatus.PAUSED);
                    } else if (currentState == PlayerState.Stopped) {
                        resetProgress();
                        stopTimeBlink();
                        updateStatus(
                                statusOrDefault(getCurrentFileUri(), CacheStatus.STOPPED));
                    } else if (currentState == PlayerState.Preparing) {
                        stopTimeBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(currentTrack);
                            if (item != null) {
                                if (item.isRemote()) {
                                    if ((audioCache == null) || !audioCache
                                            .isCached(item.getUri())) {
                                        // We only show this for non-downloaded items
                                        showStatus(
                                                getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }
                // Register Analytics tracking event
                Analytics.sendEvent("Podcast (" + ActionBarHelper.getActivityTitle(this, themeIndex) + ")",
                        "Show Track", name);
            }
        }
    }

    /**
     * Always starts the service, so it stays started after an unbind. It binds only while not
     * bound and sets serviceBinding so onStart and onStop see the bind in progress. When already
     * bound, the seek bar is refreshed here, because no new connection callback will arrive to do
     * it.
     */
    void startAndBind(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Skips an id the menu already has, so an id added twice appears once.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
        }
    }

    /**
     * STOPPED and READY blank the status line; every other status shows the text its getLabel
     * returns.
     */
    void updateStatus(final CacheStatus newStatus) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((newStatus == CacheStatus.STOPPED) || (newStatus == CacheStatus.READY)) {
                // No status text is shown in these states
                statusText.setText("");
            } else {
                statusText.setText(newStatus.getLabel(this));
            }
        }
    }

    /**
     * Does nothing unless currentTrack is a valid playlist index. Asset and local-file items play
     * at once. A remote item that is not a live stream plays from the cache if held; otherwise it
     * streams when mode is STREAM, or starts a download that canDownload allows. Each play path
     * stores the seek bar position in the cache and sends it as SEEK_TO.
     */
    void playWithMode(final PlayMode mode) {
        if ((playlist != null) && playlist.isValidIndex(currentTrack)) {
            // A bound service is given this playlist and made active first, so the PLAY intent's
            // TRACK_INDEX refers to it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                audioService.setActive(true);
            }
            AudioItem currentItem = playlist.getItem(currentTrack);
            if (currentItem != null) {
                if (currentItem.isAsset() || currentItem.isLocalFile()) {
                    Intent intent =
                            new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY",
                                    null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX",
                            currentTrack);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE",
                            2);
                    // Playback resumes where the bar stands: a bar at 90000 starts 90 seconds in,
                    // and the same value is stored as the track's position.
                    int seekPos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPos);
                    // Remember the start position in the cache
                    if (audioCache != null) {
                        audioCache.setPosition(currentItem.getUri(), seekPos);
                    }
                    updateStatus(CacheStatus.PLAYING);
                    startAndBind(intent);
                } else if (!currentItem.isLiveStream()) {
                    if (currentItem.isRemote()) {
                        // This is of a streamable type, so we can offer to stream or download
                        if (audioCache != null) {
                            if (audioCache.isCached(currentItem.getUri())) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev295341.app292358.audio.action.PLAY",
                                        null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX",
                                        currentTrack);
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE",
                                        2);
                                int seekPos = getSeekPosition();
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO",
                                        seekPos);
                                // Remember the start position in the cache
                                audioCache.setPosition(currentItem.getUri(), seekPos);
                                // The label is STREAMING when the service is already streaming
                                // this same file, otherwise PLAYING.
                                if ((audioService != null) && isCurrentFile(
                                        audioService.getCurrentItem().getUri()) && audioService
                                        .isStreaming()) {
                                    updateStatus(CacheStatus.STREAMING);
                                } else {
                                    updateStatus(CacheStatus.PLAYING);
                                }
                                startAndBind(intent);
                            } else {
                                // Stream when asked to, otherwise download
                                if (mode == PlayMode.STREAM) {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev295341.app292358.audio.action.PLAY",
                                            null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX",
                                            currentTrack);
                                    intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE",
                                            2);
                                    int seekPos = getSeekPosition();
                                    intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO",
                                            seekPos);
                                    // Remember the start position in the cache
                                    audioCache.setPosition(currentItem.getUri(), seekPos);
                                    // The reverse test: PLAYING when the service already plays
                                    // this file from a local copy, otherwise STREAMING.
                                    if ((audioService != null) && isCurrentFile(
                                            audioService.getCurrentItem().getUri()) && audioService
                                            .isPlayingLocalFile()) {
                                        updateStatus(CacheStatus.PLAYING);
                                    } else {
                                        updateStatus(CacheStatus.STREAMING);
                                    }
                                    startAndBind(intent);
                                } else if (canDownload(currentItem.getUri())) {
                                    String uri = currentItem.getUri();
                                    if ((uri != null) && (uri.length() > 0)) {
                                        // Start download of file only if external storage is available
                                        if (StorageChecker.isExternalStorageAvailable()) {
                                            // Ensure cache stores track start time
                                            audioCache.setPosition(currentItem.getUri(),
                                                    getSeekPosition());
                                            // Uses the same arguments as the Download and play
                                            // context item. A false return is reported in a toast;
                                            // after a successful start, the cache broadcasts drive
                                            // the status and menus.
                                            if (!audioCache.download(uri, false, true)) {
                                                Toast.makeText(Podcast17333_Episode.this,
                                                        R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(Podcast17333_Episode.this,
                                                    R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        } else {
                            // A remote item needs the bound cache for every path, so an unbound
                            // cache only produces this toast.
                            Toast.makeText(Podcast17333_Episode.this,
                                    R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows one of play and pause and points the whole buttons area at the matching listener, so
     * tapping the area pauses while playing and plays otherwise.
     */
    final void updatePlayButtons(final boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a bound cache, and while the file is queued, downloading, downloaded or
     * playing. Any other status, NONE included, allows a download.
     */
    private boolean canDownload(final String uri) {
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(uri);
            if ((status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) &&
                    (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the service holds the same playlist as this screen, whatever its player state;
     * isSamePlaylist decides what counts as the same.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Pending means queued or downloading; this decides whether Cancel download appears in the
     * menus.
     */
    private boolean isDownloadPending(final String uri) {
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(uri);
            if ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares playlist and track index only, so it is also true while the service is paused or
     * stopped on this track.
     */
    boolean isCurrentTrackPlaying() {
        return isPlaylistPlaying() && (audioService.getTrackIndex() == currentTrack);
    }

    final boolean isCurrentFile(final String fileUri) {
        return (fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentFileUri());
    }

    /**
     * Acts only when the service holds this screen's track. The cache is marked PAUSED for the
     * file before the PAUSE intent is sent.
     */
    final void pausePlayback() {
        if (audioService != null) {
            if ((playlist != null) && isCurrentTrackPlaying()) {
                if (audioCache != null) {
                    audioCache.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
                }
                startService(
                        new Intent("com.mivorio.dev295341.app292358.audio.action.PAUSE", null,
                                getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * Used for text that has no CacheStatus, such as buffering, errors and byte counts; the next
     * updateStatus overwrites it.
     */
    final void showStatus(final String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Milliseconds taken from the seek bar, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * Without a bound cache the status line is left unchanged.
     */
    final void refreshStatus(final String fileUri) {
        if (audioCache != null) {
            updateStatus(audioCache.getStatus(fileUri));
        }
    }

    /**
     * Returns an empty string, never null, when there is no playlist or no item at currentTrack.
     * The receivers reject empty URIs, so no broadcast matches a screen without a track.
     */
    final String getCurrentFileUri() {
        AudioItem item = (playlist != null) ? playlist.getItem(currentTrack) : null;
        return (item != null) ? item.getUri() : "";
    }

    /**
     * A saved position of 0 puts the bar back at the start.
     */
    final void restoreProgress(final String fileUri) {
        // Without a bound cache nothing changes. A stored 125000 sets the bar to 125000 and shows
        // the time formatted from it; 0 or no seek bar takes the reset path.
        if (audioCache != null) {
            int seekPos = audioCache.getPosition(fileUri);
            if ((seekPos > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormatter.formatMillis(seekPos));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Goto is shown while the service holds this playlist and the playlist's current index differs
     * from the track on screen, so the user can jump back to what is playing. The menu is
     * invalidated only when the visibility flips.
     */
    final void updateGotoItem() {
        if (gotoItem != null) {
            boolean visible = gotoItem.isVisible();
            boolean draw = ((audioService != null) && (currentTrack != -1) &&
                    isPlaylistPlaying() &&
                    ((playlist == null) || (playlist.getCurrentIndex() != currentTrack)));
            if (visible != draw) {
                gotoItem.setVisible(draw);
                invalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(final String total) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(total);
        }
    }

    /**
     * Download and cancel apply only to streamable tracks the cache does not hold, delete to held ones.
     * All three are hidden without a cache or playlist. The menu is invalidated at most once, and
     * only if something changed.
     */
    final void updateMenuItems() {
        boolean invalidate = false;
        if ((audioCache != null) && (playlist != null)) {
            String uri = getCurrentFileUri();
            AudioItem track = playlist.getItem(currentTrack);
            // True only for a remote track that the cache does not hold; both download and cancel
            // depend on it.
            boolean download =
                    ((track != null) && track.isRemote() && !audioCache.isCached(uri));
            if (downloadItem != null) {
                boolean showing = downloadItem.isVisible();
                // Download also needs canDownload, so it hides while the file is queued,
                // downloading, downloaded or playing.
                boolean redraw = download && canDownload(uri);
                if (showing != redraw) {
                    downloadItem.setVisible(redraw);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean showing = cancelDownloadItem.isVisible();
                // Cancel shows here only while DOWNLOADING, whereas onPrepareOptionsMenu also
                // shows it while QUEUED.
                boolean redraw = download && ((audioCache != null) &&
                        (audioCache.getStatus(uri) == CacheStatus.DOWNLOADING));
                if (showing != redraw) {
                    cancelDownloadItem.setVisible(redraw);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean showing = deleteItem.isVisible();
                boolean redraw = audioCache.isCached(getCurrentFileUri());
                if (showing != redraw) {
                    deleteItem.setVisible(redraw);
                    invalidate = true;
                }
            }
        } else {
            // Without cache or playlist all three are hidden, but only the ones now visible count
            // as a change.
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate) {
            invalidateOptionsMenu();
        }
    }

    final void setCurrentTime(final String current) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(current);
        }
    }

    /**
     * Clears the bar and the elapsed time only; the position stored in the cache is kept.
     */
    final void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks up the seek bar afresh on every call. When the service has prepared this screen's
     * track, max, progress and times come from the service; while playing, ProgressUpdater is
     * scheduled one second later. Otherwise the bar shows the position the cache stored for the
     * track. The seek listener is reattached each time and the buttons follow the service.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            // True only when the service holds this playlist at the index on screen; any other
            // track keeps the bar on stored data.
            boolean handled =
                    ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            (audioService.getTrackIndex() == currentTrack));
            if (audioService.isPrepared() && handled) {
                // Set the seek bar max progress based on the current track duration
                seekBar.setMax(audioService.getDuration());

                int currentPos = audioService.getPosition();
                if (currentPos > 0) {
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.formatMillis(currentPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // The service duration is in milliseconds here, unlike the item duration in
                // seconds used by showTrack.
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Initiate periodic callbacks to our UI updater
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                AudioItem item =
                        ((playlist != null) ? playlist.getItem(currentTrack) : null);
                if ((audioCache != null) && (item != null)) {
                    // Set the seekbar to the stored value
                    final int pos = audioCache.getPosition(item.getUri());
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without cache or item only the bar is zeroed; the elapsed time text keeps
                    // its value.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekListener(this));
            // Pause shows only when the service is playing this screen's track.
            updatePlayButtons(audioService.isPlaying() && handled);
        }
    }

    /**
     * Called for the paused state; the timer runs ProgressTimerCallback to toggle the time view.
     */
    final void startTimeBlink() {
        if (progressTimer != null) {
            progressTimer.start();
        }
    }

    /**
     * Needs both timer and time view. The time is made visible because the blink may have stopped
     * while it was hidden.
     */
    final void stopTimeBlink() {
        if ((progressTimer != null) && (timeCurrentText != null)) {
            progressTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        finish();
    }

    /**
     * Ids 11 to 19 are the entries added in onCreateContextMenu; any other id goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                // Download and play
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUri(), false, true);
                } else {
                    Intent intent =
                            new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI",
                            getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
                    startService(intent);
                }
                // Register Analytics tracking event
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast17333");
                return true;
            case 12:
                // Download, don't play
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUri(), false, false);
                } else {
                    Intent intent =
                            new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI",
                            getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // Cancel download
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUri());
                }
                return true;
            case 14:
                // Note use of PlayMode.STREAM to ensure streaming
                playWithMode(PlayMode.STREAM);
                // Register Analytics tracking event
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast17333");
                return true;
            case 15:
                // Play
                playWithMode(playerType);
                // Register Analytics tracking event
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast17333");
                return true;
            case 16:
                // Pause
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop
                if (isPlaylistPlaying()) {
                    startService(
                            new Intent("com.mivorio.dev295341.app292358.audio.action.STOP",
                                    null, getApplicationContext(), AudioService.class));
                }
                return true;
            case 18:
                // Rewind
                if (isPlaylistPlaying()) {
                    // seekTo acts on the service's current item, so the cache entry reset is the
                    // playlist's current item, which need not be the track on screen; the bar is
                    // zeroed only when it is.
                    audioService.seekTo(0);
                    // Reset the stored position of the current item
                    if ((audioCache != null) && (playlist != null)) {
                        final AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            audioCache.setPosition(current.getUri(), 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                // Delete file
                if (audioCache != null) {
                    // Deleting through the bound cache or a DELETE intent ends in the DELETED
                    // broadcast that the cache receiver shows.
                    audioCache.delete(getCurrentFileUri());
                } else {
                    Intent intent =
                            new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI",
                            getCurrentFileUri());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Rebuilt on each long press on play, pause or the buttons area. For a remote track the cache
     * does not hold, it offers download, cancel, stream, pause and stop; for other tracks it
     * offers play, pause and stop. Rewind and delete are added in both cases when they apply, and
     * only the header appears until cache and playlist are present.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if ((audioCache != null) && (playlist != null)) {
                AudioItem current = playlist.getItem(currentTrack);
                if ((current != null) && current.isRemote()
                        && !audioCache.isCached(getCurrentFileUri())) {
                    if (downloadEnabled) {
                        // Download entries appear only if downloads are enabled and canDownload
                        // allows them for this file.
                        if (canDownload(getCurrentFileUri())) {
                            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, 12, R.string.audio_context_menu_download);
                        }
                    }
                    if (isDownloadPending(getCurrentFileUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    // Offer streaming unless the file is already in use
                    String uri = getCurrentFileUri();
                    boolean canStream = false;
                    if (audioCache != null) {
                        CacheStatus status = audioCache.getStatus(uri);
                        // Stream is hidden while the file is streaming, downloading, downloaded,
                        // playing or paused, so a QUEUED file can still be streamed.
                        canStream = (status != CacheStatus.STREAMING)
                                && (status != CacheStatus.DOWNLOADING)
                                && (status != CacheStatus.DOWNLOADED)
                                && (status != CacheStatus.PLAYING)
                                && (status != CacheStatus.PAUSED);
                    }
                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (
                            audioService.isPlaying() || audioService
                                    .isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (audioService != null) {
                    // Play is offered unless the service is playing this very track.
                    if (!isCurrentTrackPlaying() || !audioService
                            .isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService
                            .isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (
                            audioService.isPlaying() || audioService
                                    .isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService
                            .isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                // Rewind is offered whenever the bar has moved past 0, even if the service holds
                // another track.
                if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete appears only for a file the cache holds, the same test updateMenuItems
                // uses.
                if (audioCache.isCached(getCurrentFileUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Dialog id 0 is built by DialogFactory and prepared again before each show in
     * onPrepareDialog; other ids go to the default.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 0:
                dialog = DialogFactory.createDialog(Podcast17333_Episode.this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps the four menu items in fields, so updateGotoItem, updateMenuItems and
     * onPrepareOptionsMenu can change their visibility later. Until this runs those fields are
     * null and those methods skip them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Locate MenuItem with ShareActionProvider
        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Fetch the ShareActionProvider
                ShareActionProvider shareProvider =
                        (ShareActionProvider) item.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    String shareTitle = "";
                    if (playlist != null) {
                        AudioItem currentTrackItem = playlist.getItem(currentTrack);
                        if (currentTrackItem != null) {
                            // Construct Share title with episode title, album, artist and publish date if available
                            String title = currentTrackItem.getTitle();
                            final String artist = currentTrackItem.getArtist();
                            boolean hasArtist = (artist != null) && (artist.length() > 0);
                            final String album = currentTrackItem.getAlbum();
                            boolean hasAlbum = (album != null) && (album.length() > 0);
                            final String date = currentTrackItem.getDate();
                            boolean hasDate = (date != null) && (date.length() > 0);
                            if (hasArtist || hasAlbum || hasDate) {
                                title += " (";
                                if (hasArtist) {
                                    title += artist;
                                    if (hasAlbum) {
                                        title += ", " + album;
                                    }
                                    if (hasDate) {
                                        Date pubDate = DateParser.parse(date);
                                        if (pubDate != null) {
                                            title += ", " + DateUtils.formatDateTime(this,
                                                    pubDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasAlbum) {
                                    title += album;
                                    if (hasDate) {
                                        Date pubDate = DateParser.parse(date);
                                        if (pubDate != null) {
                                            title += ", " + DateUtils.formatDateTime(this,
                                                    pubDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        title += DateUtils.formatDateTime(this,
                                                pubDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                title += ")";
                            }
                            title += " ";
                            title += currentTrackItem.getUri();
                            shareTitle = title;
                        }
                    } else {
                        shareTitle = getTitle().toString();
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT,
                            getString(R.string.listening_to, shareTitle));
                    shareProvider.setShareIntent(intent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Common items are added after the episode items have been inflated.
        ActionBarHelper.addCommonMenuItems(inflater, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the blink timer and detaches both drawables from the background view, so the loaded
     * image is no longer held by it.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        if (progressTimer != null) {
            progressTimer.stop();
        }
        if (backgroundImage != null) {
            // Release the background image to reduce memory load
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Handles a new launch of this running activity. The manager's current playlist replaces the
     * old one when there is one, and a TRACK_INDEX other than -1 is shown; without it the screen
     * keeps its track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast17333_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int idx = intent.getIntExtra("TRACK_INDEX", -1);
            if (idx != -1) {
                showTrack(idx);
            }
        }
    }

    /**
     * The download, cancel, rewind and delete items repeat context entries 12, 13, 18 and 19. The
     * intent variable declared in the preferences case stays in scope for the download and delete
     * cases, which reuse it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    startService(
                            new Intent("com.mivorio.dev295341.app292358.audio.action.STOP",
                                    null, getApplicationContext(), AudioService.class));
                }
                result = true;
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.download:
                // Download, don't play
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUri(), false, false);
                } else {
                    intent =
                            new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI",
                            getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                    startService(intent);
                }
                result = true;
                break;
            case R.id.cancel_download:
                // Cancel download
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUri());
                }
                result = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // -1 from getCurrentIndex means the playlist has no current track, which is
                    // reported in a toast.
                    final int track = playlist.getCurrentIndex();
                    if (track != -1) {
                        showTrack(track);
                    } else {
                        Toast.makeText(Podcast17333_Episode.this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast17333_Episode.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    // Reset the stored position of the current item
                    if ((audioCache != null) && (playlist != null)) {
                        final AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            audioCache.setPosition(current.getUri(), 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                result = true;
                break;
            case R.id.delete:
                // Delete file
                if (audioCache != null) {
                    audioCache.delete(getCurrentFileUri());
                } else {
                    intent =
                            new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI",
                            getCurrentFileUri());
                    startService(intent);
                }
                result = true;
                break;
            default:
                // Let the shared action bar handling try the item first
                if (ActionBarHelper.handleMenuItem(this, item) ||
                        super.onOptionsItemSelected(item)) {
                    result = true;
                } else {
                    result = false;
                }
        }
        return result;
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 0:
                DialogFactory.prepareDialog(dialog);
                break;
        }
    }

    /**
     * Recomputes every visibility from the current state on each preparation, unlike
     * updateMenuItems, which only applies changes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoItem != null) {
            if ((playlist != null) && (audioService != null)) {
                final boolean corrPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int nowPlaying = playlist.getCurrentIndex();
                // Goto shows when the service holds this playlist, it has a current index, and
                // that index is not the track on screen.
                gotoItem.setVisible(corrPlaylist && (nowPlaying != -1) &&
                        (nowPlaying != currentTrack));
            } else {
                gotoItem.setVisible(false);
            }
        }
        if (downloadEnabled && (audioCache != null) && (playlist != null)) {
            String uri = getCurrentFileUri();
            AudioItem track = playlist.getItem(currentTrack);
            boolean download =
                    ((track != null) && track.isRemote() && !audioCache.isCached(uri));
            if (downloadItem != null) {
                downloadItem.setVisible(download && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                // Cancel shows here while the file is queued or downloading.
                cancelDownloadItem.setVisible(download && isDownloadPending(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCache.isCached(getCurrentFileUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Only the track index is saved; the playlist comes from the manager again when the activity
     * is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", currentTrack);
    }

    /**
     * The playlist and track are set up before the services are bound, so the connection callbacks
     * can compare against them. The play mode is reread from the preferences on each start.
     * Receivers are registered before updateSeekBar runs.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        // Check for playlist from parent Activity
        if (playlist == null) {
            playlist = Podcast17333_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast17333_PlaylistManager.getCurrentPlaylist();
        }
        // Ensure current tracks are shown
        if (playlist != null) {
            // A track kept from before or restored from saved state is shown instead of the
            // intent's TRACK_INDEX.
            if (currentTrack != -1) {
                showTrack(currentTrack);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        // Read the play mode from the preferences
        {
            playerType = PodcastPreferences.getPlayMode(this);
        }
        // Binding with BIND_AUTO_CREATE creates the service if needed. The bind intent carries a
        // START action and player type 2.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent
                    .putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE",
                            2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache" +
                    ".action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is built and registered at most once per start. onStop unregisters it and
        // clears the field, so the next onStart registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast17333_Episode$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev295341.app292358.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new Podcast17333_Episode$FileDownloaderReceiver(this);
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction(
                    "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast17333_Episode$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }
        // Does nothing until the audio service is bound; AudioServiceConnection calls it again on
        // connect.
        updateSeekBar();
        Analytics.trackScreen(this, "Podcast Episode");
    }

    /**
     * The cache is saved under this podcast's file name, through the bound service or a SAVE_CACHE
     * intent, before audioCache is cleared below. Unbinding resets both flags, so onStart binds
     * again. Unregistering the receivers keeps broadcasts from a stopped screen, and statusText
     * and seekBar are cleared so they are looked up anew.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (audioCache != null) {
            audioCache.saveCache("Podcast17333_cache.dat");
        } else {
            Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action" +
                    ".SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME",
                    "Podcast17333_cache.dat");
            startService(intent);
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCache = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        statusText = null;
        seekBar = null;
        LifecycleTracker.onStop(this);
        Analytics.endSession(this);
    }

    public static class PlayClickListener2 implements View.OnClickListener {
        final Podcast17333_Episode episode;

        public PlayClickListener2(Podcast17333_Episode episode) {
            this.episode = episode;
        }

        public void onClick(View view) {
            // Uses the mode read from the preferences, so the button streams or downloads as the
            // user chose.
            episode.playWithMode(episode.playerType);
        }
    }

    public static class PauseClickListener implements View.OnClickListener {
        final Podcast17333_Episode episode;

        public PauseClickListener(Podcast17333_Episode episode) {
            this.episode = episode;
        }

        public void onClick(View view) {
            // pausePlayback does nothing unless the service holds this screen's track.
            episode.pausePlayback();
        }
    }

    // Blinks the elapsed time while playback is paused.
    public static class ProgressTimerCallback implements Runnable {
        final Podcast17333_Episode episode;

        public ProgressTimerCallback(Podcast17333_Episode episode) {
            this.episode = episode;
        }

        public void run() {
            // Toggles between VISIBLE and INVISIBLE, not GONE, so the time keeps its space in the
            // layout while hidden.
            if (episode.timeCurrentText != null) {
                episode.timeCurrentText.setVisibility(episode.timeCurrentText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    // Moves the seek bar to the service position, again every second while playing.
    public static class ProgressUpdater implements Runnable {
        final Podcast17333_Episode episode;

        public ProgressUpdater(Podcast17333_Episode episode) {
            this.episode = episode;
        }

        public void run() {
            // While paused it updates once and stops rescheduling. While playing it posts itself
            // one second later on the seek bar, until playback stops or the service unbinds.
            if (episode.seekBar != null && episode.audioService != null
                    && (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
                // The bar moves only when the service holds this screen's track; otherwise the
                // loop keeps running without touching it.
                if (episode.isCurrentTrackPlaying()) {
                    int position = episode.audioService.getPosition();
                    if (position > 0) {
                        episode.seekBar.setProgress(position);
                        episode.setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        episode.seekBar.setProgress(0);
                        episode.setCurrentTime("0:00");
                    }
                }
                if (episode.audioService.isPlaying()) {
                    episode.seekBar.postDelayed(episode.progressRunnable, 1000);
                }
            }
        }
    }

    // Seeks the player and remembers the position once the user lets go of the seek bar.
    public static class SeekListener implements SeekBar.OnSeekBarChangeListener {
        final Podcast17333_Episode episode;

        public SeekListener(Podcast17333_Episode episode) {
            this.episode = episode;
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags update the time text; code that calls setProgress sets the time
            // itself.
            if (fromUser) {
                episode.setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }

        public void onStartTrackingTouch(SeekBar bar) {
        }

        public void onStopTrackingTouch(SeekBar bar) {
            int position = bar.getProgress();
            // The player seeks only if it holds this track, but the cache position is saved either
            // way: releasing at 60000 makes a later play start one minute in.
            if (episode.isCurrentTrackPlaying()) {
                episode.audioService.seekTo(position);
            }
            if (episode.audioCache != null) {
                episode.audioCache.setPosition(episode.getCurrentFileUri(), position);
            }
        }
    }

    public static class AudioServiceConnection implements ServiceConnection {
        final Podcast17333_Episode episode;

        public AudioServiceConnection(Podcast17333_Episode episode) {
            this.episode = episode;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder to reach the service instance, which the
            // activity then calls directly.
            episode.audioService = (AudioService) ((ServiceBinder) service).getService();
            if (episode.audioService != null) {
                episode.serviceBound = true;
                // The seek bar is refreshed before the playlists are reconciled below.
                episode.updateSeekBar();
                // With its own playlist, the screen loads it into an empty service, adopts the
                // same one, and replaces a different one only when that is not preparing,
                // playing or paused.
                if (episode.playlist != null) {
                    Playlist svcPlaylist = episode.audioService.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.refreshPlaylist();
                    } else if (episode.playlist.isSamePlaylist(svcPlaylist)) {
                        // Taking the service's instance lets the screen read the current index and
                        // player state the service keeps.
                        episode.playlist = svcPlaylist;
                    } else if (!(svcPlaylist.getPlayerState() == PlayerState.Preparing || svcPlaylist.getPlayerState() == PlayerState.Playing || svcPlaylist.getPlayerState() == PlayerState.Paused)) {
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.refreshPlaylist();
                    }
                    // Invalidated so onPrepareOptionsMenu recomputes goto now that the service is
                    // known.
                    episode.invalidateOptionsMenu();
                    // If the service is paused on this screen's track, the elapsed time starts
                    // blinking at once.
                    if (episode.playlist.getCurrentIndex() == episode.currentTrack
                            && episode.audioService.getPlayerState() == PlayerState.Paused) {
                        AudioItem currentItem = episode.playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(episode.audioService.getCurrentItem())) {
                            episode.startTimeBlink();
                        }
                    }
                } else {
                    // Without its own playlist, the screen adopts the service's playlist when it
                    // plays podcasts and names this activity class.
                    Playlist svcPlaylist = episode.audioService.getPlaylist();
                    if (svcPlaylist != null && svcPlaylist.size() > 0 && episode.audioService.getPlayerType() == 2) {
                        String className2 = episode.getClass().getName();
                        // Adopts the playlist when its class name equals this class's name, or
                        // when this class name contains the playlist's title.
                        if (className2.equals(svcPlaylist.getClassName()) || className2.contains(svcPlaylist.getTitle())) {
                            episode.playlist = svcPlaylist;
                            episode.showTrack(episode.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; serviceBinding stays set, so onStop still unbinds.
            episode.serviceBound = false;
            episode.audioService = null;
        }
    }

    // Loads the podcast's cache file, then restores the track's cache status and seek position.
    public static class AudioCacheConnection implements ServiceConnection {
        final Podcast17333_Episode episode;

        public AudioCacheConnection(Podcast17333_Episode episode) {
            this.episode = episode;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            episode.audioCache = (AudioCacheService) ((ServiceBinder) service).getService();
            // cacheBound is set before the null check, so onStop unbinds once the connection has
            // arrived.
            episode.cacheBound = true;
            if (episode.audioCache != null) {
                // Requests the same file name onStop saves to and the LOADED broadcast is checked
                // against.
                episode.audioCache.requestCache("Podcast17333_cache.dat");
                if (episode.playlist != null) {
                    AudioItem item = episode.playlist.getItem(episode.currentTrack);
                    if (item != null) {
                        episode.refreshStatus(item.getUri());
                        // A live position from the service is never overwritten.
                        if (!episode.isCurrentTrackPlaying()) {
                            episode.restoreProgress(item.getUri());
                        }
                    }
                    // Menus are refreshed once the cache can answer isCached and getStatus.
                    episode.updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing audioCache sends later downloads and deletes through intents and hides the
            // cache-based menu entries.
            episode.cacheBound = false;
            episode.audioCache = null;
        }
    }
}
