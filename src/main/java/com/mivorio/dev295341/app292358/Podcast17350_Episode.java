/*
 * Shows one episode of a playlist and controls its playback, streaming and download. onStart binds
 * to the audio service and the audio cache service and registers three broadcast receivers; onStop
 * saves the cache file, then unbinds and unregisters. The service connections, receivers and timer
 * tasks all write to this activity's package-level fields, so audioService, audioCache, playlist
 * and currentTrack are shared state that any of them may change. currentTrack indexes playlist,
 * with -1 meaning nothing loaded, and almost every method rebuilds its view from those two.
 * Playback commands go to the audio service as intents; download requests call the bound cache or,
 * when it is unbound, send intents to the cache service.
 */
package com.mivorio.dev295341.app292358;

import com.actionbarsherlock.widget.ShareActionProvider;
import android.os.IBinder;
import android.content.ComponentName;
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

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

public class Podcast17350_Episode extends SherlockActivity {
    /**
     * Gates the Download and Download & Play entries in the context menu and the download items in
     * onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Resolves drawables by name; used for the home button icon in onCreate.
     */
    static private ResourceLookup resourceLookup = new ResourceLookup();

    /**
     * Set by AudioServiceConnection6 and cleared on disconnect and in onStop, so it is null
     * whenever no binding is live and each use is guarded.
     */
    AudioService audioService;
    /**
     * Set by AudioCacheServiceConnection4 and cleared on disconnect and in onStop; when null,
     * download and delete requests go to the cache service as intents instead.
     */
    AudioCacheService audioCache;
    /**
     * Taken from Podcast17350_PlaylistManager in onCreate, onStart or onNewIntent, or adopted from
     * the audio service when it already holds a matching playlist.
     */
    Playlist playlist;
    /**
     * Index of this activity's entry as found by ActionBarHelper; stays -1 until onCreate looks it
     * up, and a negative value makes the title fall back to the app name.
     */
    int iconResId = -1;
    /**
     * Index into playlist of the track on screen; -1 means none. Saved under "Track" and restored
     * in onCreate.
     */
    int currentTrack = -1;
    /**
     * While false the share item is removed from the options menu in onCreateOptionsMenu.
     */
    private boolean shareEnabled = false;
    /**
     * Menu item references are null until onCreateOptionsMenu runs, so every visibility update
     * checks them first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Read from PodcastPreferences in every onStart; decides whether an uncached remote track is
     * streamed or downloaded first.
     */
    PlayMode playMode = PlayMode.STREAM;

    /**
     * The bound and requested flags together stop a second bind while one is pending, and let
     * onStop unbind as soon as a bind was requested even if the connection never arrived.
     */
    boolean audioCacheBound;
    private boolean audioCacheBindRequested; // Set once a bind to the audio cache service has been requested
    boolean seeking;

    /**
     * Same pair of flags for the audio service; startAudioService and onStart both check them
     * before binding.
     */
    boolean audioServiceBound;
    private boolean audioServiceBindRequested; // Set once a bind to the audio service has been requested

    /**
     * Main-thread handler used by the cache receiver to post the delayed status reset.
     */
    final Handler handler = new Handler();

    /**
     * Receiver fields are non-null exactly while registered: created and registered in onStart,
     * unregistered and cleared in onStop.
     */
    private Podcast17350_Episode$AudioServiceReceiver audioServiceReceiver;
    private Podcast17350_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast17350_Episode$AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * The extra byte argument selects the delegating constructor; both listeners are swapped onto
     * the buttons bar by setPlaybackButtons.
     */
    private PlayClickListener9 playClickListener = new PlayClickListener9(this, (byte) 0);
    private PauseClickListener7 pauseClickListener = new PauseClickListener7(this, (byte) 0);
    /**
     * Both connections write the bound service into this activity's fields and update the flags
     * above.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection6(this);
    private ServiceConnection audioCacheConnection = new AudioCacheServiceConnection4(this);
    /**
     * Drives ProgressTimerListener, which toggles the elapsed time label to make it blink while
     * paused.
     */
    private ProgressTimer progressTimer = new ProgressTimer(new ProgressTimerListener(this));

    /**
     * Cached seek bar view, cleared in onStop and found again by getSeekBar, resetProgress or
     * syncSeekBar.
     */
    SeekBar seekBar;
    TextView currentTimeText;

    private TextView totalTimeText;
    private TextView statusText;

    /**
     * Posted on the seek bar every 1000 ms while the service plays this track.
     */
    Runnable seekUpdater = new SeekUpdater(this);
    /**
     * Found lazily by the receivers on first use and kept until the activity goes away.
     */
    ProgressBar downloadProgress;

    private ImageView backgroundImage;
    private ImageButton playButton, pauseButton;

    private View buttonsView;

    /**
     * Finds the seek bar once and caches it; returns null when the layout has none, so callers
     * check before using the field.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * The cache status wins unless it is NONE. For example, a track the cache marks DOWNLOADED
     * shows DOWNLOADED even while playing, while an unknown track, or any track with no cache
     * bound, shows defaultStatus.
     */
    final CacheStatus resolveTrackStatus(String fileUrl, CacheStatus defaultStatus) {
        CacheStatus result = CacheStatus.NONE;
        if(audioCache != null)
            result = audioCache.getStatus(fileUrl);

        return (result == CacheStatus.NONE ? defaultStatus : result);
    }

