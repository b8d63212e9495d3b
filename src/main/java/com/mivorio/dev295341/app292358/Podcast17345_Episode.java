/*
 * Drives the podcast episode screen. It shows one playlist track with its cache status and seek
 * position, and lets the user play, pause, stream, rewind, download, cancel or delete it through
 * buttons, a context menu and the options menu. onStart fetches the playlist, loads the track,
 * binds the audio and cache services and registers the three broadcast receivers. onStop saves the
 * cache file, unbinds and unregisters them, and sets the service fields back to null. trackIndex
 * is the shared key: getCurrentUrl maps it to the item URI that the cache and every receiver
 * compare against. Nested connections, listeners and runnables act on the activity's
 * package-visible fields.
 */
package com.mivorio.dev295341.app292358;

import android.os.IBinder;
import android.content.ComponentName;
import android.app.Dialog;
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

public class Podcast17345_Episode extends SherlockActivity {
	/**
	 * Shared by all instances and made once in the static block; here it only resolves the home
	 * button drawable.
	 */
	private static ResourceLookup themeHelper;
	
	static {
		themeHelper = new ResourceLookup();
	}
	
    /**
     * Stays -1 until onCreate looks up this activity's index; a negative index makes the action
     * bar show the app name instead.
     */
    int themeId = -1;
    /**
     * Index into playlist of the shown track, and -1 before any load. loadTrack sets it only after
     * the item is found, and onSaveInstanceState saves it under "Track".
     */
    int trackIndex = -1;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    SeekBar seekBar;
    /**
     * Found lazily by the receivers as well as here; it stays null when the layout has no
     * download_progress view.
     */
    ProgressBar downloadProgressBar;

    /**
     * Options menu items captured in onCreateOptionsMenu. They are null until the menu is first
     * built, and every method that toggles them checks for that.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Private and only assigned false here, so onCreateOptionsMenu takes the branch that removes
     * the share item.
     */
    private boolean shareMenuEnabled = false;

    /**
     * Filled from Podcast17345_PlaylistManager in onStart or onNewIntent, or taken from the audio
     * service when that service's playlist names this activity. While it is null, most actions do
     * nothing.
     */
    Playlist playlist;
    /**
     * Set by AudioServiceConnection3 and cleared on disconnect and in onStop, so every use is
     * guarded by a null check.
     */
    AudioService audioService;
    /**
     * Set by AudioCacheServiceConnection2 and cleared the same way; several actions send intents
     * to AudioCacheService instead while it is null.
     */
    AudioCacheService audioCache;
    /**
     * True from bindService until onStop, so onStart does not bind a second time while a
     * connection callback is pending.
     */
    private boolean audioServiceBinding;
    private boolean audioCacheBinding;
    private Podcast17345_Episode$AudioServiceReceiver audioServiceReceiver;
    private Podcast17345_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast17345_Episode$AudioCacheServiceReceiver audioCacheReceiver;
    boolean audioServiceBound;
    boolean audioCacheBound;
    boolean audioCacheFlag;
    /**
     * Default until onStart reads the preference. In STREAM mode an uncached remote item is
     * streamed; otherwise playTrack downloads it first and plays it when done.
     */
    PlayMode playMode = PlayMode.STREAM;

    final Handler handler = new Handler();
    /**
     * The buttons container switches between this listener and the pause listener in
     * setPlayPauseVisibility; the play button always uses this one.
     */
    private PlayClickListener5 playClickListener = new PlayClickListener5(this, (byte) 0);
    private PauseClickListener4 pauseClickListener = new PauseClickListener4(this, (byte) 0);

    /**
     * Each connection holds this activity and writes the service field, the bound flag and the
     * playlist when its service arrives.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection3(this);
    private ServiceConnection audioCacheServiceConnection = new AudioCacheServiceConnection2(this);
    /**
     * Built in the constructor around TimerTickListener; startTimeBlink and stopTimeBlink run it
     * so the time text blinks while paused.
     */
    private ProgressTimer progressTimer;
    /**
     * One shared instance, so every postDelayed call posts the same runnable; it posts itself
     * again each second while the service is playing.
     */
    Runnable progressUpdater = new ProgressUpdater3(this);

    /**
     * Looks the seek bar up only when the field is null; onStop clears the field, so the first
     * call after a restart finds the view again.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null)  seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Example: a cache status of DOWNLOADED returns DOWNLOADED, while NONE, or no bound cache,
     * returns defaultValue such as PLAYING.
     */
    final CacheStatus resolveDownloadState(String url, CacheStatus defaultValue) {
        CacheStatus state;
        if (audioCache != null) {
            state = audioCache.getStatus(url);
        } else   {
            state = CacheStatus.NONE;
        }
        if (state == CacheStatus.NONE) state = defaultValue;
        return state;
    }

