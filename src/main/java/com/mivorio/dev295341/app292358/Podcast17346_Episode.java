/*
 * An activity that shows one episode of the podcast playlist and controls its playback and offline
 * caching. onStart binds the audio player and audio cache services and registers three broadcast
 * receivers. onStop saves the cache file and undoes all of it. showTrack fills the views for
 * currentTrack and reconciles status, seek bar and buttons with what the services report;
 * receivers, connections and menu handlers call the same helpers. Play requests go to the audio
 * service as intents; downloads and deletes go to the cache service directly when it is bound,
 * else as service intents. Positions are kept in the cache per track URI.
 */
package com.mivorio.dev295341.app292358;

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
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast17346_Episode extends SherlockActivity
{
    /**
     * Shared by all instances of the activity; onCreate uses it to resolve the home button
     * drawable by name.
     */
    private static ResourceLookup resourceLookup = new ResourceLookup();
    
    /**
     * Index into playlist of the episode shown, or -1 when none is shown. It is saved under
     * "Track" and restored in onCreate.
     */
    int currentTrack = -1;
    TextView currentTimeText;
    private TextView totalTimeText;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    SeekBar seekBar;
    ProgressBar downloadProgress;
    /**
     * The "bound" flags are set in the connection callbacks, and the "pending" flags just before
     * bindService. onStart binds only when both are false, and onStop unbinds when either is true,
     * so a bind still in flight is also released.
     */
    boolean cacheBound;
    private boolean cacheBindPending;
    /**
     * Set in CacheServiceConnection and cleared on disconnect or in onStop. Every user checks it
     * for null and falls back to a service intent or skips the step.
     */
    AudioCacheService cacheService;
    boolean serviceBound;
    private boolean serviceBindPending;
    /**
     * Set in AudioServiceConnection and cleared on disconnect or in onStop; null means no player
     * is bound.
     */
    AudioService audioService;
    /**
     * These menu items are set in onCreateOptionsMenu. Until then they are null, and the
     * visibility helpers skip them.
     */
    private MenuItem gotoItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Created and registered in onStart, then unregistered and nulled in onStop, so each visible
     * period has exactly one registration of each receiver.
     */
    private Podcast17346_Episode$AudioServiceReceiver audioReceiver;
    private Podcast17346_Episode$FileDownloaderReceiver downloaderReceiver;
    private Podcast17346_Episode$AudioCacheServiceReceiver cacheReceiver;
    /**
     * Result of ActionBarHelper.findActivityIndex, which is looked up once in onCreate. A negative
     * value makes the action bar show the app name instead.
     */
    int titleIndex = -1;
    private TextView statusText;
    /**
     * Read by onCreateContextMenu and onPrepareOptionsMenu to gate the download entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Taken from Podcast17346_PlaylistManager in onStart or onNewIntent. AudioServiceConnection
     * may replace it with the service's own playlist when the two are the same.
     */
    Playlist playlist;
    private boolean showShare = false;
    boolean cacheFlag;
    /**
     * Starts as STREAM and is re-read from PodcastPreferences in each onStart. playItem uses it to
     * choose between streaming and downloading an uncached remote item.
     */
    PlayMode playMode = PlayMode.STREAM;

    /**
     * Runs delayed work on the thread that created the activity, namely the status reset posted
     * after a delete.
     */
    final Handler handler = new Handler();

    /**
     * The listeners are created once per activity. updatePlayButtons swaps them on the buttons
     * container, so the same instances are reused.
     */
    private PlayClickListener playClickListener = new PlayClickListener(this);
    private PauseClickListener pauseClickListener = new PauseClickListener(this);
    private ServiceConnection audioConnection = new AudioServiceConnection(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    /**
     * Drives ProgressHelper, which toggles the current time text while playback is paused.
     */
    private ProgressTimer blinkTimer = new ProgressTimer(new ProgressHelper(this));
    /**
     * Looks up the seek bar once and caches it. The field is cleared in onStop, so the first call
     * after a restart looks the view up again.
     */
    SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Example: if the cache reports DOWNLOADED, that is returned. If it reports NONE, or no cache
     * service is bound, the given default such as PLAYING is returned.
     */
    CacheStatus resolveCacheStatus(String itemUrl, CacheStatus defaultValue)
    {
        CacheStatus status = CacheStatus.NONE;

        if (cacheService != null)
        {
            status = cacheService.getStatus(itemUrl);
        }

        if (status == CacheStatus.NONE)
        {
            status = defaultValue;
        }

        return status;
    }

    /**
     * Does nothing when there is no playlist or the index has no item; currentTrack changes only
     * once an item is found.
     */
    void showTrack(int trackIndex)
    {
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null)
            {
                currentTrack = trackIndex;
                String titleText = audioItem.getTitle();
                String descriptionText = audioItem.getDescription();
                String dateText = "";

                // A parseable date is shown relative to now at minute resolution with abbreviated
                // units and month. A date the parser rejects is shown as its raw text.
                if (audioItem.getDate() != null && audioItem.getDate().length() > 0)
                {
                    Date audioDate = DateParser.parse(audioItem.getDate());
                    Date currentDate = new Date();
                    if (audioDate != null)
                    {
                        dateText = DateUtils.getRelativeTimeSpanString(audioDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        dateText = audioItem.getDate();
                    }
                }

                TextView textView = (TextView)findViewById(R.id.title_text);

                if (textView != null)
                {
                    textView.setText(titleText);
                }

                textView = (TextView)findViewById(R.id.track_text);

                // The track line is 1-based: currentTrack 0 in a 12-item playlist is shown through
                // the x_of_y string as 1 of 12.
                if (currentTrack != -1 && playlist != null)
                {
                    String entryText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
                    if (textView != null)
                    {
                        textView.setText(entryText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView)findViewById(R.id.date_text);

                // An empty or missing date hides the date view instead of leaving an empty row.
                if (dateText != null && dateText.length() > 0)
                {
                    if (textView != null)
                    {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView)findViewById(R.id.description_text);

                if (textView != null)
                {
                    // A null description is replaced by the no_description string, while an empty
                    // one is shown as empty.
                    if (descriptionText != null)
                    {
                        textView.setText(descriptionText);
                    }
                    else
                    {
                        textView.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                textView = (TextView)findViewById(R.id.artist_text);

                // A null artist is treated like an empty one, and an empty artist hides the
                // heading, divider line and text together.
                String artistName = audioItem.getArtist() != null ? audioItem.getArtist() : "";

                if (artistName.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(artistName);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The status and position are first restored from the cache; the service state
                // checked below can then override them.
                updateStatus(audioItem.getUri());
                updateSeekFromCache(audioItem.getUri());

                // The duration is in seconds and the seek bar works in milliseconds. Example: 1800
                // s sets max to 1,800,000. A duration of 0 or less leaves max and total time
                // unchanged.
                if (audioItem.getDuration() > 0)
                {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.getDuration()));

                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(audioItem.getDuration() * 1000);
                    }
                }

                // The menu visibility is re-evaluated because the shown track, and with it the
                // goto, download, cancel and delete rules, may have changed.
                updateGotoItem();
                updateOptionsMenu();

                // Applies the same per-state rules as AudioServiceReceiver's STATE_CHANGED branch,
                // but uses the service's current state because no broadcast may arrive for a track
                // that is already playing.
                if (audioService != null)
                {
                    boolean isPlaying = audioService.isPlaying();
                    updatePlayButtons(isPlaying);

                    PlayerState state = audioService.getPlayerState();
                    if (state == PlayerState.Playing)
                    {
                        updateSeekBar();
                        stopTimeBlink();
                        CacheStatus status = resolveCacheStatus(getCurrentItemUrl(), CacheStatus.PLAYING);
                        setStatus(status);
                    }
                    else if (state == PlayerState.Paused)
                    {
                        startTimeBlink();

                        setStatus(CacheStatus.PAUSED);
                    }
                    else if (state == PlayerState.Stopped)
                    {
                        resetSeekBar();
                        stopTimeBlink();

                        CacheStatus status = resolveCacheStatus(getCurrentItemUrl(), CacheStatus.STOPPED);
                        setStatus(status);
                    }
                    else if (state == PlayerState.Preparing)
                    {
                        stopTimeBlink();

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(currentTrack);
                            if (item != null && item.isRemote())
                            {
                                if (cacheService == null || !cacheService.isCached(item.getUri()))
                                {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                // The analytics event is labelled with the activity title looked up through
                // titleIndex.
                Analytics.sendEvent("Podcast (" + ActionBarHelper.getActivityTitle(this, titleIndex) + ")", "Show Track", titleText);
            }
        }
    }

    /**
     * startService keeps the audio service running after this screen unbinds. Binding happens only
     * once per bound period; when the service is already bound, no connection callback will
     * refresh the seek bar, so it is refreshed here instead.
     */
    void startAudioService(Intent audioIntent)
    {
        startService(audioIntent);

        if (!serviceBound)
        {
            serviceBindPending = true;
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * Context menus are rebuilt on each open. This check keeps an id from being added twice when
     * more than one branch offers it.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int itemTitle)
    {
        // Add the item only if the menu does not already contain it
        if (menu.findItem(itemId) == null)
        {
            menu.add(0, itemId, 0, itemTitle);
        }
    }

    /**
     * STOPPED and READY clear the status line, and every other status shows its label.
     */
    void setStatus(CacheStatus status)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Starts the shown track. This requires a playlist and a valid currentTrack. Assets and files
     * on the device always play directly. Remote items that are not live streams play from the
     * cache, stream, or download first, depending on cache state and playMode. Each path takes its start position from the
     * seek bar and also saves it to the cache, so a later visit restores that position.
     */
    private void playItem(PlayMode playMode)
    {
        // Without a playlist, or with currentTrack out of range, nothing happens and no message is
        // shown.
        if (playlist != null && playlist.isValidIndex(currentTrack))
        {
            // The service is given this playlist before any PLAY intent, so the TRACK_INDEX sent
            // below refers to the same list.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(currentTrack);

            if (item != null)
            {
                if (item.isAsset() || item.isLocalFile())
                {
                    Intent streamIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    streamIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
                    streamIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);

                    // The start position in milliseconds comes from the seek bar, 0 when the bar
                    // is missing, and is stored in the cache so a later visit restores it.
                    int seekProgress = getSeekProgress();
                    streamIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekProgress);

                    if (cacheService != null)
                    {
                        cacheService.setPosition(item.getUri(), seekProgress);
                    }

                    setStatus(CacheStatus.PLAYING);

                    startAudioService(streamIntent);
                }
                else if (!item.isLiveStream() && item.isRemote())
                {
                    // A remote item that is not a live stream needs the cache service to choose a
                    // path. Without the service, the user only gets a toast.
                    if (cacheService != null)
                    {
                        // This is a file we can cache, check to see if is already cached
                        if (cacheService.isCached(item.getUri()))
                        {
                            // We already have the file in the cache, just play from there
                            Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
                            playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);

                            int seekProgress = getSeekProgress();
                            playIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekProgress);

                            cacheService.setPosition(item.getUri(), seekProgress);

                            // A cached file that the service is already streaming for this track
                            // is labelled STREAMING rather than PLAYING.
                            if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming())
                            {
                                setStatus(CacheStatus.STREAMING);
                            }
                            else
                            {
                                setStatus(CacheStatus.PLAYING);
                            }

                            startAudioService(playIntent);
                        }
                        else if (playMode == PlayMode.STREAM)
                        {
                            // We are in stream mode, just play it from the stream
                            Intent streamIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            streamIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
                            streamIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);

                            int seekProgress = getSeekProgress();
                            streamIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekProgress);

                            cacheService.setPosition(item.getUri(), seekProgress);

                            // The reverse case: in stream mode, a track the service already plays
                            // from a local file keeps the PLAYING label.
                            if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile())
                            {
                                setStatus(CacheStatus.PLAYING);
                            }
                            else
                            {
                                setStatus(CacheStatus.STREAMING);
                            }

                            startAudioService(streamIntent);
                        }
                        else if (isDownloadable(item.getUri()))
                        {
                            // We are in DOWNLOAD mode. Try to download the item first, then play it when finished
                            String fromUri = item.getUri();

                            if (fromUri != null && fromUri.length() > 0)
                            {
                                if (StorageChecker.isExternalStorageAvailable())
                                {
                                    cacheService.setPosition(item.getUri(), getSeekProgress());
                                    // The arguments match the context menu's Download and play
                                    // entry, whose fallback intent sets AUTOPLAY to true. The
                                    // cache receiver starts playback when the download completes.
                                    // A false return means the download could not be started.
                                    if (!cacheService.download(fromUri, false, true))
                                    {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

    }

    /**
     * Exactly one of the play and pause buttons is shown. A tap on the surrounding container does
     * the opposite of the current state: pause while playing, play otherwise.
     */
    void updatePlayButtons(boolean isPlaying)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false when the cache service is not bound. Otherwise returns true for any status
     * other than the four listed; NONE, CANCELLED and ERROR all allow a new download.
     */
    private boolean isDownloadable(String itemName)
    {
        boolean pendingDownload = false;

        if (cacheService != null)
        {
            CacheStatus status = cacheService.getStatus(itemName);

            pendingDownload = status != CacheStatus.QUEUED &&
                    status != CacheStatus.DOWNLOADING &&
                    status != CacheStatus.DOWNLOADED &&
                    status != CacheStatus.PLAYING;
        }

        return pendingDownload;
    }

    /**
     * True when the bound service holds the same playlist, whatever track it is on.
     */
    private boolean isServicePlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns false when the cache service is not bound. Only QUEUED and DOWNLOADING count, which
     * is the rule for showing a cancel entry.
     */
    private boolean isQueuedOrDownloading(String itemName)
    {
        boolean inDownloadQueue = false;

        if (cacheService != null)
        {
            CacheStatus status = cacheService.getStatus(itemName);

            inDownloadQueue = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
        }

        return inDownloadQueue;
    }


    /**
     * True only when the bound service holds the same playlist and is on the track shown. Pause,
     * stop and rewind use this check.
     */
    private boolean isCurrentTrackActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack;
    }

    /**
     * A null or empty URL never matches, even though getCurrentItemUrl returns an empty string
     * when no track is shown.
     */
    final boolean isCurrentTrack(String urlToCheck)
    {
        boolean result = false;

        if (urlToCheck != null && urlToCheck.length() > 0)
        {
            String currentItemUrl = getCurrentItemUrl();
            if (urlToCheck.equals(currentItemUrl))
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * The condition matches isCurrentTrackActive. PAUSED is written to the cache before the pause
     * intent is sent, so the cache reflects the pause without waiting for a broadcast.
     */
    final void pausePlayback()
    {
        boolean isPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack;

        if (isPlaying)
        {
            if (cacheService != null)
            {
                cacheService.setStatus(getCurrentItemUrl(), CacheStatus.PAUSED);
            }

            Intent pauseIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * The status view is looked up lazily and cached. onStop clears the field, so the view is
     * looked up again after a restart.
     */
    final void setStatusText(String text)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            statusText.setText(text);
        }
    }

    /**
     * Returns the seek bar progress in milliseconds, or 0 when the bar cannot be found.
     */
    private int getSeekProgress()
    {
        int seekProgress = 0;

        if (getSeekBar() != null)
        {
            seekProgress = seekBar.getProgress();
        }
        return seekProgress;
    }

    /**
     * When the cache service is not bound, the status line keeps its current text.
     */
    final void updateStatus(String fileName)
    {
        if (cacheService != null)
        {
            CacheStatus status = cacheService.getStatus(fileName);

            setStatus(status);
        }
    }

    /**
     * Returns an empty string rather than null when there is no playlist or no item at
     * currentTrack.
     */
    final String getCurrentItemUrl()
    {
        String item = "";

        if (playlist != null)
        {
            AudioItem currentItem = playlist.getItem(currentTrack);
            if (currentItem != null)
            {
                item = currentItem.getUri();
            }
        }
        return item;
    }

    /**
     * A stored 0 puts the progress and time text back at the start.
     */
    final void updateSeekFromCache(String itemUrl)
    {
        if (cacheService != null)
        {
            int cachedSeek = cacheService.getPosition(itemUrl);
            if (cachedSeek > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(cachedSeek);
                    setCurrentTime(TimeFormatter.formatMillis(cachedSeek));
                }
            }
            else
            {
                resetSeekBar();
            }
        }
    }

    /**
     * Calls invalidateOptionsMenu only when the visibility actually flips, so repeated calls from
     * broadcasts do not redraw the action bar each time.
     */
    final void updateGotoItem()
    {
        if (gotoItem != null)
        {
            boolean oldVisible = gotoItem.isVisible();
            // Example: if the service plays this playlist at index 4 while track 2 is shown, the
            // item becomes visible. Once track 4 is shown, it is hidden.
            boolean visible = audioService != null && currentTrack != -1 && isServicePlayingPlaylist() && (playlist == null || playlist.getCurrentIndex() != currentTrack);

            if (oldVisible != visible)
            {
                gotoItem.setVisible(visible);
                invalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeText != null)
        {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Uses the same rules as onPrepareOptionsMenu, minus the downloadEnabled check. It collects
     * changes and invalidates the menu at most once, and only when some visibility changed.
     */
    final void updateOptionsMenu()
    {
        boolean invalidateMenu = false;

        if (cacheService != null && playlist != null)
        {
            String currentUrl = getCurrentItemUrl();
            AudioItem item = playlist.getItem(currentTrack);

            // Only a remote item that is not yet cached can be downloaded or cancelled. A cached
            // item offers delete instead.
            boolean canDownload = item != null && item.isRemote() && !cacheService.isCached(currentUrl);
            if (downloadItem != null)
            {
                boolean oldVisibility = downloadItem.isVisible();
                boolean newVisibility = canDownload && isDownloadable(currentUrl);
                
                if (oldVisibility != newVisibility)
                {
                    invalidateMenu = true;
                    downloadItem.setVisible(newVisibility);
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean oldVisibility = cancelDownloadItem.isVisible();
                boolean newVisibility = canDownload && isQueuedOrDownloading(currentUrl);
                
                if (oldVisibility != newVisibility)
                {
                    invalidateMenu = true;
                    cancelDownloadItem.setVisible(newVisibility);
                }
            }
            if (deleteItem != null)
            {
                boolean oldVisibility = deleteItem.isVisible();
                boolean newVisibility = cacheService.isCached(getCurrentItemUrl());
                
                if (oldVisibility != newVisibility)
                {
                    invalidateMenu = true;
                    deleteItem.setVisible(newVisibility);
                }
            }
        }
        else
        {
            // With no cache service or no playlist, all three cache items are hidden.
            if (downloadItem != null)
            {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisibility = false;
                
                if (oldVisible != newVisibility)
                {
                    invalidateMenu = true;
                    downloadItem.setVisible(newVisibility);
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean oldVisibility = cancelDownloadItem.isVisible();
                boolean newVisibility = false;
                
                if (oldVisibility != newVisibility)
                {
                    invalidateMenu = true;
                    cancelDownloadItem.setVisible(newVisibility);
                }
            }
            if (deleteItem != null)
            {
                boolean oldVisibility = deleteItem.isVisible();
                boolean newVisibility = false;
                
                if (oldVisibility != newVisibility)
                {
                    invalidateMenu = true;
                    deleteItem.setVisible(newVisibility);
                }
            }
        }
        
        if (invalidateMenu)
        {
            invalidateOptionsMenu();
        }
    }

    final void setCurrentTime(String currentTime)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeText != null)
        {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * Resets the seek bar and time text to the start without touching any saved position in the
     * cache.
     */
    final void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * The view is looked up on every call rather than through getSeekBar, so the field is
     * repopulated after onStop has cleared it.
     */
    final void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null)
        {
            boolean isActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack;

            // When the service has prepared this track, it is the source of truth. Max becomes its
            // duration in milliseconds, and the current position is copied over.
            if (audioService.isPrepared() && isActive)
            {
                int seekMax = audioService.getDuration();
                seekBar.setMax(seekMax);
                int currentPos = audioService.getPosition();
                if (currentPos > 0)
                {
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.formatMillis(currentPos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int total = audioService.getDuration();
                if (total > 0)
                {
                    setTotalTime(TimeFormatter.formatMillis(total));
                }
                else
                {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Starts the one-second ticker, which posts itself again for as long as the
                    // service keeps playing.
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            }
            else
            {
                // When the service is not on this track, or not prepared yet, the position saved
                // in the cache is shown instead, and 0 when nothing is saved.
                AudioItem item = null;
                if (playlist != null)
                {
                    item = playlist.getItem(currentTrack);
                }

                if (cacheService != null && item != null)
                {
                    int restoreSeek = cacheService.getPosition(item.getUri());

                    if (restoreSeek > 0)
                    {
                        seekBar.setProgress(restoreSeek);
                        setCurrentTime(TimeFormatter.formatMillis(restoreSeek));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // A new listener is attached each time; it replaces the previous one, so only one is
            // active.
            seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));

            // The pause button is shown only when the service is playing this very track.
            boolean active = audioService.isPlaying() && isActive;
            updatePlayButtons(active);
        }
    }

    /**
     * Declared here but created along with the other field initializers when the activity is
     * constructed, before any method can post it.
     */
    Runnable progressTicker = new ProgressTicker(this);

    /**
     * Called when playback pauses; stopTimeBlink ends it.
     */
    final void startTimeBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing until currentTimeText has been found. Stopping the blink forces the text
     * visible, in case the last tick left it hidden.
     */
    final void stopTimeBlink()
    {
        if (blinkTimer != null && currentTimeText != null)
        {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed()
    {
        // The lifecycle tracker is notified before finish closes the activity.
        LifecycleTracker.onBackPressed(this);
        
        finish();
    }

    /**
     * The ids 11 to 19 are the ones added in onCreateContextMenu. Any other id goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case 11: // Download and play
            {
                // With the cache service bound, the call is made directly. Otherwise the same
                // request is sent as a DOWNLOAD intent, which starts the service.
                if (cacheService != null)
                {
                    cacheService.download(getCurrentItemUrl(), false, true);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentItemUrl());
                    downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }
                
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast17346");
                break;
            }
            case 12: // Download
            {
                if (cacheService != null)
                {
                    cacheService.download(getCurrentItemUrl(), false, false);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentItemUrl());
                    downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }
            case 13: // Cancel download
            {
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentItemUrl());
                }
                break;
            }
            case 14: // Stream
            {
                playItem(PlayMode.STREAM);
                
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast17346");
                break;
            }
            case 15: // Play
            {
                playItem(playMode);
                
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast17346");
                break;
            }
            case 16: // Pause
            {
                // Pause applies only when the service is on the track shown.
                if (isCurrentTrackActive())
                {
                    pausePlayback();
                }
                break;
            }
            case 17: // Stop
            {
                if (isServicePlayingPlaylist())
                {
                    Intent stopIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            }
            // Rewind seeks the service to 0 and stores 0 for the playlist's current item. The
            // visible bar is reset only when that is also the track shown.
            case 18: // Rewind
            {
                if (isServicePlayingPlaylist())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            cacheService.setPosition(currentItem.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }
            case 19: // Delete
            {
                // Same direct-call-or-intent pattern as download. The cache receiver's DELETED
                // branch then updates the status and menu.
                if (cacheService != null)
                {
                    cacheService.delete(getCurrentItemUrl());
                }
                else
                {
                    Intent deleteIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentItemUrl());
                    startService(deleteIntent);
                }
                break;
            }

            default:
                result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_episode_podcast17346);

        Analytics.init(this);
        TextView textView = (TextView)findViewById(R.id.status_text);
        if (textView != null)
        {
            // ColorParser may throw IllegalArgumentException; the status text then keeps the
            // layout's colour.
            try
            {
                int color = ColorParser.parseColor("#bebebe");
                textView.setTextColor(color);
            }
            catch (IllegalArgumentException e)
            {
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Registering these views makes a long press open the audio menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // The index is looked up once. A negative result makes the title fall back to the app
        // name.
        if (titleIndex == -1)
        {
            titleIndex = ActionBarHelper.findActivityIndex(this, "com.mivorio.dev295341.app292358.Podcast17346");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ActionBarHelper.setHomeButton(actionBar, true,
                    resourceLookup.getDrawableId(this, "button_grid"));

            if (titleIndex >= 0)
            {
                ActionBarHelper.setTitle(actionBar, ActionBarHelper.getActivityTitle(this, titleIndex));
            }
            else
            {
                ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
            }
        }
                
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17346_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null)
        {
            frosting.setBackgroundColor(2134061875);
        }

        // The track index saved in onSaveInstanceState comes back here under the same "Track" key.
        if (savedInstanceState != null)
        {
            currentTrack = savedInstanceState.getInt("Track");

            // showTrack runs here only when a playlist is already set. Otherwise onStart fetches
            // the playlist and shows the restored track.
            if (playlist != null && currentTrack != -1)
            {
                showTrack(currentTrack);
            }
        }

        if (playlist != null && currentTrack == -1)
        {
            Intent startIntent = getIntent();
            if (startIntent != null)
            {
                int trackToPlay = startIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast17346_PlaylistManager.getCurrentPlaylist();
                showTrack(trackToPlay);
            }
        }

        LifecycleTracker.onCreate(this);
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null)
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The menu offers entries only when both the cache service and the playlist are
            // available.
            if (cacheService != null && playlist != null)
            {
                AudioItem item = playlist.getItem(currentTrack);
                // This branch covers remote items not yet cached: download entries while the
                // status allows a new download, cancel while a download is queued or running, and
                // stream when nothing is already in progress.
                if (item != null && item.isRemote() && !cacheService.isCached(getCurrentItemUrl()))
                {
                    if (downloadEnabled && isDownloadable(getCurrentItemUrl()))
                    {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                
                    if (isQueuedOrDownloading(getCurrentItemUrl()))
                    {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String itemName = getCurrentItemUrl();

                    boolean displayPlayOptions = false;
                    if (cacheService != null)
                    {
                        CacheStatus status = cacheService.getStatus(itemName);

                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded, playing or paused.
                        displayPlayOptions = status != CacheStatus.STREAMING &&
                                status != CacheStatus.DOWNLOADING &&
                                status != CacheStatus.DOWNLOADED &&
                                status != CacheStatus.PLAYING &&
                                status != CacheStatus.PAUSED;
                    }
                    
                    if (displayPlayOptions)
                    {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else if (audioService != null)
                {
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    // With no audio service bound, isCurrentTrackActive is false, so this
                    // condition holds and Play is the only playback entry.
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }

                // Rewind is offered only when the seek bar has moved past 0. The bar may not have
                // been looked up yet, in which case Rewind is left out.
                if (seekBar != null && seekBar.getProgress() > 0)
                {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                if (cacheService.isCached(getCurrentItemUrl()))
                {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId)
        {
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Setup the Options Menu
        MenuInflater menuInflater = getSupportMenuInflater();
        // The four cache and goto items are kept in fields so that updateOptionsMenu and
        // updateGotoItem can change their visibility later without a menu rebuild.
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();

                // If we have an action provider...
                if (actionProvider != null)
                {
                    // Set up the share history file
                    actionProvider.setShareHistoryFileName("share_history.xml");

                    // The share text has the form title, then optional "(artist, album, date)",
                    // then the URI. Example: artist "A" with no album and a parseable date gives
                    // "Title (A, date) uri". If the only detail is an unparseable date, it gives
                    // "Title () uri".
                    String shareTitle = "";
                    String defaultTitle = getTitle().toString();

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(currentTrack);
                        if (item != null)
                        {
                            shareTitle = item.getTitle();
                            String artist = item.getArtist();
                            String album = item.getAlbum();
                            String date = item.getDate();
                            boolean hasArtist = artist != null && artist.length() > 0;
                            boolean hasAlbum = album != null && album.length() > 0;
                            boolean hasDate = date != null && date.length() > 0;

                            if (hasArtist || hasAlbum || hasDate)
                            {
                                shareTitle += " (";
                                if (hasArtist)
                                {
                                    shareTitle += artist;
                                    if (hasAlbum)
                                    {
                                        shareTitle += ", " + album;
                                    }
                                    if (hasDate)
                                    {
                                        Date when = DateParser.parse(date);

                                        if (when != null)
                                        {
                                            shareTitle += ", " + DateUtils.formatDateTime(this, when.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                                else if (hasAlbum)
                                {
                                    shareTitle += album;
                                    if (hasDate)
                                    {
                                        Date when = DateParser.parse(date);

                                        if (when != null)
                                        {
                                            shareTitle += ", " + DateUtils.formatDateTime(this, when.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                                else if (hasDate)
                                {
                                    Date when = DateParser.parse(date);

                                    if (when != null)
                                    {
                                        shareTitle += DateUtils.formatDateTime(this, when.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                shareTitle += ")";
                            }
                            shareTitle += " ";
                            shareTitle += item.getUri();
                        }
                    }
                    else
                    {
                        shareTitle = defaultTitle;
                    }


                    // Set an intent for the desired action
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
                    actionProvider.setShareIntent(shareIntent);
                }
            }
        }
        else
        {
            // When sharing is off, the share item is removed from the inflated menu altogether
            // rather than hidden.
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addCommonMenuItems(menuInflater, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        // Stops the blink timer so it does not keep toggling a view that is going away.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        
        // The drawable references are dropped so the background image can be released together
        // with the activity.
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent)
    {
        if (newIntent != null)
        {
            // Replacing the stored intent means later getIntent calls, such as the one in onStart,
            // see the new track index.
            setIntent(newIntent);

            Playlist newPlaylist = Podcast17346_PlaylistManager.getCurrentPlaylist();

            // When the manager has no playlist, the current one is kept.
            if (newPlaylist != null)
            {
                this.playlist = newPlaylist;
            }

            int trackToPlay = newIntent.getIntExtra("TRACK_INDEX", -1);

            // Without a TRACK_INDEX, the shown track is left as it is.
            if (trackToPlay != -1)
            {
                showTrack(trackToPlay);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    // An index of -1 means the playlist has no current track, and the user is told
                    // so with a toast.
                    int gotoTrack = playlist.getCurrentIndex();
                    if (gotoTrack != -1)
                    {
                        showTrack(gotoTrack);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.download:
            {
                if (cacheService != null)
                {
                    cacheService.download(getCurrentItemUrl(), false, false);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentItemUrl());
                    downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }
            case R.id.cancel_download:
            {
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentItemUrl());
                }
                break;
            }
            case R.id.delete:
            {
                if (cacheService != null)
                {
                    cacheService.delete(getCurrentItemUrl());
                }
                else
                {
                    Intent deleteIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentItemUrl());
                    startService(deleteIntent);
                }
                break;
            }
            case R.id.stop:
            {
                if (isServicePlayingPlaylist())
                {
                    Intent stopIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            }
            case R.id.rewind:
            {
                if (isServicePlayingPlaylist())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            cacheService.setPosition(currentItem.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }
            case R.id.preferences:
            {
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                break;
            }
            default:
                // Returns false only when neither the shared action bar handler nor the superclass
                // handles the item.
                if (!ActionBarHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item))
                {
                    result = false;
                }
        }

        return result;
    }

    @Override
    protected void onPause()
    {
        LifecycleTracker.onPause(this);
        
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
            case 0:
                DialogFactory.prepareDialog(dialog);
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoItem != null)
        {
            // The goto item is visible when the service holds this playlist and its current index
            // is set and differs from the track shown.
            if (playlist != null && audioService != null)
            {
                boolean servicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();

                gotoItem.setVisible(servicePlaying && trackIndex != -1 && trackIndex != currentTrack);
            }
            else
            {
                gotoItem.setVisible(false);
            }
        }
        // Unlike updateOptionsMenu, this also requires downloadEnabled, so all three cache items
        // are hidden when downloads are off.
        if (downloadEnabled && cacheService != null && playlist != null)
        {
            String currentUrl = getCurrentItemUrl();
            AudioItem item = playlist.getItem(currentTrack);

            boolean canDownload = item != null && item.isRemote() && !cacheService.isCached(currentUrl);
            if (downloadItem != null)
            {
                downloadItem.setVisible(canDownload && isDownloadable(currentUrl));
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentUrl));
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(cacheService.isCached(getCurrentItemUrl()));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LifecycleTracker.onResume(this);
    }


    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored under the key that onCreate reads back.
        outState.putInt("Track", currentTrack);
    }

    @Override
    protected void onStart()
    {
        /*
        This is called when the Activity becomes visible to the user. This call is followed by a call
        to onResume() before the Activity becomes the foreground Activity on screen.
         */
        super.onStart();

        LifecycleTracker.onStart(this);

        // The playlist is fetched only when the activity has none yet, so one adopted from the
        // service is kept.
        if (playlist == null)
        {
            playlist = Podcast17346_PlaylistManager.getCurrentPlaylist();

            playlist = Podcast17346_PlaylistManager.getCurrentPlaylist();
        }
        
        if (playlist != null)
        {
            if (currentTrack != -1)
            {
                showTrack(currentTrack);
            }
            else
            {
                Intent startIntent = getIntent();
                
                if (startIntent != null)
                {
                    int trackToPlay = startIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackToPlay != -1)
                    {
                        showTrack(trackToPlay);
                    }
                }
            }
        }

        // Re-read on every start, so a change made in PodcastPreferences applies when the user
        // returns.
        playMode = PodcastPreferences.getPlayMode(this);

        // The pending flags are set before binding, so a second onStart before the callback does
        // not bind again.
        if (!serviceBound && !serviceBindPending)
        {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindPending)
        {
            cacheBindPending = true;
            Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The three receivers are registered only when their fields are null. onStop nulls them,
        // so each start registers them afresh.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Podcast17346_Episode$AudioServiceReceiver(this);
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (downloaderReceiver == null)
        {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev295341.app292358.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new Podcast17346_Episode$FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
            {
                registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new Podcast17346_Episode$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null)
            {
                registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Shows the cached or service position immediately. The connection callbacks refresh it
        // again once the services are bound.
        updateSeekBar();

        Analytics.trackScreen(this, "Podcast Episode");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The cache is saved while the cache service is still bound; the unbinding below clears
        // the reference. If the service is not bound, a SAVE_CACHE intent does the same.
        if (cacheService != null)
        {
            cacheService.saveCache("Podcast17346_cache.dat");
        }
        else
        {
            Intent saveIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", "Podcast17346_cache.dat");
            startService(saveIntent);
        }

        // unbindService is also called for a bind still pending. Afterwards all four flags are
        // false, so the next onStart binds again.
        if (serviceBound || serviceBindPending)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
            audioService = null;
        }
        if (cacheBound || cacheBindPending)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing the cached views makes the lazy lookups fetch them again after a restart.
        statusText = null;
        seekBar = null;
        
        LifecycleTracker.onStop(this);

        Analytics.endSession(this);
    }

    /**
     * With its own playlist, the screen loads it into an empty service, adopts an identical one,
     * and replaces a different one only when that is not preparing, playing or paused. Without
     * one, it adopts the service's playlist when the service plays podcasts (player type 2) and
     * that playlist names this activity.
     */
    static final class AudioServiceConnection implements ServiceConnection {
        final Podcast17346_Episode episode;

        AudioServiceConnection(Podcast17346_Episode episode) {
            this.episode = episode;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder, and its service must be an AudioService, or the
            // casts throw ClassCastException.
            episode.audioService = (AudioService) ((ServiceBinder) service).getService();
            if (episode.audioService != null) {
                episode.serviceBound = true;
                // The seek bar is updated as soon as the service is known. The playlist is
                // reconciled afterwards.
                episode.updateSeekBar();
                if (episode.playlist != null) {
                    Playlist servicePlaylist = episode.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.refreshPlaylist();
                    } else if (episode.playlist.isSamePlaylist(servicePlaylist)) {
                        episode.playlist = servicePlaylist;
                    } else if (!(servicePlaylist.getPlayerState() == PlayerState.Preparing || servicePlaylist.getPlayerState() == PlayerState.Playing || servicePlaylist.getPlayerState() == PlayerState.Paused)) {
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.refreshPlaylist();
                    }
                    // The menu is rebuilt because the goto item depends on which playlist the
                    // service now holds.
                    episode.invalidateOptionsMenu();
                    // Paused on the track shown: the time text blinks.
                    if (episode.playlist.getCurrentIndex() == episode.currentTrack && episode.audioService.getPlayerState() == PlayerState.Paused) {
                        AudioItem currentItem = episode.playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(episode.audioService.getCurrentItem())) {
                            episode.startTimeBlink();
                        }
                    }
                } else {
                    Playlist servicePlaylist = episode.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && episode.audioService.getPlayerType() == 2) {
                        String className2 = episode.getClass().getName();
                        // The service's playlist is adopted only when it names this activity,
                        // either by class name or by a title the class name contains. Its current
                        // track is then shown.
                        if (className2.equals(servicePlaylist.getClassName()) || className2.contains(servicePlaylist.getTitle())) {
                            episode.playlist = servicePlaylist;
                            episode.showTrack(episode.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the reference and flag are cleared; the screen's controls keep their last state
            // until the next update.
            episode.serviceBound = false;
            episode.audioService = null;
        }
    }

    /**
     * Loads this podcast's cache file, then shows the track's cache status and, unless the
     * service is on this track, its saved position.
     */
    static final class CacheServiceConnection implements ServiceConnection {
        final Podcast17346_Episode episode;

        CacheServiceConnection(Podcast17346_Episode episode) {
            this.episode = episode;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            episode.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            episode.cacheBound = true;
            if (episode.cacheService != null) {
                // Asks the service to load this podcast's cache file. AudioCacheServiceReceiver
                // refreshes the menu when the matching LOADED broadcast arrives.
                episode.cacheService.requestCache("Podcast17346_cache.dat");
                if (episode.playlist != null) {
                    AudioItem item = episode.playlist.getItem(episode.currentTrack);
                    if (item != null) {
                        episode.updateStatus(item.getUri());
                        // When the service is on this track, the saved position is not applied, so
                        // it does not overwrite the live position that updateSeekBar shows.
                        if (!(episode.audioService != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.currentTrack)) {
                            episode.updateSeekFromCache(item.getUri());
                        }
                    }
                    episode.updateOptionsMenu();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            episode.cacheBound = false;
            episode.cacheService = null;
        }
    }

    static final class PlayClickListener implements View.OnClickListener {
        final Podcast17346_Episode episode;

        PlayClickListener(Podcast17346_Episode episode) {
            this.episode = episode;
        }

        public void onClick(View view) {
            // Uses the play mode last read from preferences in onStart.
            episode.playItem(episode.playMode);
            Analytics.sendEvent("Podcast Episode", "Play", "Podcast17346");
        }
    }

    static final class PauseClickListener implements View.OnClickListener {
        final Podcast17346_Episode episode;

        PauseClickListener(Podcast17346_Episode episode) {
            this.episode = episode;
        }

        public void onClick(View view) {
            episode.pausePlayback();
        }
    }

    static final class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
        final Podcast17346_Episode episode;

        SeekChangeListener(Podcast17346_Episode episode) {
            this.episode = episode;
        }

        /**
         * While dragging only the time text follows the thumb; code that moves the bar is ignored.
         */
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only changes made by the user update the time text. The service itself is not asked
            // to seek until the thumb is released.
            if (fromUser) {
                episode.setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * On release the service seeks when it is on this track; the position is saved in the cache
         * either way, so a later play of this file starts there.
         */
        public void onStopTrackingTouch(SeekBar seekBar) {
            int position = seekBar.getProgress();
            // The service is told to seek only when it holds this playlist and is on the track
            // shown; otherwise only the saved position changes.
            if (episode.audioService != null && episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.currentTrack) {
                episode.audioService.seekTo(position);
            }
            if (episode.cacheService != null) {
                episode.cacheService.setPosition(episode.getCurrentItemUrl(), position);
            }
        }
    }

    /**
     * Moves the seek bar to the service position while the service plays or pauses this track,
     * again every second while playing.
     */
    static final class ProgressTicker implements Runnable {
        final Podcast17346_Episode episode;

        ProgressTicker(Podcast17346_Episode episode) {
            this.episode = episode;
        }

        public void run() {
            // The ticker runs while the service is playing or paused. In the paused case it makes
            // one last update and does not post itself again.
            if (episode.seekBar != null && episode.audioService != null && (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
                // The bar follows the service only when the service is on the track shown.
                // Otherwise the ticker only reschedules itself.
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
                // The ticker reposts itself every 1000 ms only while the service is playing.
                // Pausing or stopping ends the chain until updateSeekBar starts it again.
                if (episode.audioService.isPlaying()) {
                    episode.seekBar.postDelayed(episode.progressTicker, 1000);
                }
            }
        }
    }

    /**
     * Blinks the current time text on each ProgressTimer tick.
     */
    static final class ProgressHelper implements Runnable {
        final Podcast17346_Episode episode;

        ProgressHelper(Podcast17346_Episode episode) {
            this.episode = episode;
        }

        public void run() {
            if (episode.currentTimeText != null) {
                // The text toggles between VISIBLE and INVISIBLE. INVISIBLE keeps its space in the
                // layout, so nothing around it shifts while it blinks.
                episode.currentTimeText.setVisibility(episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * Posted 4.5 s after "deleted" is shown: puts back the playing or paused state, otherwise the
     * cache status of the track shown, and refreshes the options menu.
     */
    static final class ClearStatusTask implements Runnable {
        final Podcast17346_Episode$AudioCacheServiceReceiver receiver;

        ClearStatusTask(Podcast17346_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        public void run() {
            final Podcast17346_Episode episode = this.receiver.episode;
            // Checks run in order: a playing service wins, then a paused one, then the cached
            // status. When neither service is bound, the "deleted" text stays.
            if (episode.audioService != null && episode.audioService.isPlaying()) {
                episode.setStatus(CacheStatus.PLAYING);
            } else if (episode.audioService != null && episode.audioService.isPaused()) {
                episode.setStatus(CacheStatus.PAUSED);
            } else if (episode.cacheService != null) {
                episode.setStatus(episode.cacheService.getStatus(episode.getCurrentItemUrl()));
            }
            // The menu is refreshed so that delete disappears and download reappears for the
            // removed file.
            episode.updateOptionsMenu();
        }
    }
}