    /**
     * Loads the specified track for display. Please note this does not
     * load the track into the AudioService (see playTrack() for that)
     */
    void loadTrack(int initialPos) {

        // Without a playlist, or for an index whose item is null, nothing changes and currentTrack
        // keeps its previous value.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(initialPos);

            if (audioItem != null) {
                currentTrack = initialPos;

                String name = audioItem.getTitle();
                String pubDate = null;
                String description = audioItem.getDescription();

                // A date that DateParser cannot read is shown as its raw string; a readable one
                // becomes a relative span at one-minute resolution (60000 ms), such as an
                // abbreviated "3 days ago".
                if (audioItem.getDate() != null && audioItem.getDate().length() > 0) {
                    pubDate = audioItem.getDate();
                    Date saneDate = DateParser.parse(pubDate);
                    Date now = new Date();

                    if (saneDate != null) {
                        pubDate = DateUtils.getRelativeTimeSpanString(saneDate.getTime(), now.getTime(), 60000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                } else {
                    pubDate = "";
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(name);

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (currentTrack != -1 && playlist != null) {
                    // The label is one-based: currentTrack 0 in a playlist of 5 is passed as 1 and
                    // 5 to the x_of_y string.
                    String trackString = getString(R.string.x_of_y, (currentTrack + 1), playlist.size());

                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null)
                        trackText.setVisibility(View.GONE);
                }

                TextView pubDateText = (TextView) findViewById(R.id.date_text);
                // An empty or missing date hides the date view rather than showing blank text.
                if (pubDate != null && pubDate.length() > 0) {
                    if (pubDateText != null) {
                        pubDateText.setText(pubDate);
                        pubDateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (pubDateText != null)
                        pubDateText.setVisibility(View.GONE);
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description != null)
                        descriptionText.setText(description);
                    else
                        descriptionText.setText(getString(R.string.no_description));
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = (View) findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                // A null artist is treated as empty so a single length check hides or shows the
                // heading, divider line and text together.
                String line = audioItem.getArtist() != null ? audioItem.getArtist() : "";

                if (line.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null) {
                        artistText.setText(line);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                String filename = audioItem.getUri();

                // Status and saved position come from the cache; both do nothing while no cache is
                // bound, and a saved position of 0 rewinds the display.
                refreshStatus(filename);
                restoreProgress(filename);

                // Items without a positive duration leave the total time label and seek bar
                // maximum as earlier tracks set them.
                if (audioItem.getDuration() > 0) {
                    // If we have a duration, set the total time and seek bar maximum value

                    int duration = audioItem.getDuration() * 1000; // Values are stored in seconds but the seek bar works in milliseconds
                    // Example: a duration of 90 seconds gives a seek bar maximum of 90000 ms, and
                    // the total label is formatted from the 90 seconds.
                    String timeString = TimeFormatter.formatSeconds(audioItem.getDuration());

                    setTotalTime(timeString);

                    if (getSeekBar() != null)
                        seekBar.setMax(duration);
                }

                // The goto item and download items depend on the newly set currentTrack, so they
                // are refreshed after it changes.
                updateGotoMenu();
                updateMenuItems();

                // Now update any running timers, progress bars, etc if we
                // know what service is providing our information

                if (audioService != null) {
                    // With a bound service, the buttons and status follow its live state using the
                    // same rules as AudioServiceReceiver's STATE_CHANGED handling.
                    setPlaybackButtons(audioService.isPlaying());

                    PlayerState state = audioService.getPlayerState();
                    if (state == PlayerState.Playing) {
                        syncSeekBar();
                        stopTimeBlink();
                        updateStatusText(resolveTrackStatus(this.getCurrentFileUrl(), CacheStatus.PLAYING));
                    } else {
                        if (state == PlayerState.Paused) {
                            startTimeBlink();
                            updateStatusText(CacheStatus.PAUSED);
                        } else {
                            if (state == PlayerState.Stopped) {
                                // A stopped player rewinds the display to 0:00 and shows the
                                // time without blinking.
                                resetProgress();
                                stopTimeBlink();
                                updateStatusText(resolveTrackStatus(this.getCurrentFileUrl(), CacheStatus.STOPPED));
                            } else {
                                if (state == PlayerState.Preparing) {
                                    stopTimeBlink();
                                    if (playlist != null) {
                                        AudioItem item = playlist.getItem(currentTrack);

                                        if (item != null && item.isRemote()) {
                                            if (audioCache == null || !audioCache.isCached(item.getUri()))
                                                showStatus(this.getString(R.string.buffering));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The event is labelled with this screen's title found through iconResId and the
                // track name.
                Analytics.sendEvent("Podcast (" + ActionBarHelper.getActivityTitle(this, iconResId) + ")", "Show Track", name);
            }
        }
    }

    /**
     * Start the audio service using the specified intent. Also binds to the
     * AudioService if required
     */

    void startAudioService(Intent intent) {
        // The service is started before binding so it keeps running after this activity unbinds in
        // onStop; bindService with BIND_AUTO_CREATE then provides the live reference.
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            // The requested flag is set before binding so onStop unbinds even if
            // onServiceConnected has not arrived yet.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Already bound: only the seek bar and buttons need to catch up with the new command.
            syncSeekBar();
        }
    }

    private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
        // An item is added only if its id is not already in the menu, so a repeated call never
        // produces duplicate entries.
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, resId);
        }
    }

    void updateStatusText(CacheStatus status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null) {
            // STOPPED and READY show an empty status line; every other status shows its label.
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Local and asset items are played directly; a remote file plays from the cache when held
     * there, is streamed in STREAM mode, or is otherwise downloaded with playback started by
     * AudioCacheServiceReceiver once the download completes. Live streams fall through all
     * branches with no action.
     */
    private void playTrack(PlayMode playMode) {

        if (playlist != null) {
            // An out-of-range currentTrack, including -1, makes the call do nothing.
            boolean playlistValid = playlist.isValidIndex(currentTrack);

            if (playlistValid) {
                // Tell the AudioService what playlist we should play

                if (audioService != null) {
                    // The service receives this playlist before any PLAY intent, so the
                    // TRACK_INDEX sent below refers to this playlist's items.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    audioService.setActive(true);
                }

                AudioItem playingItem = playlist.getItem(currentTrack);

                if (playingItem != null) {
                    if (playingItem.isAsset() || playingItem.isLocalFile()) {
                        // Virtual or local items can be played directly, so
                        // send the audio service a PLAY command

                        Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
                        intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);

                        // Get the seek position from 'seekBar' if possible.

                        int seekTo = getSeekPosition();
                        intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekTo);

                        // And store the current play status and cache progress
                        // as well

                        if (audioCache != null)
                            audioCache.setPosition(playingItem.getUri(), seekTo);

                        updateStatusText(CacheStatus.PLAYING);

                        startAudioService(intent);
                    } else if (!playingItem.isLiveStream()) {
                        // For a remote file, play it from the AudioCache if it
                        // is there, otherwise stream or download it depending
                        // on the play mode

                        if (playingItem.isRemote()) {
                            // Remote playback needs the bound cache to tell cached from uncached
                            // files; without it only a toast is shown.
                            if (audioCache != null) {
                                if (audioCache.isCached(playingItem.getUri())) {
                                    // The file is already in our audio cache, so pull it from there.

                                    Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
                                    intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);

                                    // Get the seek position from 'seekBar' if possible.

                                    int seekTo = getSeekPosition();
                                    intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekTo);

                                    // And store the current play status and cache progress
                                    // as well

                                    audioCache.setPosition(playingItem.getUri(), seekTo);

                                    // If the service is already streaming this same track, the
                                    // label says STREAMING rather than PLAYING.
                                    if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming())
                                        updateStatusText(CacheStatus.STREAMING);
                                    else
                                        updateStatusText(CacheStatus.PLAYING);

                                    startAudioService(intent);
                                } else {
                                    // File is not in our cache so if the user
                                    // specified to stream content, do that,
                                    // otherwise try to download it

                                    if (playMode == PlayMode.STREAM) {
                                        Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                        intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
                                        intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);

                                        // Get the seek position from 'seekBar' if possible.

                                        int seekTo = getSeekPosition();
                                        intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekTo);

                                        // And store the current play status and cache progress
                                        // as well

                                        audioCache.setPosition(playingItem.getUri(), seekTo);

                                        // Conversely, a service already playing this track from a
                                        // local file keeps the PLAYING label.
                                        if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile())
                                            updateStatusText(CacheStatus.PLAYING);
                                        else
                                            updateStatusText(CacheStatus.STREAMING);

                                        startAudioService(intent);
                                    } else {
                                        // Ensure we have a valid URL then
                                        // download it

                                        if (this.isDownloadable(playingItem.getUri())) {
                                            String filename = playingItem.getUri();

                                            if (filename != null && filename.length() > 0) {
                                                // The download needs external storage; without it
                                                // the user gets a toast and nothing is queued.
                                                if (StorageChecker.isExternalStorageAvailable()) {
                                                    // Store the current play progress

                                                    audioCache.setPosition(playingItem.getUri(), getSeekPosition());

                                                    // Start the download and start playback
                                                    // when the file is available

                                                    boolean started = audioCache.download(filename, false, true);
                                                    if (started == false)
                                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    }
                                }
                            } else
                                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    void setPlaybackButtons(boolean playing) {
        // Find play/pause buttons and cache them

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        // The whole buttons bar takes the matching listener, so tapping it pauses while playing
        // and plays otherwise.
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        // Set the click listener of the play bar to match the playback state

        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

        // If there is a valid play or pause button, set its visibility status
        // to match the current state of the AudioService

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false while no cache is bound; otherwise true for every status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING.
     */
    private boolean isDownloadable(String filename) {
        boolean result = false;

        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(filename);

            if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING)
                result = true;
        }

        return result;
    }

    /**
     * True when the service holds the same playlist as this screen, whichever track it is on and
     * whether or not it is playing.
     */
    private boolean isCurrentTrackPlaying() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
                result = true;
        }

        return result;
    }

    /**
     * True only for QUEUED or DOWNLOADING; false while the cache is unbound.
     */
    private boolean isDownloading(String filename) {
        boolean result = false;

        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(filename);

            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
                result = true;
        }

        return result;
    }

    /**
     * Stricter than isCurrentTrackPlaying: the service must also be on the same track index as the
     * screen. A true result implies audioService is non-null, which later callers rely on.
     */
    private boolean isCurrentTrackActive() {
        boolean result = false;

        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (audioService.getTrackIndex() == currentTrack)
                        result = true;
                }
            }
        }

        return result;
    }

    /**
     * Null and empty names never match, since getCurrentFileUrl returns an empty string when
     * nothing is loaded.
     */
    final boolean isCurrentTrack(String trackName) {
        boolean result = false;

        if (trackName != null && trackName.length() > 0) {
            String currentTrackName = this.getCurrentFileUrl();
            if (trackName.equals(currentTrackName))
                result = true;
        }

        return result;
    }

    final void pausePlayback() {
        // Pause the AudioService if we can and if it's appropriate

        boolean canPause = false;
        // Pause is sent only when the service holds this playlist and sits on the shown track, so
        // pausing here cannot stop another screen's playback.
        if (audioService != null && playlist != null) {
            // If the audio service is running the same playlist we are and if
            // it's running on the same track, then send the command to pause

            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (audioService.getTrackIndex() == currentTrack)
                    canPause = true;
            }

            if (canPause) {
                // Store the current playback status

                if (audioCache != null)
                    audioCache.setStatus(this.getCurrentFileUrl(), CacheStatus.PAUSED);

                Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Writes free text to the status line, bypassing the CacheStatus labels; used for buffering,
     * errors and download progress.
     */
    final void showStatus(String status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * Reads the seek bar in milliseconds; 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        int result = 0;
        if (getSeekBar() != null)
            result = seekBar.getProgress();

        return result;
    }

    /**
     * Without a bound cache the status line is left as it is.
     */
    final void refreshStatus(String filename) {
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(filename);
            updateStatusText(status);
        }
    }

    /**
     * Returns an empty string when no playlist is loaded or currentTrack has no item; callers test
     * length before comparing.
     */
    final String getCurrentFileUrl() {
        String result = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrack);
            if (item != null)
                result = item.getUri();
        }

        return result;
    }