    public Podcast17345_Episode() {
        // The timer exists from construction, before onCreate, so the blink methods can use it at
        // any point in the lifecycle.
        progressTimer = new ProgressTimer(new TimerTickListener(this));
    }

    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        // finish() is called directly instead of the superclass handler, after the lifecycle
        // tracker is told.
        finish();
    }

    /**
     * Shows the item at position: its texts, its cache status and its saved position. With a bound
     * service it also mirrors the player's state as AudioServiceReceiver does. A null playlist or
     * item returns early and leaves trackIndex and the screen unchanged.
     */
    void loadTrack(int position) {
        if (playlist == null) return;

        AudioItem item = playlist.getItem(position);
        if (item == null) return;

        // trackIndex changes only after the item is known to exist, so getCurrentUrl then returns
        // this item's URI.
        trackIndex = position;

        String title = item.getTitle();
        String description = item.getDescription();

        String dateText = "";
        // A date that DateParser cannot parse is shown as it is given; a parsed one becomes
        // relative text such as "ago" wording, with one minute (60 * 1000 ms) as the smallest
        // unit.
        if (item.getDate() != null && item.getDate().length() > 0) {
            Date releaseDate = DateParser.parse(item.getDate());
            Date currentDate = new Date();
            if (releaseDate != null) {
                dateText = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(), currentDate.getTime(),
                    60 * 1000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = item.getDate();
            }
        }

        TextView view = (TextView)findViewById(R.id.title_text);
        if (view != null)   view.setText(title);

        view = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // trackIndex is 0-based, so the first of 12 items is shown as 1 of 12 through the
            // x_of_y string.
            String playlistCountText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
            if (view != null)   {
                view.setText(playlistCountText);
                view.setVisibility(View.VISIBLE);
            }
        } else   {
            if (view != null)   view.setVisibility(View.GONE);
        }

        view = (TextView)findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (view != null)   {
                view.setText(dateText);
                view.setVisibility(View.VISIBLE);
            }
        } else   {
            if (view != null)   view.setVisibility(View.GONE);
        }

        view = (TextView)findViewById(R.id.description_text);
        if (view != null)   {
            if (description != null)   {
                view.setText(description);
            } else   {
                view.setText(getString(R.string.no_description));
            }
        }

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View separator = findViewById(R.id.artist_line);
        TextView artistView = (TextView)findViewById(R.id.artist_text);
        // A null artist becomes empty, which hides the heading, the separator line and the artist
        // text together.
        String artist = item.getArtist() != null ? item.getArtist() : "";
        if (artist.length() > 0) {
            if (artistHeading != null)   artistHeading.setVisibility(View.VISIBLE);
            if (separator != null)   separator.setVisibility(View.VISIBLE);
            if (artistView != null)   {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        } else   {
            if (artistHeading != null)   artistHeading.setVisibility(View.GONE);
            if (separator != null)   separator.setVisibility(View.GONE);
            if (artistView != null)   artistView.setVisibility(View.GONE);
        }

        // item.getUri() is the same key getCurrentUrl returns for the shown track, and the cache is
        // looked up by it.
        updateDownloadStatus(item.getUri());
        updateProgressFromCache(item.getUri());

        // item.getDuration() is scaled by 1000 to the seek bar's units, so 90 gives a max of 90000. A value
        // of 0 or less leaves the total time and the max unchanged.
        if (item.getDuration() > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(item.getDuration()));

            if (getSeekBar() != null)   seekBar.setMax(item.getDuration() * 1000);
        }

        // Menu visibility is refreshed after the cache status, and both updates do nothing until
        // onCreateOptionsMenu has captured the items.
        updateGotoMenuItem();
        updateMenuItems();

        // Unlike AudioServiceReceiver, this reads the player's state without checking which track
        // it is on, so the buttons and status follow the player even when it is on another item.
        if (audioService != null)   {
            boolean playing = audioService.isPlaying();
            setPlayPauseVisibility(playing);

            PlayerState state = audioService.getPlayerState();
            if (state == PlayerState.Playing)   {
                updateSeekBar();
                stopTimeBlink();
                setDownloadStatus(resolveDownloadState(getCurrentUrl(), CacheStatus.PLAYING));
            } else if (state == PlayerState.Paused)   {
                startTimeBlink();
                setDownloadStatus(CacheStatus.PAUSED);
            } else if (state == PlayerState.Stopped)   {
                resetProgress();
                stopTimeBlink();
                setDownloadStatus(resolveDownloadState(getCurrentUrl(), CacheStatus.STOPPED));
            } else if (state == PlayerState.Preparing)   {
                stopTimeBlink();

                if (playlist != null)   {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)   {
                        // Shows "buffering" only for items where isRemote() holds whose URL the cache
                        // does not accept through isCached(), or when no cache is bound.
                        if (currentItem.isRemote() && (audioCache == null || !audioCache.isCached(currentItem.getUri())))   {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }

        // The analytics category includes the activity title resolved from themeId, and the label
        // is the track title.
        String activity = ActionBarHelper.getActivityTitle(this, themeId);
        Analytics.sendEvent("Podcast (" + activity + ")", "Show Track", title);
    }

    void startAudioService(Intent intent) {
        // The service is started before it is bound so that it keeps running after unbinding. When
        // it is already bound, updateSeekBar runs now; otherwise AudioServiceConnection3 calls it
        // on connect.
        startService(intent);
        if (!audioServiceBound)   {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, 0x1);
        } else   {
            updateSeekBar();
        }
    }

    /**
     * Ids already in the menu are skipped, so repeated calls add one entry per action; group and
     * order are both 0.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, stringId);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other status shows the text that
     * status.getLabel(this) gives.
     */
    void setDownloadStatus(CacheStatus status) {
        if (statusView == null)   statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null)  {
            if (status != CacheStatus.STOPPED && status != CacheStatus.READY)   {
                statusView.setText(status.getLabel(this));
            } else   {
                statusView.setText("");
            }
        }
    }

    /**
     * Starts playback of trackIndex. The service receives the playlist before any PLAY intent is
     * sent. The item's flags choose the path: play directly, do nothing, or for isRemote() items play
     * from cache, stream, or start a download that plays when finished.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist == null)   return;

        // Returns silently when playlist.isValidIndex rejects trackIndex.
        if (!playlist.isValidIndex(trackIndex))   return;

        if (audioService != null)   {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)   return;
        
        // Assets and local files skip the cache: they play from the seek bar's position in
        // milliseconds, and that position is also stored as the cache position for the URI.
        if (item.isAsset() || item.isLocalFile())   {
            Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);

            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPosition);

            if (audioCache != null)   {
                audioCache.setPosition(item.getUri(), seekPosition);
            }

            setDownloadStatus(CacheStatus.PLAYING);

            startAudioService(playIntent);
        } else if (item.isLiveStream()) {
            return;
        } else if (item.isRemote())   {
            // Checks run in this order: a cached file plays, then STREAM mode streams, then
            // canDownload allows download-and-play. A remote item that passes none of them does
            // nothing.
            if (audioCache != null)   {
                if (audioCache.isCached(item.getUri()))   {
                    // Cached, so play it
                    Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);

                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPosition);

                    audioCache.setPosition(item.getUri(), seekPosition);

                    // When the service is already on this URL and isStreaming() holds, the status reads
                    // STREAMING instead of PLAYING.
                    if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming())   {
                        setDownloadStatus(CacheStatus.STREAMING);
                    } else  {
                        setDownloadStatus(CacheStatus.PLAYING);
                    }

                    startAudioService(playIntent);
                } else if (playMode == PlayMode.STREAM)  {
                    // Stream
                    Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);

                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPosition);

                    audioCache.setPosition(item.getUri(), seekPosition);

                    // This mirrors the cached case: PLAYING when the service is on this URL and
                    // already plays a local copy, STREAMING otherwise.
                    if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile())   {
                        setDownloadStatus(CacheStatus.PLAYING);
                    } else  {
                        setDownloadStatus(CacheStatus.STREAMING);
                    }

                    startAudioService(playIntent);
                } else if (canDownload(item.getUri()))  {
                    // Download, then play
                    String url = item.getUri();
                    if (url != null && url.length() > 0)   {
                        if (StorageChecker.isExternalStorageAvailable())   {
                            // The current seek position is stored before the download starts, so
                            // the later autoplay can begin from that point.
                            audioCache.setPosition(item.getUri(), getSeekPosition());

                            // The third argument true asks for playback when the download is done,
                            // as the Download and play menu entry does with AUTOPLAY; a false
                            // return shows a toast.
                            if (!audioCache.download(url, false, true))   {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else   {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else   {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. A tap on the buttons container follows the visible
     * button: true shows pause, and a tap then pauses.
     */
    void setPlayPauseVisibility(boolean isPlaying) {
        if (playButton == null)   playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)   pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)   buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)   buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null)   playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)   pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false when no cache is bound. Otherwise it is true for every status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING; for example, NONE, ERROR or CANCELLED allow a new
     * download.
     */
    private boolean canDownload(String url) {
        boolean result = false;
        if (audioCache != null)   {
            CacheStatus state = audioCache.getStatus(url);
            result = (state == CacheStatus.QUEUED || state == CacheStatus.DOWNLOADING || state == CacheStatus.DOWNLOADED || state == CacheStatus.PLAYING) ? false : true;
        }
        return result;
    }

    /**
     * Requires a bound service and a playlist that accepts the service's getPlaylist() value. Unlike
     * isCurrentTrackActive, it does not compare against the shown trackIndex.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only for QUEUED or DOWNLOADING; the context menu and options menu use it to offer
     * Cancel.
     */
    private boolean isDownloadQueued(String url) {
        boolean result = false;
        if (audioCache != null)   {
            CacheStatus state = audioCache.getStatus(url);
            result = (state == CacheStatus.QUEUED || state == CacheStatus.DOWNLOADING) ? true : false;
        }
        return result;
    }

    /**
     * Adds to isCurrentTrackPlaying the check that the service's getTrackIndex() equals the shown trackIndex.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.getTrackIndex() == trackIndex;
    }

    /**
     * Null and empty are rejected first, because getCurrentUrl returns "" when no item is shown
     * and an empty broadcast extra would otherwise match it.
     */
    final boolean isCurrentTrack(String url) {
        return url != null && url.length() > 0 && url.equals(getCurrentUrl());
    }

    /**
     * Uses the same test as isCurrentTrackActive: PAUSED is recorded in the cache before the PAUSE
     * intent goes out, and nothing is sent while the player is on another track or playlist.
     */
    final void pausePlayback() {
        if (audioService != null && playlist != null)   {
            boolean isCurrentTrackActive = (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex);
            if (isCurrentTrackActive)   {
                if (audioCache != null)   {
                    audioCache.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
                }

                Intent pauseIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * The status view is found lazily, and onStop clears it.
     */
    final void setStatusText(String text) {
        if (statusView == null)   statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null)   statusView.setText(text);
    }

    /**
     * Returns the seek bar's progress in milliseconds, or 0 without a seek bar, so playback then
     * starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)   {
            return seekBar.getProgress();
        } else   {
            return 0;
        }
    }

    /**
     * Without a bound cache, the status line is left as it was.
     */
    final void updateDownloadStatus(String url) {
        if (audioCache != null)   {
            CacheStatus status = audioCache.getStatus(url);
            setDownloadStatus(status);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex; isCurrentTrack and the
     * receivers then match nothing.
     */
    final String getCurrentUrl() {
        if (playlist != null)   {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)   return item.getUri();
        }
        return "";
    }

    /**
     * A stored position of 0 or less puts the seek bar back at the start.
     */
    final void updateProgressFromCache(String url) {
        if (audioCache != null)   {
            int cachedPosition = audioCache.getPosition(url);
            if (cachedPosition > 0)   {
                if (getSeekBar() != null)   {
                    seekBar.setProgress(cachedPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(cachedPosition));
                }
            } else {
                resetProgress();
            }
        }
    }

    /**
     * The go-to item shows only while the service holds this playlist and its current index
     * differs from the shown track. invalidateOptionsMenu runs only when the visibility actually
     * changes.
     */
    final void updateGotoMenuItem() {
        if (gotoCurrentItem != null)   {
            boolean visible = gotoCurrentItem.isVisible();
            boolean currentTrack = (audioService != null && trackIndex != -1 && isCurrentTrackPlaying()) &&
                (playlist != null && playlist.getCurrentIndex() != trackIndex);
            if (visible != currentTrack)   {
                gotoCurrentItem.setVisible(currentTrack);
                invalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)   totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)   totalTimeView.setText(text);
    }

    /**
     * Follows the rules of onPrepareOptionsMenu, but Cancel requires DOWNLOADING, not QUEUED, and
     * shareEnabled is not checked. The menu is redrawn only when some visibility changed.
     */
    final void updateMenuItems() {
        boolean change = false;

        if (audioCache != null && playlist != null)   {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            // canCache means a remote item that is not yet cached; Download and Cancel need it,
            // while Delete depends only on the file being cached.
            boolean canCache = (item != null && item.isRemote() && (!audioCache.isCached(url)));
            if (downloadItem != null)   {
                boolean visible = downloadItem.isVisible();
                boolean download = (canCache && canDownload(url));
                if (visible != download)   {
                    downloadItem.setVisible(download);
                    change = true;
                }
            }
            if (cancelDownloadItem != null)   {
                boolean visible = cancelDownloadItem.isVisible();
                boolean cancel = (canCache &&
                    (audioCache != null && audioCache.getStatus(url) == CacheStatus.DOWNLOADING));
                if (visible != cancel)   {
                    cancelDownloadItem.setVisible(cancel);
                    change = true;
                }
            }
            if (deleteItem != null)   {
                boolean visible = deleteItem.isVisible();
                boolean delete = (audioCache.isCached(getCurrentUrl()));
                if (visible != delete)   {
                    deleteItem.setVisible(delete);
                    change = true;
                }
            }
        } else   {
            // Without a cache or a playlist, all three items hide, and only the ones that were
            // visible count as a change.
            if (downloadItem != null)   {
                if (downloadItem.isVisible())   {
                    downloadItem.setVisible(false);
                    change = true;
                }
            }
            if (cancelDownloadItem != null)   {
                if (cancelDownloadItem.isVisible())   {
                    cancelDownloadItem.setVisible(false);
                    change = true;
                }
            }
            if (deleteItem != null && deleteItem.isVisible())   {
                deleteItem.setVisible(false);
                change = true;
            }
        }

        if (change)   invalidateOptionsMenu();
    }

    final void setCurrentTimeText(String text) {
        if (currentTimeView == null)   currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)   currentTimeView.setText(text);
    }

    /**
     * Finds the seek bar directly rather than through getSeekBar, with the same effect. The time
     * text resets to 0:00 even when no seek bar exists.
     */
    final void resetProgress() {
        if (seekBar == null)   {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)   seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * The seek bar is always looked up again, and nothing happens while no service is bound.
     * Service values (isPrepared() and the shown track active) take priority over the cached position. Max
     * and total both come from getDuration(). While isPlaying() holds, progressUpdater is posted 1000 ms later.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) return;

        boolean isCurrentTrackActive = (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex);

        if (audioService != null && audioService.isPrepared() && isCurrentTrackActive)   {
            // The service's duration in milliseconds replaces the max of duration * 1000 that
            // loadTrack set from the item.
            seekBar.setMax(audioService.getDuration());

            int seekPosition = audioService.getPosition();
            if (seekPosition > 0)   {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
            } else   {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int totalMillis = audioService.getDuration();
            if (totalMillis > 0)   {
                setTotalTimeText(TimeFormatter.formatMillis(totalMillis));
            } else   {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying())   {
                // The first update is posted a second later on the seek bar; ProgressUpdater3 then
                // posts itself again for as long as playback continues.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else   {
            AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

            // Can we set a current position, based on what's in the cache,
            // to start things off?
            if (audioCache != null && item != null)   {
                int cachedPosition = audioCache.getPosition(item.getUri());
                if (cachedPosition > 0)   {
                    seekBar.setProgress(cachedPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(cachedPosition));
                } else   {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else   {
                // Without a cache or an item, only the bar resets, and the time text keeps its
                // last value.
                seekBar.setProgress(0);
            }
        }

        // A new listener is set on every call and replaces the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekListener3(this));

        // Pause shows only while the service reports isPlaying() for the shown track.
        boolean isPlaying = (audioService != null && audioService.isPlaying() && isCurrentTrackActive);
        setPlayPauseVisibility(isPlaying);
    }

    /**
     * ProgressTimer ticks run TimerTickListener, which toggles the current time text so it blinks
     * while paused.
     */
    final void startTimeBlink() {
        if (progressTimer != null)   {
            progressTimer.start();
        }
    }

    /**
     * After stopping, the text is left visible so a tick that hid it is undone. Nothing happens
     * until currentTimeView has been found by setCurrentTimeText.
     */
    final void stopTimeBlink() {
        if (progressTimer != null && currentTimeView != null)   {
            progressTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Stop
            case 17:
                // Stop goes out whenever the service holds this playlist, whichever track it is
                // on.
                if (isCurrentTrackPlaying())   {
                    Intent stopIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;

            // Pause
            case 16:
                if (isCurrentTrackActive())   pausePlayback();
                break;

            // Play
            case 15:
                // Play uses the mode from preferences, read in onStart.
                playTrack(playMode);

                Analytics.sendEvent("Podcast Episode", "Play", "Podcast17345");
                break;

            // Stream
            case 14:
                // Stream forces STREAM mode whatever the preference is, so an uncached remote item
                // is streamed rather than downloaded.
                playTrack(PlayMode.STREAM);

                Analytics.sendEvent("Podcast Episode", "Play", "Podcast17345");
                break;

            // Rewind
            case 18:
                // Seeks the service to 0 and stores 0 as the cached position of the playlist's getCurrentItem()
                // item, so a later play starts at the beginning. The seek bar resets only when the
                // service is on the shown track.
                if (isCurrentTrackPlaying())   {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null)   {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)   {
                            audioCache.setPosition(currentItem.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive())   {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;

            // Delete download
            case 19:
                if (audioCache != null)   {
                    audioCache.delete(getCurrentUrl());
                } else   {
                    // The DELETE intent carries the URL in FROM_URI, the same extra the cache
                    // broadcasts use.
                    Intent deleteIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                break;

            // Download
            case 12:
                if (audioCache != null)   {
                    // The third argument false downloads without autoplay; case 11 passes true.
                    audioCache.download(getCurrentUrl(), false, false);
                } else   {
                    Intent downloadIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;

            // Download and play
            case 11:
                if (audioCache != null)   {
                    audioCache.download(getCurrentUrl(), false, true);
                } else   {
                    Intent downloadIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }

                Analytics.sendEvent("Podcast Episode", "Play", "Podcast17345");
                break;

            // Cancel download
            case 13:
                if (audioCache != null)   {
                    audioCache.cancelDownload(getCurrentUrl());
                }
                break;

            default:
                // Ids this menu does not add go to the superclass, and its result is returned.
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast17345);

        Analytics.init(this);

        int statusTextColor = -1;
        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)   {
            try   {
                // If parseColor throws IllegalArgumentException, the status text keeps its default
                // color.
                statusTextColor = ColorParser.parseColor("#bebebe");
                statusText.setTextColor(statusTextColor);
            } catch (IllegalArgumentException e) {
            }
        }

        // Play, pause and the buttons container all open the same context menu on a long press,
        // and they share the two click listeners.
        if (playButton == null)   playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)   {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)   pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)   {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)   buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)   registerForContextMenu(buttonsView);

        // The index is looked up once; -1 marks it as not yet set.
        if (themeId == -1)   {
            themeId = ActionBarHelper.findActivityIndex(this, "com.mivorio.dev295341.app292358.Podcast17345");
        }

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)   {
            ActionBarHelper.setHomeButton(supportActionBar, true, themeHelper.getDrawableId(this, "button_grid"));

            if (themeId >= 0)   {
                ActionBarHelper.setTitle(supportActionBar, ActionBarHelper.getActivityTitle(this, themeId));
            } else   {
                ActionBarHelper.setTitle(supportActionBar, getString(R.string.app_name));
            }
        }

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)   BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17345_background_image);

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null)   {
            frostingView.setBackgroundColor(0x7F333333);
        }

        if (savedInstanceState != null)   {
            // trackIndex comes back from the "Track" value written by onSaveInstanceState; onStart
            // loads that track once a playlist is present.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)   {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1)   {
            Intent intent = getIntent();
            if (intent != null)   {
                // TRACK_INDEX is read from the launching intent, with -1 when it is absent;
                // loadTrack then finds no item and returns.
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast17345_PlaylistManager.getPlaylist();

                loadTrack(index);
            }
        }

        LifecycleTracker.onCreate(this);
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)  {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)   return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCache != null && playlist != null)   {
            AudioItem item = playlist.getItem(trackIndex);
            // A remote track that is not cached gets download, cancel, stream, pause and stop
            // choices; any other track gets play, pause and stop.
            boolean fileTrackDownloadable = (item != null && item.isRemote() && (!audioCache.isCached(getCurrentUrl())));

            if (fileTrackDownloadable)   {
                if (shareEnabled && canDownload(getCurrentUrl()))   {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isDownloadQueued(getCurrentUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String url = getCurrentUrl();

                boolean canStream = false;
                if (audioCache != null)   {
                    CacheStatus state = audioCache.getStatus(url);
                    // Stream is offered unless the status is STREAMING, DOWNLOADING, DOWNLOADED,
                    // PLAYING or PAUSED; for example, NONE, QUEUED or ERROR allow it.
                    canStream = (state == CacheStatus.STREAMING || state == CacheStatus.DOWNLOADING ||
                        state == CacheStatus.DOWNLOADED || state == CacheStatus.PLAYING ||
                        state == CacheStatus.PAUSED) ? false : true;
                }
                if (canStream)   {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive() && audioService.isPlaying())  {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))  {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else   {
                if (audioService != null)   {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying())  {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))  {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else   {
                    // With no service, isCurrentTrackActive is false, so the negation
                    // short-circuits and Play is always added.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }

            // Rewind needs a seek bar that has already been found and progress above 0.
            if (seekBar != null && seekBar.getProgress() > 0)   {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete appears whenever the file is cached, whichever branch ran above.
            if (audioCache.isCached(getCurrentUrl()))   {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog id 0 is built by DialogFactory and refreshed in onPrepareDialog; any other id
        // goes to the superclass.
        switch(id) {
            case 0:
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
        // Captures the items that updateMenuItems, updateGotoMenuItem and onPrepareOptionsMenu
        // toggle, then builds the share intent or removes the share item.
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);

        cancelDownloadItem = menu.findItem(R.id.cancel_download);

        deleteItem = menu.findItem(R.id.delete);

        if (shareMenuEnabled)   {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)   {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareProvider != null)   {
                    shareProvider.setShareHistoryFileName("share_history.xml");

                    String text = "";
                    String name = getTitle().toString();
                    if (playlist != null)   {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)   {
                            name = item.getTitle();

                            String artist = item.getArtist();
                            String album = item.getAlbum();
                            String date = item.getDate();

                            boolean hasArtist = (artist != null && artist.length() > 0);
                            boolean hasAlbum = (album != null && album.length() > 0);
                            boolean hasDate = (date != null && date.length() > 0);
                            // Example of the decorated title: artist A, album B and a parseable
                            // date give "Title (A, B, date)", and album alone gives "Title (B)". A
                            // date that does not parse is left out.
                            if (hasArtist || hasAlbum || hasDate)   {
                                name += " (";
                                if (hasArtist)   {
                                    name += artist;
                                    if (hasAlbum)   {
                                        name += ", " + album;
                                    }
                                    if (hasDate)   {
                                        Date releaseDate = DateParser.parse(date);
                                        if (releaseDate != null)    {
                                            name += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasAlbum)   {
                                    name += album;

                                    if (hasDate)   {
                                        Date releaseDate = DateParser.parse(date);
                                        if (releaseDate != null)    {
                                            name += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasDate)   {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null)    {
                                        name += DateUtils.formatDateTime(this, releaseDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                name += ")";
                            }

                            // Share text is the decorated title, a space, then the item's getUri()
                            // value. Without a playlist it is just the activity title.
                            text += name + " ";
                            String url = item.getUri();
                            text += url;
                        }
                    } else   {
                        text = name;
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // The text is wrapped in the listening_to string before it is shared as plain
                    // text.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));

                    shareProvider.setShareIntent(sendIntent);
                }
            }
        } else   {
            menu.removeItem(R.id.share);
        }

        // Common items are added after the share handling, on every menu build.
        ActionBarHelper.addCommonMenuItems(menuInflater, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Stops the blink timer and releases the background image's drawables and the reference to
        // the view.
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        if (progressTimer != null)   progressTimer.stop();
        if (backgroundImage != null)   {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent replaces getIntent(), so later onStart calls read its TRACK_INDEX. A null
        // from the playlist manager keeps the current playlist, and a missing index loads nothing.
        if (intent != null)   {
            setIntent(intent);

            Playlist newPlaylist = Podcast17345_PlaylistManager.getPlaylist();
            if (newPlaylist != null)   {
                playlist = newPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);

            if (index != -1)  {
                loadTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.download:
                if (audioCache != null)   {
                    audioCache.download(getCurrentUrl(), false, false);
                } else   {
                    Intent downloadIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;

            case R.id.cancel_download:
                if (audioCache != null)   {
                    // Cancel has no intent fallback, so it does nothing while the cache is
                    // unbound.
                    audioCache.cancelDownload(getCurrentUrl());
                }
                break;

            case R.id.delete:
                if (audioCache != null)   {
                    audioCache.delete(getCurrentUrl());
                } else   {
                    Intent deleteIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                break;

            case R.id.stop:
                if (isCurrentTrackPlaying())   {
                    Intent stopIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;

            case R.id.rewind:
                if (isCurrentTrackPlaying())   {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null)   {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)   {
                            audioCache.setPosition(currentItem.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive())   {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null)   {
                    int currentIndex = playlist.getCurrentIndex();
                    // A current index of -1 means the playlist has no current track, which is
                    // reported in a toast.
                    if (currentIndex != -1)   {
                        loadTrack(currentIndex);
                    } else   {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else   {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.preferences:
                {
                    Intent i = new Intent(this, PodcastPreferences.class);
                    startActivity(i);
                }
                break;

            default:
                if (!ActionBarHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item))   {
                    result = false;
                }
                break;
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
        if (id == 0)   DialogFactory.prepareDialog(dialog);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null)   {
            if (playlist != null && audioService != null)   {
                // Go-to shows only when the service holds an identical playlist whose current
                // index is set and differs from the shown track.
                boolean enabled = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(enabled && (currentIndex != -1) &&
                    (currentIndex != trackIndex));
            } else   {
                gotoCurrentItem.setVisible(false);
            }
        }

        // shareEnabled is static and starts true. When it is false, or when the cache or playlist
        // is missing, all three cache items hide.
        if (!shareEnabled || (audioCache == null || playlist == null))   {
            if (downloadItem != null)   downloadItem.setVisible(false);
            if (cancelDownloadItem != null)   cancelDownloadItem.setVisible(false);
            if (deleteItem != null)   deleteItem.setVisible(false);
        } else   {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canCache = (item != null && item.isRemote() && (!audioCache.isCached(url)));
            if (downloadItem != null)   downloadItem.setVisible(canCache && canDownload(url));
            // Unlike updateMenuItems, Cancel here also shows for QUEUED.
            if (cancelDownloadItem != null)   cancelDownloadItem.setVisible(canCache && isDownloadQueued(url));
            if (deleteItem != null)   deleteItem.setVisible(audioCache.isCached(getCurrentUrl()));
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved under the key that onCreate reads back after recreation.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        // Loads the track before binding, so the texts appear at once. Each service connection
        // then fills in status and position when its service arrives.
        super.onStart();

        LifecycleTracker.onStart(this);

        if (playlist == null)   {
            playlist = Podcast17345_PlaylistManager.getPlaylist();
            playlist = Podcast17345_PlaylistManager.getPlaylist();
        }

        // A trackIndex kept from earlier takes precedence over the intent's TRACK_INDEX; an intent
        // index of -1 leaves the screen as it is.
        if (playlist != null)   {
            if (trackIndex != -1)   {
                loadTrack(trackIndex);
            } else   {
                Intent intent = getIntent();
                if (intent != null)   {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)  {
                        loadTrack(index);
                    }
                }
            }
        }

        // The play mode is read again on each start, so a preference changed in PodcastPreferences
        // takes effect on return.
        playMode = PodcastPreferences.getPlayMode(this);

        // The binding flag prevents a second bind while the first connection is still pending;
        // onStop clears both flags.
        if (!audioServiceBound && !audioServiceBinding)   {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null,
                getApplicationContext(), AudioService.class);
            // Player type 2 is the value the receivers and AudioServiceConnection3 check before
            // they adopt state from the service.
            intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, 0x1);
        }

        if (!audioCacheBound && !audioCacheBinding)   {
            audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            bindService(intent, audioCacheServiceConnection, 0x1);
        }

        // Broadcast receivers

        if (audioServiceReceiver == null)   {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast17345_Episode$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)   registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null)   {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new Podcast17345_Episode$FileDownloaderReceiver(this);
            if (fileDownloaderReceiver != null)   registerReceiver(fileDownloaderReceiver, filter);
        }

        if (audioCacheReceiver == null)   {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast17345_Episode$AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null)   registerReceiver(audioCacheReceiver, filter);
        }

        // This can run before the service connects; updateSeekBar then returns at once, and the
        // connection calls it again.
        updateSeekBar();

        Analytics.trackScreen(this, "Podcast Episode");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves this podcast's cache file before unbinding, either directly or through a
        // SAVE_CACHE intent when no cache is bound.
        if (audioCache != null)   {
            audioCache.saveCache("Podcast17345_cache.dat");
        } else   {
            Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.SAVE_CACHE", null,
                getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", "Podcast17345_cache.dat");
            startService(intent);
        }

        // Unbinds even when only a bind is pending, and clears the flags so the next onStart binds
        // again.
        if (audioServiceBound || audioServiceBinding)   {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (audioCacheBound || audioCacheBinding)   {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCache = null;
        }

        if (audioServiceReceiver != null)   {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null)   {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null)   {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Lazily found views are dropped, so getSeekBar, setStatusText and setDownloadStatus look
        // them up again.
        statusView = null;
        seekBar = null;

        LifecycleTracker.onStop(this);

        Analytics.endSession(this);
    }

    /**
     * Static and never changed in this class, so the download entries in both menus depend only on
     * the cache state.
     */
    private static boolean shareEnabled = true;

    /**
     * With its own playlist, the screen loads it into an empty service, adopts an identical one,
     * and replaces a different one only when that is not preparing, playing or paused. Without
     * one, it adopts the service's playlist when the service plays podcasts (player type 2) and
     * that playlist names this activity.
     */
    static final class AudioServiceConnection3 implements ServiceConnection {
        final Podcast17345_Episode episode;

        AudioServiceConnection3(Podcast17345_Episode episode) {
            this.episode = episode;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, and its getService supplies the AudioService
            // instance.
            episode.audioService = (AudioService) ((ServiceBinder) service).getService();
            if (episode.audioService != null) {
                episode.audioServiceBound = true;
                // updateSeekBar runs before the playlists are reconciled, so its same-playlist
                // test still sees the service's earlier playlist.
                episode.updateSeekBar();
                if (episode.playlist != null) {
                    Playlist servicePlaylist = episode.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.refreshPlaylist();
                    } else if (episode.playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance makes both sides read the same playlist
                        // object.
                        episode.playlist = servicePlaylist;
                    } else if (!(servicePlaylist.getPlayerState() == PlayerState.Preparing || servicePlaylist.getPlayerState() == PlayerState.Playing || servicePlaylist.getPlayerState() == PlayerState.Paused)) {
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.refreshPlaylist();
                    }
                    // The menu is rebuilt so that the go-to item reflects the reconciled playlist.
                    episode.invalidateOptionsMenu();
                    // Paused on the track shown: the time text blinks.
                    if (episode.playlist.getCurrentIndex() == episode.trackIndex && episode.audioService.getPlayerState() == PlayerState.Paused) {
                        AudioItem currentItem = episode.playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(episode.audioService.getCurrentItem())) {
                            episode.startTimeBlink();
                        }
                    }
                } else {
                    Playlist servicePlaylist = episode.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && episode.audioService.getPlayerType() == 2) {
                        // The service playlist is adopted when its class name equals this
                        // activity's class name, or when the activity class name contains the
                        // playlist title.
                        String className2 = episode.getClass().getName();
                        if (className2.equals(servicePlaylist.getClassName()) || className2.contains(servicePlaylist.getTitle())) {
                            episode.playlist = servicePlaylist;
                            episode.loadTrack(episode.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag and the field are cleared; the binding flag stays as it is until
            // onStop.
            episode.audioServiceBound = false;
            episode.audioService = null;
        }
    }

    /**
     * Loads this podcast's cache file, then shows the track's cache status and, unless the
     * service is on this track, its saved position.
     */
    static final class AudioCacheServiceConnection2 implements ServiceConnection {
        final Podcast17345_Episode episode;

        AudioCacheServiceConnection2(Podcast17345_Episode episode) {
            this.episode = episode;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            episode.audioCache = (AudioCacheService) ((ServiceBinder) service).getService();
            episode.audioCacheBound = true;
            if (episode.audioCache != null) {
                // Asks for this podcast's cache file; its LOADED broadcast later refreshes the
                // menu through AudioCacheServiceReceiver.
                episode.audioCache.requestCache("Podcast17345_cache.dat");
                if (episode.playlist != null) {
                    AudioItem item = episode.playlist.getItem(episode.trackIndex);
                    if (item != null) {
                        episode.updateDownloadStatus(item.getUri());
                        // When the service is on this track its live position is used, so the
                        // cached position is applied only otherwise.
                        if (!(episode.audioService != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.trackIndex)) {
                            episode.updateProgressFromCache(item.getUri());
                        }
                    }
                    episode.updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            episode.audioCacheBound = false;
            episode.audioCache = null;
        }
    }

    static final class PlayClickListener5 implements View.OnClickListener {
        final Podcast17345_Episode episode;

        /**
         * The byte argument is ignored.
         */
        PlayClickListener5(Podcast17345_Episode episode, byte b) {
            this.episode = episode;
        }

        public void onClick(View view) {
            // Uses the preferred play mode, unlike the Stream context entry, which always streams.
            episode.playTrack(episode.playMode);
            Analytics.sendEvent("Podcast Episode", "Play", "Podcast17345");
        }
    }

    static final class PauseClickListener4 implements View.OnClickListener {
        final Podcast17345_Episode episode;

        /**
         * The byte argument is ignored.
         */
        PauseClickListener4(Podcast17345_Episode episode, byte b) {
            this.episode = episode;
        }

        public void onClick(View view) {
            episode.pausePlayback();
        }
    }

    static final class SeekListener3 implements SeekBar.OnSeekBarChangeListener {
        final Podcast17345_Episode episode;

        SeekListener3(Podcast17345_Episode episode) {
            this.episode = episode;
        }

        /**
         * While dragging only the time text follows the thumb; code that moves the bar is ignored.
         */
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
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
            if (episode.audioService != null && episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.trackIndex) {
                episode.audioService.seekTo(position);
            }
            if (episode.audioCache != null) {
                episode.audioCache.setPosition(episode.getCurrentUrl(), position);
            }
        }
    }

    /**
     * Moves the seek bar to the service position while the service plays or pauses this track,
     * again every second while playing.
     */
    static final class ProgressUpdater3 implements Runnable {
        final Podcast17345_Episode episode;

        ProgressUpdater3(Podcast17345_Episode episode) {
            this.episode = episode;
        }

        public void run() {
            // A missing seek bar or service, or a player that is neither playing nor paused, ends
            // the chain without an update.
            if (episode.seekBar != null && episode.audioService != null && (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
                if (episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.trackIndex) {
                    int position = episode.audioService.getPosition();
                    if (position > 0) {
                        episode.seekBar.setProgress(position);
                        episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        episode.seekBar.setProgress(0);
                        episode.setCurrentTimeText("0:00");
                    }
                }
                // Posts itself again only while playing, so a paused player gets a single update
                // and the chain stops.
                if (episode.audioService.isPlaying()) {
                    episode.seekBar.postDelayed(episode.progressUpdater, 1000);
                }
            }
        }
    }

    /**
     * Blinks the current time text on each ProgressTimer tick.
     */
    static final class TimerTickListener implements Runnable {
        final Podcast17345_Episode episode;

        TimerTickListener(Podcast17345_Episode episode) {
            this.episode = episode;
        }

        public void run() {
            if (episode.currentTimeView != null) {
                // INVISIBLE rather than GONE keeps the view's space, so the layout does not shift
                // with each blink.
                episode.currentTimeView.setVisibility(episode.currentTimeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }
}
