/*
 * An activity that shows one podcast episode from a shared playlist and lets the user play, pause,
 * stream, download, cancel, rewind and delete it. onStart binds to AudioService and
 * AudioCacheService and registers three broadcast receivers. onStop saves the cache file, unbinds
 * both services and unregisters the receivers, so the service fields are set only by the
 * connection callbacks and are cleared again on disconnect or stop. Connection callbacks,
 * receivers and user actions all funnel into shared helpers such as showTrack, applyPlayerState,
 * applyCacheStatus, updateProgressUi and updateDownloadMenu, which refresh the views for the track
 * at trackIndex. Playback is requested with intents to AudioService; cache actions go to the bound
 * cache service, or as intents when it is not bound.
 */
package com.mivorio.dev295341.app292358;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast17342_Episode extends SherlockActivity {

    /**
     * Used here only to find the drawable id for the action bar's home button.
     */
    private static ResourceLookup resourceLookup = new ResourceLookup();
    /**
     * Gates the download and download-and-play context menu entries and, in onPrepareOptionsMenu,
     * the download, cancel and delete options.
     */
    private static boolean downloadEnabled = true;

    AudioService audioService;
    /**
     * Set when the connection arrives; audioServiceBinding is set when bindService is called.
     * onStop unbinds if either is set and clears both, so a bind still pending at stop is released
     * too.
     */
    boolean audioServiceBound;
    private boolean audioServiceBinding;
    private Podcast17342_Episode$AudioServiceReceiver audioServiceReceiver;
    private Podcast17342_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    AudioCacheService audioCacheService;
    boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * -1 until onCreate looks it up; a negative result makes the action bar show the app name
     * instead of the activity title.
     */
    int themeIndex = -1;
    /**
     * Zero-based index of the shown track in playlist, -1 while none is shown; it is saved under
     * the key "Track" across recreation.
     */
    int trackIndex = -1;
    Playlist playlist = null;
    /**
     * Toggled by each ProgressTimerCallback tick; true shows the elapsed time on that tick and
     * false hides it.
     */
    boolean resumeNeeded;
    /**
     * While false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled = false;
    /**
     * Used by the play button and the play context entry; onStart replaces it with the play mode
     * from the preferences.
     */
    PlayMode playMode = PlayMode.STREAM;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; the cache
     * receiver uses it for the delayed status reset.
     */
    final Handler handler = new Handler();
    /**
     * Both listener constructors ignore their byte argument.
     */
    private PlayClickListener playClickListener = new PlayClickListener(this, (byte) 0);
    private PauseClickListener pauseClickListener = new PauseClickListener(this, (byte) 0);
    private Podcast17342_Episode$AudioCacheServiceReceiver audioCacheReceiver;
    private ImageView backgroundImage;
    /**
     * Looked up lazily; updateButtons shows exactly one of the two.
     */
    private ImageButton playButton, pauseButton;
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusView;
    private View buttonsView;
    /**
     * Looked up lazily by updateDownloadProgress and hideDownloadProgress.
     */
    ProgressBar downloadProgress;
    /**
     * The same connection objects are used for bindService and unbindService, which needs the very
     * instance that was bound.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    private ServiceConnection audioCacheConnection = new AudioCacheServiceConnection(this);
    private MenuItem gotoTrackItem;
    /**
     * All null until onCreateOptionsMenu runs, so every visibility update skips them until the
     * menu exists.
     */
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;
    /**
     * Drives the blinking of the elapsed time while playback is paused.
     */
    private ProgressTimer progressTimer = new ProgressTimer(new ProgressTimerCallback(this));

    /**
     * Caches the view in seekBar; onStop clears that field, so the next call after a restart finds
     * the view again.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's status for the file, or defaultStatus when the service is
     * unbound or reports NONE. For example, with DOWNLOADED cached and PLAYING as default it
     * returns DOWNLOADED, and with the service unbound it returns PLAYING.
     */
    final CacheStatus cacheStatusOr(String str, CacheStatus defaultStatus) {
        CacheStatus status = CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(str);
        }
        if (status == CacheStatus.NONE) {
            return defaultStatus;
        }
        return status;
    }

    /**
     * Returns at once, keeping the old track, when there is no playlist or no item at the index;
     * otherwise it makes the index current and rebuilds every text view from the item.
     */
    void showTrack(int move) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(move);
            if (item == null) {
                return;
            }
            // Set before anything else so that getCurrentFile and the status, progress and menu
            // updates below refer to the new track.
            trackIndex = move;
            CharSequence title = item.getTitle();
            CharSequence description = item.getDescription();

            // An empty date text hides the date view below.
            String dateText = "";
            if(item.getDate() != null && item.getDate().length() > 0){
                // Try to parse the publication date
                Date date = DateParser.parse(item.getDate());

                Date currDate = new Date();
                if (date != null) {
                    // Shown relative to now at minute resolution, with abbreviated units and month
                    // names; a date DateParser cannot read is shown exactly as the feed gives it.
                    dateText =  DateUtils.getRelativeTimeSpanString(date.getTime(), currDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    // show the date as is in the feed
                    dateText =  item.getDate();
                }
            }

            // Title/Artist/Album
            TextView titleText = (TextView) findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(title);
            }
            TextView trackText = (TextView) findViewById(R.id.track_text);
            if (trackIndex != -1 && playlist != null) {
                // The zero-based index becomes a one-based label; index 2 in a playlist of 10 is
                // shown as 3 of 10.
                String label = getString(R.string.x_of_y, trackIndex+1, playlist.size());
                if (trackText != null) {
                    trackText.setText(label);
                    trackText.setVisibility(View.VISIBLE);
                }
            }
            else{
                if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }
            }
            TextView dateTextView = (TextView) findViewById(R.id.date_text);
            if (dateText != null && dateText.length() > 0) {
                if (dateTextView != null) {
                    dateTextView.setText(dateText);
                    dateTextView.setVisibility(View.VISIBLE);
                }
            }
            else{
                if (dateTextView != null){
                    dateTextView.setVisibility(View.GONE);
                }
            }
            TextView descriptionText = (TextView) findViewById(R.id.description_text);
            if(descriptionText != null){
                if(description != null){
                    descriptionText.setText(description);
                }
                else{
                    // A track without a description gets a placeholder text instead of keeping the
                    // previous track's text.
                    descriptionText.setText(getString(R.string.no_description));
                }
            }

            TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistText = (TextView) findViewById(R.id.artist_text);
            // A null artist counts as empty, which hides the heading, the dividing line and the
            // artist text.
            String artist = item.getArtist() != null ? item.getArtist() : "";
            if (artist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(artist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            // Status and saved position come from the cache service; both calls change nothing
            // while it is unbound.
            updateStatusFor(item.getUri());
            restoreSavedProgress(item.getUri());
            // The item's duration is in seconds while the seek bar works in milliseconds; 1800
            // seconds gives a maximum of 1,800,000. A duration of 0 or less keeps the previous
            // total and maximum.
            if (item.getDuration() > 0) {
                setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
                if (getSeekBar() != null) {
                    seekBar.setMax(item.getDuration() * 1000); // milliseconds
                }
            }

            // Both menus depend on the track, so they are recomputed for the new one.
            updateGotoItem();
            updateDownloadMenu();

            // If playing already, make sure our progress bar is set up correctly
            if (audioService != null) {
                // Unlike applyPlayerState, the Paused case below blinks and shows PAUSED only when
                // the service is paused on this very track; on any other track the blink is
                // stopped.
                updateButtons(audioService.isPlaying());

                PlayerState state = audioService.getPlayerState();
                if (state == PlayerState.Playing) {
                    updateProgressUi();
                    stopTimeBlink();
                    applyCacheStatus(cacheStatusOr(getCurrentFile(), CacheStatus.PLAYING));
                }
                else if (state == PlayerState.Paused) {
                    if (isCurrentTrackActive()) {
                        startTimeBlink();
                        applyCacheStatus(CacheStatus.PAUSED);
                    } else {
                        stopTimeBlink();
                    }
                }
                else if (state == PlayerState.Stopped) {
                    resetProgress();
                    stopTimeBlink();
                    applyCacheStatus(cacheStatusOr(getCurrentFile(), CacheStatus.STOPPED));
                }
                else if (state == PlayerState.Preparing) {
                    stopTimeBlink();
                    if (playlist != null) {
                        AudioItem currItem = playlist.getItem(trackIndex);
                        if (currItem != null && currItem.isRemote()) {
                            // Buffering is shown only for a remote item not in the cache; a cached
                            // item skips it so download progress text is not overwritten.
                            if (audioCacheService == null || !audioCacheService.isCached(currItem.getUri())) {
                                // Only show buffering if the audio is streaming -- otherwise it could be download progress
                                showStatus(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
            // The event label carries the track title, and the category the activity title found
            // through themeIndex.
            Analytics.sendEvent("Podcast ("+ActionBarHelper.getActivityTitle(this, themeIndex)+")",
                    "Show Track",
                    (String)title);
        }
    }

    /**
     * The intent reaches startService every time; only the first call while unbound also binds,
     * and later calls just refresh the progress UI.
     */
    void startAndBind(Intent intent) {
        // Started as well as bound, so playback goes on after we unbind
        startService(intent);

        if (!audioServiceBound) {
            // Marked before bindService so onStop unbinds even if the connection has not arrived
            // yet.
            audioServiceBinding = true;
            bindService(intent,
                    audioServiceConnection,
                    BIND_AUTO_CREATE);
        }
        else {
            // Already bound, so update the UI for the track now playing
            updateProgressUi();
        }
    }

    /**
     * Skips an id already in the menu, so building the menu twice adds no duplicate entries.
     */
    private static void addMenuItem(ContextMenu cm, int id, int stringId) {
        if (cm.findItem(id) == null) {
            cm.add(0, id, 0, stringId);
        }
    }

    /**
     * The bar stays visible only while value is below max; 50 of 100 shows it and 100 of 100 hides
     * it.
     */
    void updateDownloadProgress(int value, int max){
        if(downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(value);
            downloadProgress.setVisibility(value < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the controls for a player state. Paused makes the elapsed time blink; the other states
     * show it steadily. Stopped also resets the shown position to 0:00.
     */
    void applyPlayerState(PlayerState state){
        updateButtons(state == PlayerState.Playing);
        if (state == PlayerState.Playing) {
            updateProgressUi();
            stopTimeBlink();
            // A cache status other than NONE, for example DOWNLOADING, is shown in place of the
            // plain PLAYING label.
            applyCacheStatus(cacheStatusOr(getCurrentFile(), CacheStatus.PLAYING));
        }
        else if (state == PlayerState.Paused) {
            startTimeBlink();
            applyCacheStatus(CacheStatus.PAUSED);
        }
        else if (state == PlayerState.Stopped) {
            resetProgress();
            stopTimeBlink();
            applyCacheStatus(cacheStatusOr(getCurrentFile(), CacheStatus.STOPPED));
        }
        else if (state == PlayerState.Preparing) {
            stopTimeBlink();
            if (playlist != null) {
                AudioItem currItem = playlist.getItem(trackIndex);
                if (currItem != null && currItem.isRemote()) {
                    // Buffering is shown only for a remote item not yet in the cache.
                    if (audioCacheService == null || !audioCacheService.isCached(currItem.getUri())) {
                        // Only show buffering if the audio is streaming -- otherwise it could be download progress
                        showStatus(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Does nothing without a URI, a bound cache service or a playlist. With an audio service
     * bound, the service's current position is stored together with the status; otherwise only the
     * status.
     */
    void updateCacheStatus(String uri, CacheStatus status) {
        if (uri != null && audioCacheService != null && playlist != null) {
            int position;
            if (audioService != null) {
                position = audioService.getPosition();
            }
            else {
                position = -1;
            }
            if (position != -1) {
                audioCacheService.setPositionAndStatus(uri, position, status);
            }
            else {
                audioCacheService.setStatus(uri, status);
            }
        }
    }

    /**
     * STOPPED and READY clear the status text; any other status shows its label.
     */
    void applyCacheStatus(CacheStatus cacheStatus) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
                statusView.setText("");
            }
            else {
                statusView.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * Chooses how to play the track at trackIndex: assets and local files play at once, cached
     * remote items play from the cache, uncached ones stream in STREAM mode or are downloaded
     * otherwise. Nothing happens without a playlist or with an index outside it.
     */
    void startPlayback(PlayMode playMode) {
        // Start the audio service playing...

        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            Intent intent;
            // A bound service is handed this playlist and made active before the PLAY intent names
            // a track index within it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                audioService.setActive(true);
            }
            AudioItem currItem = playlist.getItem(trackIndex);
            if (currItem != null) {
                if (currItem.isAsset() || currItem.isLocalFile()) {
                    // These items are played without checking the cache
                    intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                    // The seek bar position in milliseconds is where playback starts, 0 when the
                    // bar is missing, and is also stored as the cached position.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setPosition(currItem.getUri(), seekPosition);
                    }
                    applyCacheStatus(CacheStatus.PLAYING);
                    startAndBind(intent);
                }
                else if (!currItem.isLiveStream() && currItem.isRemote()) {
                    // Check the audio cache to see whether to play, stream or download
                    if (audioCacheService != null) {
                        if (audioCacheService.isCached(currItem.getUri())) {
                            // If it's already been downloaded, play it directly
                            intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPosition);
                            audioCacheService.setPosition(currItem.getUri(), seekPosition);
                            // A cached file shows STREAMING when the service is already streaming
                            // this same file, and PLAYING otherwise.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
                                applyCacheStatus(CacheStatus.STREAMING);
                            }
                            else {
                                applyCacheStatus(CacheStatus.PLAYING);
                            }

                            startAndBind(intent);
                        }
                        else if (playMode == PlayMode.STREAM) {
                            // Stream mode, so just stream it
                            intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPosition);
                            audioCacheService.setPosition(currItem.getUri(), seekPosition);
                            // In stream mode the label is PLAYING only when the service is already
                            // playing this file from local storage, and STREAMING otherwise.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) {
                                applyCacheStatus(CacheStatus.PLAYING);
                            }
                            else {
                                applyCacheStatus(CacheStatus.STREAMING);
                            }

                            startAndBind(intent);
                        }
                        else if (canDownload(currItem.getUri())) {
                            // The item isn't in the cache and isn't queued for download, so start the download now
                            String downloadUrl = currItem.getUri();
                            if (downloadUrl != null && downloadUrl.length() > 0) {
                                // The seek bar position is stored against the URI before the
                                // download is requested; a refusal, or storage not being
                                // available, is reported with a toast.
                                if (StorageChecker.isExternalStorageAvailable()) {
                                    audioCacheService.setPosition(currItem.getUri(), getSeekPosition());
                                    if (!audioCacheService.download(downloadUrl, false, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else {
                        // Only remote, non-live items land here; without a bound cache service
                        // there is no way to decide between cache, stream and download.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Shows pause while playing and play otherwise, and points the shared buttons area's click
     * listener at the matching action, so a tap on it toggles playback.
     */
    void updateButtons(boolean playing) {
        // Play/Pause button states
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
            buttonsView.setOnClickListener((playing) ?
                    pauseClickListener :
                    playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False while the cache service is unbound. Any status besides the four listed, such as NONE,
     * CANCELLED or ERROR, allows a new download.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService != null) {
            // Downloadable unless already queued, downloading, downloaded or playing
            CacheStatus cacheStatus = audioCacheService.getStatus(uri);
            return cacheStatus != CacheStatus.QUEUED &&
                    cacheStatus != CacheStatus.DOWNLOADING &&
                    cacheStatus != CacheStatus.DOWNLOADED &&
                    cacheStatus != CacheStatus.PLAYING;
        }
        return false;
    }

    /**
     * True when the service holds this playlist, whichever track it is on; isCurrentTrackActive
     * also requires the shown track.
     */
    private boolean isPlayingFromPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False while the cache service is unbound; only QUEUED and DOWNLOADING count.
     */
    private boolean isQueuedOrDownloading(String str) {
        if (audioCacheService != null) {
            CacheStatus cacheStatus = audioCacheService.getStatus(str);
            return cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING;
        }
        return false;
    }

    void hideDownloadProgress(){
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the service holds this playlist and is on the shown track, so controls act on
     * what is on screen.
     */
    boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex;
    }

    /**
     * A null or empty file never matches, even while getCurrentFile returns an empty string.
     */
    final boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * Does nothing unless the service is on the shown track. The cache status is set to PAUSED
     * first, then the PAUSE intent goes to the service.
     */
    final void pausePlayback() {
        // Pause/stop playback...
        if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex)) {
            // The current track in the list is the currently loaded track in the audio service, so pause
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Writes free text into the same view applyCacheStatus uses, so whichever runs last decides
     * what is shown.
     */
    final void showStatus(String newStatus) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(newStatus);
        }
    }

    /**
     * The seek bar's progress in milliseconds, or 0 when the bar cannot be found.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Leaves the status text as it is while the cache service is unbound.
     */
    final void updateStatusFor(String file) {
        if (audioCacheService != null) {
            CacheStatus cacheStatus = audioCacheService.getStatus(file);
            applyCacheStatus(cacheStatus);
        }
    }

    /**
     * Empty string when there is no playlist or no item at trackIndex.
     */
    final String getCurrentFile() {
        // trackIndex of -1 or beyond the playlist gives no item and so the empty string.
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.getUri() : "";
    }

    /**
     * Restores the position saved in the cache, in milliseconds. 0 or less puts the seek bar and
     * time back at the start.
     */
    final void restoreSavedProgress(String uri) {
        // Without a bound cache service the seek bar and time are left untouched.
        if (audioCacheService != null) {
            int timeSoFar = audioCacheService.getPosition(uri);
            if (timeSoFar > 0 && getSeekBar() != null) {
                seekBar.setProgress(timeSoFar);
                setCurrentTime(TimeFormatter.formatMillis(timeSoFar));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * The item is visible when the service plays from this playlist but on a different track than
     * the one shown; with track 4 playing and track 2 shown it appears. The menu is invalidated
     * only when visibility actually changes.
     */
    final void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean oldVisibility = gotoTrackItem.isVisible();
            boolean newVisibility = audioService != null &&
                    trackIndex != -1 &&
                    isPlayingFromPlaylist() && // making sure it is playing from this playlist
                    !(playlist != null && playlist.getCurrentIndex() == trackIndex); // not needed if the current track is already shown

            if (oldVisibility != newVisibility) {
                gotoTrackItem.setVisible(newVisibility);
                invalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    /**
     * Recomputes the download, cancel and delete items for the current track and invalidates the
     * menu only if at least one visibility changed. Here cancel shows only while DOWNLOADING,
     * while onPrepareOptionsMenu also shows it for QUEUED.
     */
    final void updateDownloadMenu() {
        boolean needMenuUpdate = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Downloadable means a remote item that is not yet in the cache.
            boolean isDownloadable = audioItem != null &&
                    audioItem.isRemote() &&
                      !audioCacheService.isCached(uri);

            if (downloadItem != null) {
                boolean oldDownloadVisibility = downloadItem.isVisible();
                boolean newDownloadVisibility = isDownloadable && canDownload(uri);

                if (oldDownloadVisibility != newDownloadVisibility) {
                    downloadItem.setVisible(newDownloadVisibility);
                    needMenuUpdate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldCancelVisibility = cancelDownloadItem.isVisible();
                boolean newCancelVisibility = isDownloadable &&
                        audioCacheService != null && audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING;

                if (oldCancelVisibility != newCancelVisibility) {
                    cancelDownloadItem.setVisible(newCancelVisibility);
                    needMenuUpdate = true;
                }
            }
            if (deleteItem != null) {
                boolean oldDeleteVisibility = deleteItem.isVisible();
                // Delete follows the cache alone, so it shows for any cached file regardless of
                // its item kind.
                boolean newDeleteVisibility = audioCacheService.isCached(getCurrentFile());

                if (oldDeleteVisibility != newDeleteVisibility) {
                    deleteItem.setVisible(newDeleteVisibility);
                    needMenuUpdate = true;
                }
            }
        }
        else {
            // No cache available, so don't show any of these options
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needMenuUpdate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needMenuUpdate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needMenuUpdate = true;
            }
        }
        // Skipping invalidateOptionsMenu when nothing changed avoids rebuilding the menu on every
        // progress broadcast.
        if (needMenuUpdate) {
            invalidateOptionsMenu();
        }
    }

    final void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * Sets the seek bar to 0 and the time to "0:00"; the total time is left as it is.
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
     * Does nothing without a seek bar or an audio service. When the prepared service is on the
     * shown track, the bar and times come from the service and a one-second update loop starts
     * while playing; otherwise the bar shows the position saved in the cache.
     */
    final void updateProgressUi() {
        // Progress bar and times
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean matchingTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex;

            if (audioService.isPrepared() && matchingTrack) {
                seekBar.setMax(audioService.getDuration());
                int currentPos = audioService.getPosition();
                if (currentPos > 0) {
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.formatMillis(currentPos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalDuration = audioService.getDuration();
                if (totalDuration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(totalDuration));
                }
                else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // ProgressUpdateRunnable posts itself again every second while the service
                    // plays, so this one post starts the whole loop.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && audioItem != null) {
                    int initialPos = audioCacheService.getPosition(audioItem.getUri());
                    if (initialPos > 0) {
                        seekBar.setProgress(initialPos);
                        setCurrentTime(TimeFormatter.formatMillis(initialPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    // With no cache service or item, only the bar goes back to 0 and the time text
                    // keeps its value.
                    seekBar.setProgress(0);
                }
            }
            // A new listener replaces any earlier one each time this runs.
            seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));

            boolean playing = audioService.isPlaying();
            // Pause is shown only when the service plays this very track; playback of another
            // track shows play here.
            updateButtons(playing && matchingTrack);
        }
    }

    /**
     * Each tick of the timer toggles the elapsed time's visibility through ProgressTimerCallback.
     */
    final void startTimeBlink() {
        if (progressTimer != null) {
            progressTimer.start();
        }
    }

    /**
     * Stops the blinking only once timeCurrentView has been looked up, which setCurrentTime does,
     * and then shows the time.
     */
    final void stopTimeBlink() {
        // UI updates timer
        if (progressTimer != null && timeCurrentView != null) {
            progressTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The same instance is posted each time, so the update loop never has more than one kind of
     * callback to remove.
     */
    Runnable progressRunnable = new ProgressUpdateRunnable(this);

    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);

        // Finishes the activity directly after the tracker is told, instead of leaving through the
        // default back handling.
        finish();
    }

    /**
     * Handles the entries onCreateContextMenu adds with ids 11 to 19; any other id goes to the
     * default handling, whose result is returned.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case 15: // play
                // Uses the play mode read from the preferences in onStart, while the stream entry
                // further down forces STREAM.
                startPlayback(playMode);
                Analytics.sendEvent("Podcast Episode",
                        "Play",
                        "Podcast17342");
                break;

            case 16: // pause
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                break;

            case 17: // stop
                if (isPlayingFromPlaylist()) {
                    // We are playing from this playlist, stop it
                    Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;

            case 18: // rewind
                if (isPlayingFromPlaylist()) {
                    // Rewind the currently playing item
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setPosition(currentItem.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;

            case 11: // download and play
                if (audioCacheService != null) {
                    // When the cache service is not bound, the DOWNLOAD intent below carries
                    // AUTOPLAY true, which the cache receiver reads from the DOWNLOADED or
                    // ALREADY_IN_CACHE broadcast to start playing.
                    audioCacheService.download(getCurrentFile(), false, true);
                }
                else {
                    final Intent downloadIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast17342");
                break;

            case 12: // download only
                if (audioCacheService != null) {
                    // The intent path sends AUTOPLAY false, so the cache receiver only marks the
                    // file as downloaded.
                    audioCacheService.download(getCurrentFile(), false, false);
                }
                else {
                    final Intent downloadIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;

            case 13: // cancel download
                if (audioCacheService != null) {
                    // Cancelling needs the bound service; without it the entry does nothing.
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;

            case 19: // delete
                if (audioCacheService != null) {
                    // Without a bound service, a DELETE intent starts the cache service with the
                    // current file's URI.
                    audioCacheService.delete(getCurrentFile());
                }
                else {
                    final Intent deleteIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                break;

            case 14: // stream
                startPlayback(PlayMode.STREAM);
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast17342");
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;
        }


        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views must exist before the lookups and listeners below.
        setContentView(R.layout.podcast_episode_podcast17342);

        Analytics.init(this);

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            try {
                // A color that ColorParser rejects is ignored and the layout's text color stays.
                statusText.setTextColor(ColorParser.parseColor("#bebebe"));
            }
            catch (IllegalArgumentException ex) {
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering for a context menu makes a long press on the button open
            // onCreateContextMenu.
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

        // Looked up once from the activity's name; a negative result means the title falls back to
        // the app name.
        if(themeIndex == -1){
            themeIndex = ActionBarHelper.findActivityIndex(this, "com.mivorio.dev295341.app292358.Podcast17342");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setHomeButton(actionBar, true, resourceLookup.getDrawableId(this, "button_grid"));
            if(themeIndex >= 0){
                ActionBarHelper.setTitle(actionBar, ActionBarHelper.getActivityTitle(this, themeIndex));
            }
            else{
                ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
            }
        }

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17342_background_image);
        }

        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(0x7f333333);
        }

        // Restores the track index saved in onSaveInstanceState; with no playlist yet, onStart
        // shows that track once it finds one.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // If no track yet, show the one passed in the intent
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast17342_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        LifecycleTracker.onCreate(this);

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Entries are added only while the cache service is bound and a playlist exists; otherwise the
     * menu has just its header. Remote uncached items get download, cancel, stream, pause and stop
     * entries; other items get play, pause and stop; rewind and delete follow the seek bar and the
     * cache.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null && playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);

                if (currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
                    // If downloading is enabled and the item may be downloaded...
                    if (downloadEnabled &&
                            canDownload(getCurrentFile())) {
                        // Both download entries need downloads enabled and a status that
                        // canDownload allows.
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFile())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    final CacheStatus cacheStatus = audioCacheService != null ? audioCacheService.getStatus(getCurrentFile()) : CacheStatus.NONE;
                    // Stream is offered only when the file is not already streaming, downloading,
                    // downloaded, playing or paused.
                    final boolean alreadyPlaying = (cacheStatus == CacheStatus.STREAMING ||
                            cacheStatus == CacheStatus.DOWNLOADING ||
                            cacheStatus == CacheStatus.DOWNLOADED ||
                            cacheStatus == CacheStatus.PLAYING ||
                            cacheStatus == CacheStatus.PAUSED);
                    if (!alreadyPlaying) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else if (audioService != null) {
                    // Play is offered unless the service is already playing this track.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                // Rewind is offered only when the seek bar shows progress past the start.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete is offered for any file in the cache, whichever branch ran above.
                if (audioCacheService.isCached(getCurrentFile())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 0:
                // Dialog id 0 is built by DialogFactory and prepared again in onPrepareDialog.
                dialog = DialogFactory.createDialog(this);
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references are what updateDownloadMenu, updateGotoItem and onPrepareOptionsMenu
        // change later.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");

                    // The share text is the title, an optional parenthesis of artist, album and
                    // date, then the URI. A track "Ep 5" by artist "Host" with no album and a date
                    // DateParser can read gives "Ep 5 (Host, date) " followed by the URI.
                    String shareTitle = "";
                    String title = getTitle().toString();
                    if (playlist != null) {
                        // Get current playlist item
                        AudioItem currItem = playlist.getItem(trackIndex);
                        if (currItem != null) {
                            shareTitle = currItem.getTitle();

                            String artist = currItem.getArtist();
                            String album = currItem.getAlbum();
                            String pubDate = currItem.getDate();

                            boolean haveArtist = artist != null && artist.length() > 0;
                            boolean haveAlbum = album != null && album.length() > 0;
                            boolean haveTime = pubDate != null && pubDate.length() > 0;
                            if (haveArtist || haveAlbum || haveTime) {
                                shareTitle += " (";
                                if (haveArtist) {
                                    shareTitle += artist;
                                    if (haveAlbum) {
                                        shareTitle += ", " + album;
                                    }
                                    if (haveTime) {
                                        Date date = DateParser.parse(pubDate);
                                        if (date != null) {
                                            // A date DateParser cannot read is left out, with the
                                            // rest of the parenthesis kept.
                                            shareTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                else if (haveAlbum) {
                                    shareTitle += album;
                                    if (haveTime) {
                                        Date date = DateParser.parse(pubDate);
                                        if (date != null) {
                                            shareTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                else if(haveTime){
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        shareTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                                shareTitle += ")";
                            }
                            shareTitle += " ";
                            shareTitle += currItem.getUri();
                        }
                    }
                    else {
                        // Without a playlist, the activity title is shared instead of track
                        // details.
                        shareTitle = title;
                    }

                    // Share intent with the episode text
                    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));

                    shareActionProvider.setShareIntent(shareIntent);
                }
            }
        }
        else {
            // With sharing off, the item is removed from the inflated menu.
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addCommonMenuItems(inflater, menu);

        // The common action bar items are added before the default handling returns its result.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        // Stops the blink timer before the activity goes away.
        if (progressTimer != null) {
            progressTimer.stop();
        }

        super.onDestroy();

        if (backgroundImage != null) {
            // Drops the background drawables so the image view no longer holds them after
            // destruction.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            // The current playlist replaces the shown one only when one exists; a missing
            // TRACK_INDEX keeps the track already shown.
            Playlist currentPlaylist = Podcast17342_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;

            case R.id.rewind:
                // Same rewind as the context menu entry: the service's current item goes back to
                // 0, and the seek bar only when it is the shown track.
                if (isPlayingFromPlaylist()) {
                    // Rewind the currently playing item
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setPosition(currentItem.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;

            case R.id.download:
                if (audioCacheService != null) {
                    // The options menu download never autoplays; the intent path sends AUTOPLAY
                    // false.
                    audioCacheService.download(getCurrentFile(), false, false);
                }
                else {
                    final Intent downloadIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.delete(getCurrentFile());
                }
                else {
                    final Intent deleteIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                break;

            case R.id.stop:
                if (isPlayingFromPlaylist()) {
                    // We are playing from this playlist, stop it
                    Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the track the playlist marks as current; -1 means none and shows a
                    // toast.
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            default:
                // Shared action bar items are tried first, and only items they do not handle go to
                // the default handling.
                if (!ActionBarHelper.handleMenuItem(this, item)) {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
        }

        return handled;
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
     * Recomputes the options each time the menu is about to show, so the go-to and download items
     * follow the latest service and cache state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playingFromThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Go-to shows only when the service holds this playlist and its current track is
                // set and differs from the one shown.
                gotoTrackItem.setVisible(playingFromThisPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = audioItem != null &&
                    audioItem.isRemote() &&
                      !audioCacheService.isCached(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                // Cancel shows while the file is queued as well as while downloading.
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isCached(getCurrentFile()));
            }
        }
        else {
            // No cache available, so don't show any of these options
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
        Object retained = super.onRetainNonConfigurationInstance();

        return retained;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);

        // If no playlist, use the current one
        if (playlist == null) {
            // The current playlist from the manager is taken only when the activity has none yet.
            playlist = Podcast17342_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast17342_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A track kept from before the stop is shown again; otherwise the intent's TRACK_INDEX
            // is used, and -1 shows nothing.
            if (trackIndex != -1) {
                // Show the previously shown track again
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // The flags keep a bind that is still pending from starting a second one.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            // Bind to the audio service for the play controls
            Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, getApplicationContext(), AudioService.class);
            // The START intent carries the same player type extra that PLAY intents from this
            // screen use.
            intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
            bindService(intent,
                    audioServiceConnection,
                    BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;

            // Bind to AudioCacheService
            Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent,
                    audioCacheConnection,
                    BIND_AUTO_CREATE);
        }

        // Audio receiver for update our progress
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
            // The default category is added to each filter alongside its actions.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Podcast17342_Episode$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // FileDownloader receiver for update our progress
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app292358.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new Podcast17342_Episode$FileDownloaderReceiver(this);
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        // AudioCacheService receiver for update our progress
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new Podcast17342_Episode$AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // Changes nothing while audioService is null, as after onStop; the service connection
        // calls it again once bound.
        updateProgressUi();

        Analytics.trackScreen(this, "Podcast Episode");
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (audioCacheService != null) {
            // The cache is saved first, while the cache service may still be bound; otherwise a
            // SAVE_CACHE intent asks the service to save the same file name.
            audioCacheService.saveCache("Podcast17342_cache.dat");
        }
        else {
            Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", "Podcast17342_cache.dat");
            startService(intent);
        }

        // Unbind the audio service (a started service keeps playing after we unbind)
        if (audioServiceBound || audioServiceBinding) {
            // Unbinding does not stop playback, because startAndBind also started the service.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        // Unbind the audio cache service
        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        // No more status broadcasts
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // No more status broadcasts
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Dropping the cached views makes the next lookups find them again after a restart.
        statusView = null;
        seekBar = null;

        LifecycleTracker.onStop(this);
        Analytics.endSession(this);
    }

    public static class PlayClickListener implements View.OnClickListener {
        final Podcast17342_Episode episode;

        public PlayClickListener(Podcast17342_Episode episode, byte unused) {
            this.episode = episode;
        }

        public void onClick(View view) {
            // Plays with the play mode read from the preferences, the same path as the play
            // context entry.
            episode.startPlayback(episode.playMode);
            Analytics.sendEvent("Podcast Episode", "Play", "Podcast17342");
        }
    }

    public static class PauseClickListener implements View.OnClickListener {
        final Podcast17342_Episode episode;

        public PauseClickListener(Podcast17342_Episode episode, byte unused) {
            this.episode = episode;
        }

        public void onClick(View view) {
            // pausePlayback only acts when the service is on the shown track.
            episode.pausePlayback();
        }
    }

    // Blinks the elapsed time while playback is paused; resumeNeeded is the blink phase.
    public static class ProgressTimerCallback implements Runnable {
        final Podcast17342_Episode episode;

        public ProgressTimerCallback(Podcast17342_Episode episode) {
            this.episode = episode;
        }

        /**
         * Does nothing until timeCurrentView has been looked up.
         */
        public void run() {
            if (episode.timeCurrentView != null) {
                episode.timeCurrentView.setVisibility(episode.resumeNeeded ? View.VISIBLE : View.INVISIBLE);
                episode.resumeNeeded = !episode.resumeNeeded;
            }
        }
    }

    // Moves the seek bar to the service position, again every second while playing.
    public static class ProgressUpdateRunnable implements Runnable {
        final Podcast17342_Episode episode;

        public ProgressUpdateRunnable(Podcast17342_Episode episode) {
            this.episode = episode;
        }

        public void run() {
            // The loop stops once the service neither plays nor is paused; while paused, the bar
            // is updated once and not rescheduled.
            if (episode.seekBar != null && episode.audioService != null
                    && (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
                // Only the shown track's position is applied, but the loop keeps running while
                // another track plays.
                if (episode.isCurrentTrackActive()) {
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

    // A drag seeks the player when it is on this track; the time and the cached position follow.
    public static class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        final Podcast17342_Episode episode;

        public SeekBarChangeListener(Podcast17342_Episode episode) {
            this.episode = episode;
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags act; setProgress calls made by this activity report fromUser as
            // false and so never seek.
            if (fromUser) {
                if (episode.isCurrentTrackActive()) {
                    // The player seeks only when it is on the shown track; otherwise the time and
                    // the cached position still change, so playback can later start there.
                    episode.audioService.seekTo(progress);
                }
                episode.setCurrentTime(TimeFormatter.formatMillis(progress));
                if (episode.audioCacheService != null) {
                    episode.audioCacheService.setPosition(episode.getCurrentFile(), progress);
                }
            }
        }

        public void onStartTrackingTouch(SeekBar bar) {
        }

        public void onStopTrackingTouch(SeekBar bar) {
        }
    }

    public static class AudioServiceConnection implements ServiceConnection {
        final Podcast17342_Episode episode;

        public AudioServiceConnection(Podcast17342_Episode episode) {
            this.episode = episode;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; getService gives the AudioService instance used
            // for the direct calls.
            episode.audioService = (AudioService) ((ServiceBinder) service).getService();
            if (episode.audioService != null) {
                episode.audioServiceBound = true;
                // The progress UI could not be filled before the service existed, so it is
                // refreshed right away.
                episode.updateProgressUi();
                if (episode.playlist != null) {
                    // An empty service takes this playlist; the same playlist is adopted; a
                    // different one is replaced only when it is not preparing, playing or paused.
                    Playlist svcPlaylist = episode.audioService.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.refreshPlaylist();
                    } else if (episode.playlist.isSamePlaylist(svcPlaylist)) {
                        episode.playlist = svcPlaylist;
                    } else if (svcPlaylist.getPlayerState() != PlayerState.Preparing
                            && svcPlaylist.getPlayerState() != PlayerState.Playing
                            && svcPlaylist.getPlayerState() != PlayerState.Paused) {
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.refreshPlaylist();
                    }
                    // The options menu is rebuilt so the go-to and download items reflect the
                    // connected service.
                    episode.invalidateOptionsMenu();
                    // Paused on this very track: the elapsed time blinks.
                    if (episode.playlist.getCurrentIndex() == episode.trackIndex
                            && episode.audioService.getPlayerState() == PlayerState.Paused) {
                        AudioItem track = episode.playlist.getCurrentItem();
                        if (track != null && track.isSameAs(episode.audioService.getCurrentItem())) {
                            episode.startTimeBlink();
                        }
                    }
                } else {
                    // Without a playlist of its own, the screen takes the service's playlist when
                    // it plays podcasts and names this activity class.
                    Playlist svcPlaylist = episode.audioService.getPlaylist();
                    if (svcPlaylist != null && svcPlaylist.size() > 0 && episode.audioService.getPlayerType() == 2) {
                        String className = episode.getClass().getName();
                        if (className.equals(svcPlaylist.getClassName()) || className.contains(svcPlaylist.getTitle())) {
                            episode.playlist = svcPlaylist;
                            // The screen switches to the track the service's playlist marks as
                            // current.
                            episode.showTrack(episode.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        /**
         * Only the fields are cleared; audioServiceBinding stays set, so onStop still calls
         * unbindService.
         */
        public void onServiceDisconnected(ComponentName name) {
            episode.audioServiceBound = false;
            episode.audioService = null;
        }
    }

    // Loads the podcast's cache file, then restores the track's cache status and saved position.
    public static class AudioCacheServiceConnection implements ServiceConnection {
        final Podcast17342_Episode episode;

        public AudioCacheServiceConnection(Podcast17342_Episode episode) {
            this.episode = episode;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder.
            episode.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            episode.audioCacheBound = true;
            if (episode.audioCacheService != null) {
                // The same file name is saved in onStop and matched by the LOADED broadcast, which
                // refreshes the download menu once loading ends.
                episode.audioCacheService.requestCache("Podcast17342_cache.dat");
                if (episode.playlist != null) {
                    AudioItem item = episode.playlist.getItem(episode.trackIndex);
                    if (item != null) {
                        episode.updateStatusFor(item.getUri());
                        // A live position from the service is not overwritten.
                        if (!episode.isCurrentTrackActive()) {
                            episode.restoreSavedProgress(item.getUri());
                        }
                    }
                    // The download menu is refreshed as soon as cache state is available.
                    episode.updateDownloadMenu();
                }
            }
        }

        /**
         * Only the fields are cleared; audioCacheBinding stays set, so onStop still unbinds.
         */
        public void onServiceDisconnected(ComponentName name) {
            episode.audioCacheBound = false;
            episode.audioCacheService = null;
        }
    }
}