    /**
     * A saved value of 0 puts the seek bar and time label back at the start.
     */
    final void restoreProgress(String filename) {
        // Restore the progress for the specified filename if it exists in the
        // cache

        if (audioCache != null) {
            // Positions above 0 move the bar and time label; 0 rewinds the display, and with no
            // cache nothing is touched.
            int seekPos = audioCache.getPosition(filename);
            if (seekPos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.formatMillis(seekPos));
                }
            } else {
                resetProgress();
            }
        }
    }

    final void updateGotoMenu() {
        // If the current playlist is the one being played, and if the currently
        // loaded item does not match the 'current' track of the playlist, then
        // turn on the 'Go to Current Track' button, Otherwise, turn it off

        if (gotoTrackItem != null) {
            // The menu is invalidated only when visibility actually changes, avoiding a rebuild on
            // every call.
            boolean currentVisibility = gotoTrackItem.isVisible();
            boolean newVisibility = false;

            // Visible only when the service plays this playlist and the playlist's current index
            // differs from the track on screen; with no playlist the item is shown as soon as the
            // playlist check passes.
            if (audioService != null && currentTrack != -1) {
                if (isCurrentTrackPlaying()) {
                    if (playlist == null || playlist.getCurrentIndex() != currentTrack)
                        newVisibility = true;
                }
            }

            Playlist localPlaylist = playlist;
            AudioService localService = audioService;

            if (currentVisibility != newVisibility) {
                gotoTrackItem.setVisible(newVisibility);
                invalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time) {
        // Find the total time control and cache it

        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);

        // If there is a valid total time control, set its text value

        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Visibility changes are collected in update and the options menu is invalidated once at the
     * end, only if some item changed.
     */
    final void updateMenuItems() {
        // Ensure the downloads menu items are only shown when needed

        boolean update = false;

        if (audioCache != null && playlist != null) {
            String filename = getCurrentFileUrl();
            AudioItem item = playlist.getItem(currentTrack);
            boolean downloadable = false;

            // downloadable means a remote item the cache does not hold yet; local items never show
            // download or cancel.
            if (item != null && item.isRemote() && !audioCache.isCached(filename))
                downloadable = true;

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisibility = false;

                if (downloadable && isDownloadable(filename))
                    newVisibility = true;

                if (visible != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    update = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisibility = false;

                // Cancel is shown here only for the DOWNLOADING status; a QUEUED track keeps it
                // hidden until its download begins.
                if (downloadable && audioCache != null && audioCache.getStatus(filename) == CacheStatus.DOWNLOADING)
                    newVisibility = true;

                if (visible != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    update = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisibility = false;

                // Delete depends only on the file being cached, whether or not it is remote.
                if (audioCache.isCached(getCurrentFileUrl()))
                    newVisibility = true;

                if (visible != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    update = true;
                }
            }
        } else {
            // With no cache or no playlist every download-related item is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                update = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                update = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                update = true;
            }
        }

        if (update)
            invalidateOptionsMenu();
    }

    final void setCurrentTime(String time) {
        // Find the current time control and cache it

        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);

        // If there is a valid current time control, set its text value

        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Rewinds only the display to 0:00; the player and the saved position are not touched.
     */
    final void resetProgress() {
        // Reset the seek bar so we can proceed cleanly

        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Fills the seek bar, time labels and buttons from the live player when it is prepared on this
     * track, else from the position saved in the cache. Does nothing while no audio service is
     * bound.
     */
    final void syncSeekBar() {
        // Update the seek bar and time controls from the audio service if it
        // is running the same playlist and track we are, otherwise from the
        // cached progress

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean currentTrackPlaying = false;

            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (audioService.getTrackIndex() == currentTrack)
                    currentTrackPlaying = true;
            }

            // isPrepared guards getDuration and getPosition so they are read only from a player
            // that has loaded this track.
            if (audioService.isPrepared() && currentTrackPlaying) {
                seekBar.setMax(audioService.getDuration());

                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    String timeString = TimeFormatter.formatMillis(progress);
                    setCurrentTime(timeString);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int total = audioService.getDuration();
                // A zero or negative duration shows 0:00 as the total.
                if (total > 0) {
                    String timeString = TimeFormatter.formatMillis(total);
                    setTotalTime(timeString);
                } else {
                    setTotalTime("0:00");
                }

                // SeekUpdater reposts itself each second only while the service keeps playing, so
                // this single post starts the update chain.
                if (audioService.isPlaying())
                    seekBar.postDelayed(seekUpdater, 1000);
            } else {
                // If the audio service is not playing the current track, see
                // if we have a valid AudioCache reference we can use to restore
                // the last play position from

                AudioItem currentItem = null;

                if (playlist != null)
                    currentItem = playlist.getItem(currentTrack);

                // A saved position is used only with a bound cache and a loaded item; otherwise
                // the bar starts at 0.
                if (audioCache != null && currentItem != null) {
                    int seekPos = audioCache.getPosition(currentItem.getUri());

                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatMillis(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Set a new listener to handle seeking by the user in the seek bar

            seekBar.setOnSeekBarChangeListener(new SeekBarListener3(this));

            // Finally, set the disabled/enabled status of the UI to match the
            // play status of the service

            boolean playing = false;

            // The pause button shows only when the service is playing and its track is the shown
            // one.
            if (audioService.isPlaying() && currentTrackPlaying)
                playing = true;

            setPlaybackButtons(playing);
        }
    }

    // Paused: the elapsed time starts blinking.
    final void startTimeBlink() {
        if (progressTimer != null)
            progressTimer.start();
    }

    final void stopTimeBlink() {
        // Does nothing until currentTimeText has been found by setCurrentTime. The blinking then
        // stops and the label is made visible.
        if (progressTimer != null && currentTimeText != null) {
            progressTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // The tracker is told before finish so it can record the back press while the activity
        // still exists.
        LifecycleTracker.onBackPressed(this);
        finish();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
        // The literal cases 14 to 18 carry the values of MENU_STREAM, MENU_PLAY, MENU_PAUSE,
        // MENU_STOP and MENU_REWIND.
        switch (item.getItemId()) {
            case 14: {
                // Stream always plays in STREAM mode, ignoring the preference, so an uncached file
                // is streamed rather than downloaded.
                playTrack(PlayMode.STREAM);
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast17350");
                break;
            }
            case 15: {
                // Play uses the preferred play mode loaded in onStart.
                playTrack(playMode);
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast17350");
                break;
            }
            case 16: {
                // Pause is offered only for the active track; pausePlayback repeats that check.
                if (isCurrentTrackActive())
                    pausePlayback();
                break;
            }
            case 17: {
                // Stop the AudioService if we can and if it's appropriate

                if (isCurrentTrackPlaying()) {
                    Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            }
            case 18: {
                // Rewind the AudioService to the beginning of the current track

                if (isCurrentTrackPlaying()) {
                    // The service rewinds to 0 and the saved position of the service-shared
                    // playlist's current item is cleared; the screen is reset only when it shows
                    // that active track.
                    audioService.seekTo(0);

                    if (audioCache != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCache.setPosition(currentItem.getUri(), 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }
            case MENU_DOWNLOAD_AND_PLAY: {
                // With no bound cache, an intent with AUTOPLAY true reaches the cache service
                // instead, so playback still starts when the download completes.
                if (audioCache != null)
                    audioCache.download(getCurrentFileUrl(), false, true);
                else {
                    Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);

                    startService(intent);
                }
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast17350");
                break;
            }
            case MENU_DOWNLOAD: {
                // Same as Download & Play but with auto-play off, so completion only marks the
                // track as downloaded.
                if (audioCache != null)
                    audioCache.download(getCurrentFileUrl(), false, false);
                else {
                    Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);

                    startService(intent);
                }
                break;
            }
            case MENU_CANCEL_DOWNLOAD: {
                // Cancel has no intent fallback; it works only while the cache is bound.
                if (audioCache != null)
                    audioCache.cancelDownload(getCurrentFileUrl());
                break;
            }
            case MENU_DELETE: {
                // With no bound cache, a DELETE intent names the current file for the cache
                // service.
                if (audioCache != null)
                    audioCache.delete(getCurrentFileUrl());
                else {
                    Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFileUrl());

                    startService(intent);
                }
                break;
            }
            default: {
                // Ids not handled here are passed to the framework, which decides the result.
                result = super.onContextItemSelected(item);
                break;
            }
        }

        return result;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.podcast_episode_podcast17350);
        
        Analytics.init(this);

        // Set the text color of the status text

        TextView v = (TextView) findViewById(R.id.status_text);
        if (v != null) {
            try {
                // An IllegalArgumentException from the parser leaves the layout's own text colour
                // in place.
                v.setTextColor(ColorParser.parseColor("#bebebe"));
            } catch (IllegalArgumentException e) {
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the buttons bar opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // The index is looked up once; -1 means not found yet, and a negative result keeps the app
        // name as title.
        if (iconResId == -1)
            iconResId = ActionBarHelper.findActivityIndex(this, "com.mivorio.dev295341.app292358.Podcast17350");

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ActionBarHelper.setHomeButton(ab, true, resourceLookup.getDrawableId(this, "button_grid"));

            if (iconResId >= 0)
                ActionBarHelper.setTitle(ab, ActionBarHelper.getActivityTitle(this, iconResId));
            else
                ActionBarHelper.setTitle(ab, getString(R.string.app_name));
        }

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        // The background is loaded only when the layout has an image view for it.
        if (backgroundImage != null)
            BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17350_background_image);

        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null)
            backgroundFrosting.setBackgroundColor(0x7f333333);

        int initialPos = -1;

        // After recreation the saved "Track" index is restored; the track is loaded here only if a
        // playlist is already present, otherwise onStart loads it.
        if (icicle != null) {
            // Restore the currently loaded track

            currentTrack = icicle.getInt("Track");

            if (playlist != null && currentTrack != -1)
                loadTrack(currentTrack);
        }

        // With no restored track, the intent's TRACK_INDEX picks the track and the playlist is
        // fetched fresh from the manager.
        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                // If there's an intent, use its initial position to load the
                // indicated track

                initialPos = intent.getIntExtra("TRACK_INDEX", -1);

                // Refresh the playlist from the playlist manager, then load
                // the indicated track

                playlist = Podcast17350_PlaylistManager.getPlaylist();
                loadTrack(initialPos);
            }
        }

        LifecycleTracker.onCreate(this);
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Entries depend on cache and playlist, so without both only the header title is set.
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCache != null && playlist != null) {
                AudioItem item = playlist.getItem(currentTrack);

                // Remote, not yet cached tracks offer download, cancel and stream; all other
                // tracks get play or pause through the later branches.
                if (item != null && item.isRemote() && !audioCache.isCached(getCurrentFileUrl())) {
                    // Only show 'Download & Play' and 'Download' if downloads
                    // are enabled and if this is a downloadable track

                    if (downloadsEnabled && isDownloadable(getCurrentFileUrl())) {
                        addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }

                    // Only show 'Cancel Download' if a download is in progress

                    if (isDownloading(getCurrentFileUrl())) {
                        addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }

                    // Only show 'Stream' if the track isn't already streaming,
                    // downloading, downloaded, playing or paused

                    String fileUrl = getCurrentFileUrl();
                    boolean streamable = false;

                    if (audioCache != null) {
                        CacheStatus status = audioCache.getStatus(fileUrl);

                        // Stream is offered only when the track is not already streaming,
                        // downloading, downloaded, playing or paused.
                        if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED)
                            streamable = true;
                    }

                    if (streamable)
                        addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);

                    // isCurrentTrackActive returns true only with a bound service, so the
                    // isPlaying call after it never runs on a null service.
                    if (isCurrentTrackActive() && audioService.isPlaying())
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                } else if (audioService != null) {
                    // If there is a working audio service, allow 'Play' only if the
                    // current track is not playing.

                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        // With a bound service, Play appears unless the service is playing this
                        // exact track.
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying())
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                } else {
                    // Here audioService is null, so isCurrentTrackActive is false and Play is
                    // added without the service being touched.
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }

                // Rewind appears only when the seek bar has moved past 0.
                if (seekBar != null && seekBar.getProgress() > 0)
                    addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);

                if (audioCache.isCached(getCurrentFileUrl()))
                    addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            // The update-playlist dialog is built by DialogFactory; other ids fall back to the
            // framework.
            case DIALOG_UPDATE_PLAYLIST: {
                result = DialogFactory.createDialog(this);
                break;
            }

            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        // The menu items kept below are the ones updateMenuItems, updateGotoMenu and
        // onPrepareOptionsMenu show and hide.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Keep references to the menu items whose visibility changes

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            // Set up the ShareActionProvider

            MenuItem miShare = menu.findItem(R.id.share);
            if (miShare != null) {
                // The provider records share history in the named file; a null provider leaves the
                // share item without an intent.
                ShareActionProvider sap = (ShareActionProvider) miShare.getActionProvider();
                if (sap != null) {
                    sap.setShareHistoryFileName("share_history.xml");

                    // Build a description of what the user is listening to from
                    // the current track. If there is no playlist, default to
                    // the title of the activity

                    String nowListeningTo = "";
                    String defaultDescription = getTitle().toString();

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(currentTrack);

                        if (item != null) {
                            String title = item.getTitle();
                            String artist = item.getArtist();
                            String album = item.getAlbum();
                            String pubDate = item.getDate();
                            boolean hasArtist = false;
                            boolean hasAlbum = false;
                            boolean hasDate = false;

                            if (artist != null && artist.length() > 0)
                                hasArtist = true;

                            if (album != null && album.length() > 0)
                                hasAlbum = true;

                            if (pubDate != null && pubDate.length() > 0)
                                hasDate = true;

                            // Example: title T with artist A and album B gives "T (A, B)"; with
                            // only a readable date d it gives "T (d)"; with only an unreadable
                            // date it gives "T ()".
                            if (hasArtist || hasAlbum || hasDate) {
                                title += " (";

                                if (hasArtist) {
                                    title += artist;
                                    if (hasAlbum)
                                        title += (", " + album);

                                    if (hasDate) {
                                        Date saneDate = DateParser.parse(pubDate);
                                        if (saneDate != null)
                                            title += ", " + DateUtils.formatDateTime(this, saneDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                } else if (hasAlbum) {
                                    title += album;
                                    if (hasDate) {
                                        Date saneDate = DateParser.parse(pubDate);
                                        if (saneDate != null)
                                            title += ", " + DateUtils.formatDateTime(this, saneDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }

                                if (hasDate && !hasArtist && !hasAlbum) {
                                    Date saneDate = DateParser.parse(pubDate);
                                    if (saneDate != null)
                                        title += DateUtils.formatDateTime(this, saneDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }

                                title += ")";
                            }

                            // The track uri follows the title after one space, so the shared text
                            // names the file being listened to.
                            nowListeningTo = title + " ";
                            nowListeningTo += item.getUri();
                        }
                    } else
                        nowListeningTo = defaultDescription;

                    // Set the Share Intent

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // The text goes into the listening_to string and is sent as plain text through
                    // ACTION_SEND.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, nowListeningTo));
                    sap.setShareIntent(sendIntent);
                }
            }
        } else {
            // If sharing is disabled, remove the share option from the
            // action bar

            menu.removeItem(R.id.share);
        }

        // Shared menu entries are added after this screen's own items.
        ActionBarHelper.addCommonMenuItems(inflater, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        // The timer is stopped so no blink callbacks reach the label after the activity is
        // destroyed.
        if (progressTimer != null)
            progressTimer.stop();

        if (backgroundImage != null) {
            // Both drawables are cleared and the field dropped so the background image can be
            // released with the activity.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Reuses this screen for a new track: the intent replaces getIntent's result, a playlist from
     * the manager replaces the current one, and a TRACK_INDEX other than -1 loads that track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // We will be re-using this activity for more than one item of
        // information, so we need to respond when we get a new intent so we can
        // load and display the new data

        if(intent != null) {
            // Reset the received intent

            setIntent(intent);

            // See if we can find a current playlist, and if we can, switch to
            // it

            Playlist localPlaylist = Podcast17350_PlaylistManager.getPlaylist();
            if (localPlaylist != null)
                playlist = localPlaylist;

            // If the intent contains a track index, load that new track

            int initialPos = intent.getIntExtra("TRACK_INDEX", -1);
            // An intent without TRACK_INDEX keeps the track already on screen.
            if (initialPos != -1)
                loadTrack(initialPos);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.stop: {
                // Stop the AudioService if we can and if it's appropriate

                if (isCurrentTrackPlaying()) {
                    Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                result = true;
                break;
            }

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            }

            case R.id.download: {
                if (audioCache != null)
                    audioCache.download(getCurrentFileUrl(), false, false);
                else {
                    Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);

                    startService(intent);
                }
                result = true;
                break;
            }

            case R.id.cancel_download: {
                if (audioCache != null)
                    audioCache.cancelDownload(getCurrentFileUrl());

                result = true;
                break;
            }

            case R.id.delete: {
                if (audioCache != null)
                    audioCache.delete(getCurrentFileUrl());
                else {
                    Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFileUrl());

                    startService(intent);
                }

                result = true;
                break;
            }

            case R.id.rewind: {
                // Rewind the AudioService to the beginning of the current track

                if (isCurrentTrackPlaying()) {
                    // Same rewind sequence as the context menu's rewind entry.
                    audioService.seekTo(0);

                    if (audioCache != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCache.setPosition(currentItem.getUri(), 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                result = true;
                break;
            }

            case R.id.goto_current_track: {
                // If there is a playlist with a current track, load it for
                // display

                if (playlist != null) {
                    // This local hides the field: it is the playlist's current index, which
                    // loadTrack then makes the shown track.
                    int currentTrack = playlist.getCurrentIndex();

                    if (currentTrack != -1)
                        loadTrack(currentTrack);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                result = true;
                break;
            }
            default: {
                // Common menu entries are tried first; only unhandled ids reach the framework.
                result = ActionBarHelper.handleMenuItem(this, item);
                if (result == false)
                    result = super.onOptionsItemSelected(item);
                break;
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
            case DIALOG_UPDATE_PLAYLIST: {
                DialogFactory.prepareDialog(dialog);
                break;
            }

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Unlike updateMenuItems, which only flips items that changed, this sets every item's
        // visibility each time the menu is prepared.
        if (gotoTrackItem != null) {
            boolean newVisibility = false;
            if (playlist != null && audioService != null) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                // Shown when the service plays this playlist, the playlist has a current track,
                // and it is not the one on screen.
                if (playlistPlaying && currentTrack != -1 && currentTrack != this.currentTrack)
                    newVisibility = true;
            }

            gotoTrackItem.setVisible(newVisibility);
        }

        // If downloads are enabled, show or hide the download and cancel menu items

        if (downloadsEnabled && audioCache != null && playlist != null) {
            String filename = getCurrentFileUrl();
            AudioItem item = playlist.getItem(currentTrack);
            boolean downloadable = false;

            // Same rule as updateMenuItems, except that cancel also shows for QUEUED through
            // isDownloading.
            if (item != null && item.isRemote() && !audioCache.isCached(filename))
                downloadable = true;

            if (downloadItem != null)
                downloadItem.setVisible(downloadable && isDownloadable(filename));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isDownloading(filename));

            if (deleteItem != null)
                deleteItem.setVisible(audioCache.isCached(getCurrentFileUrl()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
                deleteItem.setVisible(false);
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

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // Stores currentTrack under "Track", which onCreate reads back after recreation.
        icicle.putInt("Track", currentTrack);
    }

    @Override
    protected void onStart() {
        // Order matters: the playlist and track are loaded first, then services are bound and
        // receivers registered, and the seek bar is synced last.
        super.onStart();
        LifecycleTracker.onStart(this);

        // Load the playlist from the manager if we don't have one yet

        if (playlist == null) {
            // The playlist comes from the manager only when none is held; a track restored or kept
            // from before is reloaded to refresh its views.
            playlist = Podcast17350_PlaylistManager.getPlaylist();
            playlist = Podcast17350_PlaylistManager.getPlaylist();
        }

        if (playlist != null) {
            if (currentTrack != -1)
                loadTrack(currentTrack);
            else {
                Intent intent = getIntent();

                if (intent != null) {
                    int pos = intent.getIntExtra("TRACK_INDEX", -1);
                    if (pos != -1)
                        loadTrack(pos);
                }
            }
        }

        // Now connect to the services and register for their events, and
        // update the UI appropriately for the current status

        playMode = PodcastPreferences.getPlayMode(this);

        if (!audioServiceBound && !audioServiceBindRequested) {
            // Binding with the START action and player type 2 creates the service if needed; it is
            // not started here, so it stops once unbound unless something has started it.
            audioServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            // The cache service is bound the same way; its connection then requests this screen's
            // cache file.
            bindService(new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The null check stops a second registration when onStart runs again without an onStop in
        // between.
        if (audioServiceReceiver == null) {
            // Register to receive notifications from the AudioService

            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
            // Each filter lists the actions its receiver handles, plus the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Podcast17350_Episode$AudioServiceReceiver(this);

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new Podcast17350_Episode$FileDownloaderReceiver(this);

            if (fileDownloaderReceiver != null)
                this.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new Podcast17350_Episode$AudioCacheServiceReceiver(this);

            if (audioCacheReceiver != null)
                this.registerReceiver(audioCacheReceiver, filter);
        }

        // Synchronize the seek bar to the current media player's values

        syncSeekBar();

        Analytics.trackScreen(this, "Podcast Episode");
    }

    /**
     * The cache file is saved before unbinding so the bound cache can write it directly; when
     * unbound, a SAVE_CACHE intent asks the service to do it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the cache

        if (audioCache != null)
            audioCache.saveCache("Podcast17350_cache.dat");
        else {
            Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", "Podcast17350_cache.dat");
            startService(intent);
        }

        // Unbind from any services we've bound

        if (audioServiceBound || audioServiceBindRequested) {
            // Unbinding is done when a bind was only requested too, and the flags and field are
            // cleared so the next onStart binds afresh.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null;
        }

        if (audioCacheBound || audioCacheBindRequested) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCache = null;
        }

        // Unregister from events

        if (audioServiceReceiver != null) {
            // Receivers are unregistered and cleared so onStart can register fresh ones.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Clear references to our controls since our context is closing

        statusText = null;
        // Dropped view references are looked up again on the next use.
        seekBar = null;

        LifecycleTracker.onStop(this);
        Analytics.endSession(this);
    }

    /**
     * Id of the playlist update dialog handled by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_UPDATE_PLAYLIST = 0;

    /**
     * Context menu item ids; the numbers also appear as literal cases in onContextItemSelected.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Plays the shown track with the preferred play mode when the play button or buttons bar is
     * tapped.
     */
    static final class PlayClickListener9 implements View.OnClickListener {
        final Podcast17350_Episode episode;

        PlayClickListener9(Podcast17350_Episode episode) {
            this.episode = episode;
        }

        /**
         * Delegating constructor used by the field initialisers; the byte argument is ignored.
         */
        PlayClickListener9(Podcast17350_Episode episode, byte unused) {
            this(episode);
        }

        @Override
        public void onClick(View view) {
            episode.playTrack(episode.playMode);
            Analytics.sendEvent("Podcast Episode", "Play", "Podcast17350");
        }
    }

    /**
     * Pauses playback when the pause button or buttons bar is tapped; pausePlayback itself checks
     * that the service plays this track.
     */
    static final class PauseClickListener7 implements View.OnClickListener {
        final Podcast17350_Episode episode;

        PauseClickListener7(Podcast17350_Episode episode) {
            this.episode = episode;
        }

        PauseClickListener7(Podcast17350_Episode episode, byte unused) {
            this(episode);
        }

        @Override
        public void onClick(View view) {
            episode.pausePlayback();
        }
    }

    /**
     * Receives the bound audio service and reconciles playlists: the service gets this screen's
     * playlist when it has none or an idle other one, this screen adopts the service's instance
     * when both are the same playlist, and a screen without a playlist adopts a matching one from
     * the service.
     */
    static final class AudioServiceConnection6 implements ServiceConnection {
        final Podcast17350_Episode episode;

        AudioServiceConnection6(Podcast17350_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder to reach the service object; a null service
            // leaves the flags unchanged.
            episode.audioService = (AudioService) ((ServiceBinder) service).getService();
            if (episode.audioService != null) {
                episode.audioServiceBound = true;
                episode.audioServiceBindRequested = false;
                episode.syncSeekBar();
                if (episode.playlist != null) {
                    Playlist playlist = episode.audioService.getPlaylist();
                    // A service with no playlist, or an empty one, is handed this screen's
                    // playlist.
                    if (playlist == null || playlist.size() == 0) {
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.refreshPlaylist();
                    } else if (episode.playlist.isSamePlaylist(playlist)) {
                        // For the same playlist the service's instance is kept, so its current
                        // index and player state are the ones read here.
                        episode.playlist = playlist;
                    } else {
                        // A playlist that is preparing, playing or paused keeps the service.
                        PlayerState state = playlist.getPlayerState();
                        // A different playlist that is idle or stopped is replaced by this
                        // screen's playlist.
                        if (state != PlayerState.Preparing && state != PlayerState.Playing && state != PlayerState.Paused) {
                            episode.audioService.setPlaylist(episode.playlist);
                            episode.audioService.refreshPlaylist();
                        }
                    }
                    // The options menu is rebuilt so onPrepareOptionsMenu re-evaluates the goto
                    // item with the new service.
                    episode.invalidateOptionsMenu();
                    // Paused on the item this screen shows: the elapsed time blinks.
                    if (episode.playlist.getCurrentIndex() == episode.currentTrack && episode.audioService.getPlayerState() == PlayerState.Paused) {
                        AudioItem current = episode.playlist.getCurrentItem();
                        if (current != null && current.isSameAs(episode.audioService.getCurrentItem())) {
                            episode.startTimeBlink();
                        }
                    }
                } else {
                    // Without a playlist of its own the screen adopts the service's one if it names this class.
                    Playlist playlist = episode.audioService.getPlaylist();
                    // Only a non-empty playlist from player type 2 is considered for adoption.
                    if (playlist != null && playlist.size() > 0 && episode.audioService.getPlayerType() == 2) {
                        String className = episode.getClass().getName();
                        // The service playlist is adopted when its class name equals this
                        // activity's class or its title appears in that class name, and its
                        // current track is loaded.
                        if (className.equals(playlist.getClassName()) || className.contains(playlist.getTitle())) {
                            episode.playlist = playlist;
                            episode.loadTrack(episode.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The connection is gone, so the flags and field are cleared; onStart binds again on
            // the next start.
            episode.audioServiceBound = false;
            episode.audioServiceBindRequested = false;
            episode.audioService = null;
        }
    }

    /**
     * Receives the bound cache service, asks it for this screen's cache file and refreshes the
     * shown track's status, position and download menu items.
     */
    static final class AudioCacheServiceConnection4 implements ServiceConnection {
        final Podcast17350_Episode episode;

        AudioCacheServiceConnection4(Podcast17350_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            episode.audioCache = (AudioCacheService) ((ServiceBinder) service).getService();
            episode.audioCacheBound = true;
            episode.audioCacheBindRequested = false;
            if (episode.audioCache != null) {
                // The file name matches the one saved in onStop and the one the cache receiver's
                // LOADED check expects.
                episode.audioCache.requestCache("Podcast17350_cache.dat");
                if (episode.playlist != null) {
                    AudioItem item = episode.playlist.getItem(episode.currentTrack);
                    if (item != null) {
                        episode.refreshStatus(item.getUri());
                        // The saved position is shown unless the service plays this track.
                        if (episode.audioService == null || !(episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.currentTrack)) {
                            episode.restoreProgress(item.getUri());
                        }
                    }
                    episode.updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            episode.audioCacheBound = false;
            episode.audioCacheBindRequested = false;
            // With the cache gone, menu and download actions fall back to their unbound paths.
            episode.audioCache = null;
        }
    }

    // Blinks the elapsed time while playback is paused.
    static final class ProgressTimerListener implements Runnable {
        final Podcast17350_Episode episode;

        ProgressTimerListener(Podcast17350_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void run() {
            // The label alternates between VISIBLE and INVISIBLE, never GONE, so it keeps its
            // space in the layout while blinking.
            if (episode.currentTimeText != null) {
                episode.currentTimeText.setVisibility(episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    // Moves the seek bar to the service position, again every second while playing.
    static final class SeekUpdater implements Runnable {
        final Podcast17350_Episode episode;

        SeekUpdater(Podcast17350_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void run() {
            // The chain ends once the service is neither playing nor paused; while paused the
            // display is set once more and no repost is made.
            if (episode.seekBar != null && episode.audioService != null && (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
                // The bar is moved only when the service plays this screen's playlist and track.
                if (episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.currentTrack) {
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
                    episode.seekBar.postDelayed(episode.seekUpdater, 1000);
                }
            }
        }
    }

    /**
     * Handles user drags on the seek bar; programmatic setProgress calls carry fromUser false and
     * are ignored.
     */
    static final class SeekBarListener3 implements SeekBar.OnSeekBarChangeListener {
        final Podcast17350_Episode episode;

        SeekBarListener3(Podcast17350_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Dragging needs a bound service; the saved position follows the drag even when the
            // service plays another track.
            if (fromUser && episode.audioService != null) {
                // The player seeks only when it plays this track; the time and saved position follow the drag.
                if (episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.currentTrack) {
                    episode.audioService.seekTo(progress);
                }
                episode.setCurrentTime(TimeFormatter.formatMillis(progress));
                if (episode.audioCache != null) {
                    episode.audioCache.setPosition(episode.getCurrentFileUrl(), progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
