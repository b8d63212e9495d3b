/*
 * Shows one episode of a podcast playlist and controls its playback (AudioService) and its offline
 * copy (AudioCacheService). The shown episode is the playlist index currentTrack. Its URI, from
 * getCurrentFile(), is the key used for cache lookups and for matching service broadcasts. onStart
 * binds both services and registers the three receivers. onStop saves the cache file, unbinds,
 * unregisters and sets the service references back to null, so nearly every method checks the
 * services for null first. The status text, seek bar, play/pause buttons and menu items are
 * redrawn by showTrack, applyPlayerState, updateSeekBar and updateMenuItems. The receivers reach
 * these through the static entry points.
 */
package com.mivorio.dev295341.app292358;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

public class Podcast17339_Episode extends SherlockActivity {

    /**
     * Allows the download entries in the context menu and the download, cancel and delete options
     * items. Nothing in this class sets it to false.
     */
    private static boolean downloadEnabled = true;

    /**
     * Resolves the theme drawable named "button_grid" for the action bar home button in onCreate.
     */
    private static ResourceLookup themeResolver = new ResourceLookup();

    /**
     * -1 until onCreate finds the activity index, which is then used for the action bar title and
     * the analytics event label.
     */
    int themeId = -1;

    /**
     * -1 means no episode is shown. It is written by showTrack only after a playlist item was
     * found, and saved under "Track" across recreation.
     */
    int currentTrack = -1;

    /**
     * While false, onCreateOptionsMenu removes the share item instead of building a share intent.
     */
    private boolean shareEnabled = false;

    /**
     * Reloaded from PodcastPreferences on each onStart. The play button and context item 15 pass
     * it to playTrack.
     */
    PlayMode playbackMode = PlayMode.STREAM;

    /**
     * The same playlist object may be replaced by the service's instance when the two are the same
     * playlist (see EpisodeAudioServiceConnection).
     */
    Playlist playlist;

    /**
     * Null whenever the service is not bound. It is set by EpisodeAudioServiceConnection and
     * cleared in onStop and onServiceDisconnected.
     */
    AudioService audioService;

    /**
     * Null whenever the cache service is not bound. Methods that need it either skip their work or
     * start the service with an intent instead.
     */
    AudioCacheService audioCacheService;

    /**
     * Created with the activity, so it posts to the main thread. The cache receiver uses it to
     * schedule the reset of the deleted status.
     */
    final Handler handler = new Handler();

    private TextView totalTimeText;

    /**
     * The second constructor argument is ignored by both click listeners.
     */
    private EpisodePlayClickListener playClickListener = new EpisodePlayClickListener(this, (byte) 0);

    private EpisodePauseClickListener pauseClickListener = new EpisodePauseClickListener(this, (byte) 0);

    SeekBar seekBar;

    TextView currentTimeText;

    /**
     * The four options menu items are captured in onCreateOptionsMenu. They stay null until the
     * menu exists, and the update methods skip null items.
     */
    private MenuItem gotoCurrentTrackItem;

    private MenuItem downloadItem;

    private MenuItem cancelDownloadItem;

    private MenuItem deleteItem;

    private TextView statusText;

    /**
     * Looked up lazily by setDownloadProgress and hideDownloadProgress.
     */
    ProgressBar downloadProgress;

    private ImageView backgroundImage;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private View buttonsView;

    /**
     * Set just before bindService, so onStart does not bind twice while a connection is pending.
     * onStop unbinds when either this flag or audioServiceBound is set.
     */
    private boolean audioServiceBinding;

    /**
     * Set by the connection once the binder arrives. While true, startAndBindService skips binding
     * and only refreshes the seek bar.
     */
    boolean audioServiceBound;

    private Podcast17339_Episode$AudioServiceReceiver audioServiceReceiver;

    private Podcast17339_Episode$FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Same pending-bind guard for the cache service, paired with audioCacheBound.
     */
    private boolean audioCacheBinding;

    boolean audioCacheBound;

    private Podcast17339_Episode$AudioCacheServiceReceiver audioCacheReceiver;

    private ServiceConnection audioConnection = new EpisodeAudioServiceConnection(this);

    private ServiceConnection audioCacheConnection = new EpisodeAudioCacheConnection(this);

    boolean hasPendingSync;

    /**
     * Runs EpisodeTickerCallback to blink the elapsed time while paused. It is started by
     * startTimeBlink and stopped by stopTimeBlink and onDestroy.
     */
    private ProgressTimer progressTicker = new ProgressTimer(new EpisodeTickerCallback(this));

    /**
     * A single instance is posted on the seek bar, so each posting reuses the same runnable.
     */
    Runnable positionUpdater = new EpisodePositionUpdater(this);

    /**
     * Finds the seek bar on first use. onStop sets the field to null, so it is looked up again
     * after the next start.
     */
    final SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * An unbound cache counts as NONE. For example, with no cache status, showing PLAYING uses the
     * fallback PLAYING. With DOWNLOADED cached, DOWNLOADED is shown instead.
     */
    final CacheStatus resolveCacheStatus(String file, CacheStatus fallback) {
        CacheStatus state;
        if (this.audioCacheService != null) {
            state = this.audioCacheService.getStatus(file);
        } else {
            state = CacheStatus.NONE;
        }
        return state == CacheStatus.NONE ? fallback : state;
    }

    /**
     * Fills every text view for playlist index track, then syncs status, position, duration, menus
     * and buttons. If there is no playlist or no item at that index, nothing changes, including
     * currentTrack.
     */
    private void showTrack(int track) {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(track);
            if (item != null) {
                this.currentTrack = track;
                String title = item.getTitle();
                String description = item.getDescription();
                String dateText;
                if (item.getDate() != null && item.getDate().length() > 0) {
                    Date date = DateParser.parse(item.getDate());
                    Date now = new Date();
                    if (date != null) {
                        // The date is shown relative to now with one-minute resolution.
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000L, 327680).toString();
                    } else {
                        // A date string that DateParser cannot parse is shown as it is.
                        dateText = item.getDate();
                    }
                } else {
                    dateText = "";
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (this.currentTrack != -1 && this.playlist != null) {
                    // Track numbers are one-based: currentTrack 2 in a 5-item playlist gives
                    // x_of_y with 3 and 5.
                    String trackText = this.getString(R.string.x_of_y, Integer.valueOf(this.currentTrack + 1), Integer.valueOf(this.playlist.size()));
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }

                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    if (description != null) {
                        descriptionView.setText(description);
                    } else {
                        // A null description shows the no_description text. An empty one is shown
                        // as empty.
                        descriptionView.setText(this.getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                // A null artist is treated as empty, which hides the heading, the separator line
                // and the text.
                String artist = item.getArtist() != null ? item.getArtist() : "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // The cache status and saved position are shown first. The live player state below
                // can then override them when a service is bound.
                this.updateStatusFor(item.getUri());
                this.restoreProgress(item.getUri());
                // A duration of 0 or less keeps the previous total time and seek bar maximum.
                if (item.getDuration() > 0) {
                    this.setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
                    if (this.getSeekBar() != null) {
                        // Durations are in seconds but the seek bar works in milliseconds, so 95 s
                        // gives a maximum of 95000.
                        this.seekBar.setMax(item.getDuration() * 1000);
                    }
                }

                this.updateGotoItem();
                this.updateMenuItems();
                // Same handling as applyPlayerState, except that the paused blink only starts when
                // the player is paused on this very track.
                if (this.audioService != null) {
                    this.showPlayPauseButtons(this.audioService.isPlaying());
                    PlayerState state = this.audioService.getPlayerState();
                    if (state == PlayerState.Playing) {
                        this.updateSeekBar();
                        this.stopTimeBlink();
                        this.updateStatus(this.resolveCacheStatus(this.getCurrentFile(), CacheStatus.PLAYING));
                    } else if (state == PlayerState.Paused) {
                        if (this.isCurrentTrackActive()) {
                            this.startTimeBlink();
                            this.updateStatus(CacheStatus.PAUSED);
                        } else {
                            this.stopTimeBlink();
                        }
                    } else if (state == PlayerState.Stopped) {
                        this.resetProgress();
                        this.stopTimeBlink();
                        this.updateStatus(this.resolveCacheStatus(this.getCurrentFile(), CacheStatus.STOPPED));
                    } else if (state == PlayerState.Preparing) {
                        this.stopTimeBlink();
                        if (this.playlist != null) {
                            AudioItem current = this.playlist.getItem(this.currentTrack);
                            // "Buffering" is only shown for a remote item that is not in the
                            // cache. A cached or local item keeps its earlier status.
                            if (current != null && current.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isCached(current.getUri()))) {
                                this.setStatusText(this.getString(R.string.buffering));
                            }
                        }
                    }
                }

                // The event label is the activity title for themeId, wrapped as "Podcast (title)".
                Analytics.sendEvent("Podcast (" + ActionBarHelper.getActivityTitle(this, themeId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * startService comes first, so the service keeps running after this activity unbinds. Binding
     * with flag 1 (BIND_AUTO_CREATE) happens only once. Later calls just refresh the seek bar from
     * the bound service.
     */
    private void startAndBindService(Intent service) {
        this.startService(service);
        if (!this.audioServiceBound) {
            this.audioServiceBinding = true;
            this.bindService(service, this.audioConnection, 1);
        } else {
            this.updateSeekBar();
        }

    }

    /**
     * A context menu can be built more than once for the same menu, so an id that is already
     * present is not added again.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, resId);
        }

    }

    // Entry points used by the receivers and listeners of this screen
    static void changeTrack(Podcast17339_Episode episode, int track) {
        // Static entry points let the receivers and connections reach the private methods.
        episode.showTrack(track);
    }

    /**
     * The bar is visible (0) while progress is below the maximum and gone (8) once it reaches it.
     * For example, 40 of 100 shows the bar and 100 of 100 hides it.
     */
    static void setDownloadProgress(Podcast17339_Episode episode, int progress, int max) {
        if (episode.downloadProgress == null) {
            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
        }
        if (episode.downloadProgress != null) {
            episode.downloadProgress.setMax(max);
            episode.downloadProgress.setProgress(progress);
            episode.downloadProgress.setVisibility(progress < max ? 0 : 8);
        }
    }

    static void startPlayback(Podcast17339_Episode episode, Intent intent) {
        episode.startAndBindService(intent);
    }

    /**
     * Applies a player state broadcast for this track. Playing also refreshes the seek bar, which
     * starts the per-second position updates. Paused blinks the time. Stopped resets the position
     * to 0:00.
     */
    static void applyPlayerState(Podcast17339_Episode episode, PlayerState state) {
        episode.showPlayPauseButtons(state == PlayerState.Playing);
        if (state == PlayerState.Playing) {
            episode.updateSeekBar();
            episode.stopTimeBlink();
            // A more specific cache status, such as STREAMING, wins over the PLAYING fallback.
            episode.updateStatus(episode.resolveCacheStatus(episode.getCurrentFile(), CacheStatus.PLAYING));
        } else if (state == PlayerState.Paused) {
            episode.startTimeBlink();
            episode.updateStatus(CacheStatus.PAUSED);
        } else if (state == PlayerState.Stopped) {
            episode.resetProgress();
            episode.stopTimeBlink();
            episode.updateStatus(episode.resolveCacheStatus(episode.getCurrentFile(), CacheStatus.STOPPED));
        } else if (state == PlayerState.Preparing) {
            episode.stopTimeBlink();
            if (episode.playlist != null) {
                AudioItem item = episode.playlist.getItem(episode.currentTrack);
                if (item != null && item.isRemote() && (episode.audioCacheService == null || !episode.audioCacheService.isCached(item.getUri()))) {
                    episode.setStatusText(episode.getString(R.string.buffering));
                }
            }
        }
    }

    static void showStatus(Podcast17339_Episode episode, CacheStatus status) {
        episode.updateStatus(status);
    }

    static void play(Podcast17339_Episode episode, PlayMode playMode) {
        episode.playTrack(playMode);
    }

    /**
     * Nothing is saved without a file name, a cache service and a playlist. With an audio service,
     * its current position is stored together with the status. Without one, or when getPosition
     * returns -1, only the status is stored.
     */
    static void saveCacheStatus(Podcast17339_Episode episode, String file, CacheStatus status) {
        if (file != null && episode.audioCacheService != null && episode.playlist != null) {
            int position;
            if (episode.audioService != null) {
                position = episode.audioService.getPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                episode.audioCacheService.setPositionAndStatus(file, position, status);
            } else {
                episode.audioCacheService.setStatus(file, status);
            }
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other status shows its own label.
     */
    private void updateStatus(CacheStatus status) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            // The status view is looked up lazily, like the other views, because onStop sets it to
            // null.
            if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
                this.statusText.setText(status.getLabel(this));
            } else {
                this.statusText.setText("");
            }
        }

    }

    /**
     * Chooses how to play the shown item. Assets and local files play directly. A remote, non-live
     * item plays from the cache if it is cached, is streamed in STREAM mode, and is otherwise
     * downloaded with autoplay. A live stream, or an item that is none of these kinds, returns
     * without action.
     */
    private void playTrack(PlayMode playMode) {
        if (this.playlist != null && this.playlist.isValidIndex(this.currentTrack)) {
            if (this.audioService != null) {
                // The service gets this screen's playlist before the PLAY intent, so TRACK_INDEX
                // refers to the right list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.refreshPlaylist();
                this.audioService.setActive(true);
            }

            AudioItem item = this.playlist.getItem(this.currentTrack);
            if (item != null) {
                Intent intent;
                if (!item.isAsset() && !item.isLocalFile()) {
                    if (!item.isLiveStream() && item.isRemote()) {
                        if (this.audioCacheService != null) {
                            if (this.audioCacheService.isCached(item.getUri())) {
                                intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", this.currentTrack);
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                                // The seek bar's position, in milliseconds, becomes the start
                                // point. It is also stored as the cached position, so a cached
                                // copy resumes where the bar stands.
                                int position = this.getSeekPosition();
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", position);
                                this.audioCacheService.setPosition(item.getUri(), position);
                                // If the service is already streaming this same file, the status
                                // says STREAMING even though a cached copy exists.
                                if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().getUri()) && this.audioService.isStreaming()) {
                                    this.updateStatus(CacheStatus.STREAMING);
                                } else {
                                    this.updateStatus(CacheStatus.PLAYING);
                                }

                                this.startAndBindService(intent);
                            } else if (playMode == PlayMode.STREAM) {
                                intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", this.currentTrack);
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                                int position = this.getSeekPosition();
                                intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", position);
                                this.audioCacheService.setPosition(item.getUri(), position);
                                // Streaming mode shows PLAYING only when the service is already
                                // playing this file from a local copy.
                                if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().getUri()) && this.audioService.isPlayingLocalFile()) {
                                    this.updateStatus(CacheStatus.PLAYING);
                                } else {
                                    this.updateStatus(CacheStatus.STREAMING);
                                }

                                this.startAndBindService(intent);
                            } else if (this.canDownload(item.getUri())) {
                                String url = item.getUri();
                                if (url != null && url.length() > 0) {
                                    // Downloads need external storage. Without it, only a toast
                                    // appears.
                                    if (StorageChecker.isExternalStorageAvailable()) {
                                        this.audioCacheService.setPosition(item.getUri(), this.getSeekPosition());
                                        // The same download arguments as context item 11 (download
                                        // and play). A false return means the cache service did
                                        // not start the download.
                                        if (!this.audioCacheService.download(url, false, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", this.currentTrack);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                    int position = this.getSeekPosition();
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", position);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setPosition(item.getUri(), position);
                    }
                    this.updateStatus(CacheStatus.PLAYING);
                    this.startAndBindService(intent);
                }
            }
        }

    }

    /**
     * Shows exactly one of the play and pause buttons. Clicks on the surrounding buttons view go
     * to pause while playing and to play otherwise.
     */
    private void showPlayPauseButtons(boolean isPlaying) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Returns false when the cache service is unbound. Otherwise it allows a download unless the
     * status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
     */
    private boolean canDownload(String fileName) {
        boolean result = false;
        if (this.audioCacheService != null) {
            CacheStatus status = this.audioCacheService.getStatus(fileName);
            if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
                result = true;
            }
        }

        return result;
    }

    /**
     * True when the service holds the same playlist, whatever the player state or the track it is
     * on.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * A queued download counts as downloading, as does one in progress.
     */
    private boolean isDownloading(String fileName) {
        boolean result = false;
        if (this.audioCacheService != null) {
            CacheStatus status = this.audioCacheService.getStatus(fileName);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Hides the download bar, looking it up first if needed.
     */
    static void hideDownloadProgress(Podcast17339_Episode episode) {
        if (episode.downloadProgress == null) {
            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
        }
        if (episode.downloadProgress != null) {
            episode.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the service holds this playlist and is on the shown index. Seeking, pausing
     * and the live position depend on this check.
     */
    boolean isCurrentTrackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentTrack;
    }

    /**
     * An empty current file ("" when no item is shown) never matches, because empty names are
     * rejected first.
     */
    final boolean isCurrentFile(String fileName) {
        return fileName != null && fileName.length() > 0 && fileName.equals(this.getCurrentFile());
    }

    /**
     * PAUSED is written to the cache before the PAUSE intent is sent, so the saved status is
     * correct even if the screen stops before the broadcast arrives.
     */
    final void pausePlayback() {
        if (this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentTrack) {
            if (this.audioCacheService != null) {
                this.audioCacheService.setStatus(this.getCurrentFile(), CacheStatus.PAUSED);
            }

            this.startService(new Intent("com.mivorio.dev295341.app292358.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
        }

    }

    final void setStatusText(String text) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            this.statusText.setText(text);
        }

    }

    /**
     * The position is in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    final void updateStatusFor(String fileName) {
        if (this.audioCacheService != null) {
            this.updateStatus(this.audioCacheService.getStatus(fileName));
        }

    }

    /**
     * Returns "" rather than null when there is no playlist or no item at currentTrack.
     */
    final String getCurrentFile() {
        AudioItem item = this.playlist != null ? this.playlist.getItem(this.currentTrack) : null;
        return item != null ? item.getUri() : "";
    }

    /**
     * A saved position of 0 or less resets the bar and time to 0:00. With no cache service bound,
     * nothing changes.
     */
    final void restoreProgress(String currentFile) {
        if (this.audioCacheService != null) {
            int savedPosition = this.audioCacheService.getPosition(currentFile);
            if (savedPosition > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(savedPosition);
                this.setCurrentTime(TimeFormatter.formatMillis(savedPosition));
            } else {
                this.resetProgress();
            }
        }

    }

    /**
     * Hides the go-to item when there is no service, no shown track, a different playlist in the
     * service, or when the playlist's current index is already the shown track. The menu is only
     * invalidated when the visibility actually changes.
     */
    final void updateGotoItem() {
        boolean visibility = true;
        if (this.gotoCurrentTrackItem != null) {
            boolean visible = this.gotoCurrentTrackItem.isVisible();
            if (this.audioService == null || this.currentTrack == -1 || !this.isPlaylistPlaying()
                    || (this.playlist != null && this.playlist.getCurrentIndex() == this.currentTrack)) {
                visibility = false;
            }

            if (visible != visibility) {
                this.gotoCurrentTrackItem.setVisible(visibility);
                this.invalidateOptionsMenu();
            }
        }

    }

    private void setTotalTime(String totalTime) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeText != null) {
            this.totalTimeText.setText(totalTime);
        }

    }

    /**
     * Recomputes the download, cancel and delete items from the cache status and invalidates the
     * menu only if one of them changed. With no cache service or no playlist, all three are
     * hidden.
     */
    final void updateMenuItems() {
        boolean changed = false;
        if (this.audioCacheService != null && this.playlist != null) {
            String file = this.getCurrentFile();
            AudioItem item = this.playlist.getItem(this.currentTrack);
            boolean notCached = false;
            // Only a remote item missing from the cache can be downloaded or cancelled.
            if (item != null && item.isRemote() && !this.audioCacheService.isCached(file)) {
                notCached = true;
            }

            if (this.downloadItem != null) {
                boolean visible = this.downloadItem.isVisible();
                boolean show = notCached && this.canDownload(file);

                if (visible != show) {
                    this.downloadItem.setVisible(show);
                    changed = true;
                }
            }

            if (this.cancelDownloadItem != null) {
                boolean visible = this.cancelDownloadItem.isVisible();
                boolean show = false;
                // Cancel only appears for the DOWNLOADING status here. onPrepareOptionsMenu also
                // counts QUEUED through isDownloading.
                if (notCached && this.audioCacheService != null && this.audioCacheService.getStatus(file) == CacheStatus.DOWNLOADING) {
                    show = true;
                }

                if (visible != show) {
                    this.cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }

            if (this.deleteItem != null) {
                boolean visible = this.deleteItem.isVisible();
                // Delete follows whether the current file is cached, whatever the item kind.
                boolean show = this.audioCacheService.isCached(this.getCurrentFile());

                if (visible != show) {
                    this.deleteItem.setVisible(show);
                    changed = true;
                }
            }
        } else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }

            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed) {
            this.invalidateOptionsMenu();
        }

    }

    final void setCurrentTime(String currentTime) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeText != null) {
            this.currentTimeText.setText(currentTime);
        }

    }

    /**
     * Sets the position to 0 and the elapsed time to "0:00". The total time is left as it is.
     */
    final void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * The view is looked up again on each call. When the player is prepared on this track, bar,
     * time and duration come from the service. Otherwise the bar shows the cache's saved position,
     * or 0 if there is none.
     */
    final void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean active = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentTrack;
            if (this.audioService.isPrepared() && active) {
                // The service's duration is in milliseconds, matching the bar's millisecond
                // progress.
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }

                int duration = this.audioService.getDuration();
                if (duration > 0) {
                    this.setTotalTime(TimeFormatter.formatMillis(duration));
                } else {
                    this.setTotalTime("0:00");
                }

                if (this.audioService.isPlaying()) {
                    // Starts the position update chain one second later. EpisodePositionUpdater
                    // reposts itself while playing.
                    this.seekBar.postDelayed(this.positionUpdater, 1000L);
                }
            } else {
                AudioItem item;
                if (this.playlist != null) {
                    item = this.playlist.getItem(this.currentTrack);
                } else {
                    item = null;
                }

                if (this.audioCacheService != null && item != null) {
                    int position = this.audioCacheService.getPosition(item.getUri());
                    if (position > 0) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            // A new listener is installed on each refresh, replacing the old one.
            this.seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener(this));
            // The pause button only shows when the service is playing this very track.
            boolean isPlaying = this.audioService.isPlaying() && active;
            this.showPlayPauseButtons(isPlaying);
        }

    }

    /**
     * Starts the blink timer if it exists. stopTimeBlink ends it.
     */
    final void startTimeBlink() {
        if (this.progressTicker != null) {
            this.progressTicker.start();
        }

    }

    /**
     * Stopping also makes the time visible, because the blink may have left it INVISIBLE. This
     * only happens once the time view has been looked up.
     */
    final void stopTimeBlink() {
        if (this.progressTicker != null && this.currentTimeText != null) {
            this.progressTicker.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows the play button, even if the service is still playing another track.
     */
    static void showPlayButton(Podcast17339_Episode episode) {
        episode.showPlayPauseButtons(false);
    }

    @Override
    public void onBackPressed() {
        // Back closes this screen directly after the lifecycle tracker is told.
        LifecycleTracker.onBackPressed(this);
        this.finish();
    }

    /**
     * Handles the ids 11–19 that onCreateContextMenu adds. When the cache service is unbound,
     * downloads and deletes are sent to AudioCacheService as start intents instead of direct
     * calls. Any other id goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case 11:
                if (this.audioCacheService != null) {
                    // Download and play: the third argument is true here and false for plain
                    // download (12), matching the AUTOPLAY extra in the intent branches.
                    this.audioCacheService.download(this.getCurrentFile(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", this.getCurrentFile());
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
                    this.startService(intent);
                }

                Analytics.sendEvent("Podcast Episode", "Play", "Podcast17339");
                break;
            case 12:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentFile(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", this.getCurrentFile());
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                break;
            case 13:
                if (this.audioCacheService != null) {
                    // Cancel does nothing while the cache service is unbound.
                    this.audioCacheService.cancelDownload(this.getCurrentFile());
                }
                break;
            case 14:
                this.playTrack(PlayMode.STREAM);
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast17339");
                break;
            case 15:
                // Play uses the preference mode, so it may stream, download or play from the cache
                // (see playTrack).
                this.playTrack(this.playbackMode);
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast17339");
                break;
            case 16:
                if (this.isCurrentTrackActive()) {
                    this.pausePlayback();
                }
                break;
            case 17:
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }
                break;
            case 18:
                if (this.isPlaylistPlaying()) {
                    // Rewind seeks the service and clears the playlist's current item's saved
                    // position. The bar is only reset when that track is the one shown.
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem current = this.playlist.getCurrentItem();
                        if (current != null) {
                            this.audioCacheService.setPosition(current.getUri(), 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                break;
            case 19:
                if (this.audioCacheService != null) {
                    this.audioCacheService.delete(this.getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", this.getCurrentFile());
                    this.startService(intent);
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.podcast_episode_podcast17339);
        Analytics.init(this);
        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            try {
                // If the colour string cannot be parsed, the text keeps the layout's colour.
                statusView.setTextColor(ColorParser.parseColor("#bebebe"));
            } catch (IllegalArgumentException e) {
                // keep the default text color
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // The play button, pause button and buttons view all open the same context menu, built
            // by onCreateContextMenu.
            this.registerForContextMenu(this.playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        if (this.themeId == -1) {
            this.themeId = ActionBarHelper.findActivityIndex(this, "com.mivorio.dev295341.app292358.Podcast17339");
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setHomeButton(actionBar, true, Podcast17339_Episode.themeResolver.getDrawableId(this, "button_grid"));
            // A negative themeId means the activity was not found, so the app name is used as the
            // title.
            if (this.themeId >= 0) {
                ActionBarHelper.setTitle(actionBar, ActionBarHelper.getActivityTitle(this, this.themeId));
            } else {
                ActionBarHelper.setTitle(actionBar, this.getString(R.string.app_name));
            }
        }

        this.backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            BackgroundImageLoader.loadImage(this.backgroundImage, this.getResources(), R.drawable.podcast17339_background_image);
        }

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(2134061875);
        }

        if (savedInstanceState != null) {
            this.currentTrack = savedInstanceState.getInt("Track");
            // The track is only shown when a playlist is already set. Otherwise onStart shows it
            // after loading the playlist.
            if (this.playlist != null && this.currentTrack != -1) {
                this.showTrack(this.currentTrack);
            }
        }

        if (this.playlist != null && this.currentTrack == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast17339_PlaylistManager.getCurrentPlaylist();
                this.showTrack(track);
            }
        }

        LifecycleTracker.onCreate(this);
        // Volume keys control the music stream (3, AudioManager.STREAM_MUSIC) while this screen is
        // in front.
        this.setVolumeControlStream(3);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.audioCacheService != null && this.playlist != null) {
                AudioItem item = this.playlist.getItem(this.currentTrack);
                if (item != null && item.isRemote() && !this.audioCacheService.isCached(this.getCurrentFile())) {
                    // Download entries need downloadEnabled and a status that canDownload allows.
                    if (Podcast17339_Episode.downloadEnabled && this.canDownload(this.getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (this.isDownloading(this.getCurrentFile())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String file = this.getCurrentFile();

                    boolean canStream = false;
                    if (this.audioCacheService != null) {
                        CacheStatus status = this.audioCacheService.getStatus(file);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded, playing or paused.
                        if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED) {
                            canStream = true;
                        }
                    }

                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if (this.isCurrentTrackActive() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    // Stop applies to this track whether it is playing or paused.
                    if (this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (this.audioService != null) {
                    // Play is offered unless this very track is playing right now.
                    if (!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (this.isCurrentTrackActive() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                // Rewind is offered only when the bar has moved past 0.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                if (this.audioCacheService.isCached(this.getCurrentFile())) {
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
                dialog = DialogFactory.createDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu and keeps the four items that the update methods toggle. When
     * sharing is enabled, it builds a share text such as "Title (Artist, Album, date)" followed by
     * the item URI, passed through the listening_to format. The artist, album and date parts are
     * each optional.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = this.getSupportMenuInflater();
        mi.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    // Share history is kept in "share_history.xml" for this provider.
                    provider.setShareHistoryFileName("share_history.xml");
                    String shareText = "";
                    String activityTitle = this.getTitle().toString();
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(this.currentTrack);
                        if (item != null) {
                            String text = item.getTitle();
                            String artist = item.getArtist();
                            String album = item.getAlbum();
                            String date = item.getDate();
                            boolean hasArtist;
                            boolean hasAlbum;
                            if (artist != null && artist.length() > 0) {
                                hasArtist = true;
                            } else {
                                hasArtist = false;
                            }

                            if (album != null && album.length() > 0) {
                                hasAlbum = true;
                            } else {
                                hasAlbum = false;
                            }

                            boolean hasDate;
                            if (date != null && date.length() > 0) {
                                hasDate = true;
                            } else {
                                hasDate = false;
                            }

                            if (hasArtist || hasAlbum || hasDate) {
                                String details = text + " (";
                                Date parsed;
                                if (hasArtist) {
                                    details = details + artist;
                                    if (hasAlbum) {
                                        details = details + ", " + album;
                                    }

                                    if (hasDate) {
                                        parsed = DateParser.parse(date);
                                        if (parsed != null) {
                                            // Dates are formatted as an abbreviated date without
                                            // time, for example "Mar 5, 2012" in English locales.
                                            // A date that cannot be parsed is left out.
                                            details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasAlbum) {
                                    details = details + album;
                                    if (hasDate) {
                                        parsed = DateParser.parse(date);
                                        if (parsed != null) {
                                            details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }

                                if (hasDate && !hasArtist && !hasAlbum) {
                                    parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        details = details + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }

                                text = details + ")";
                            }

                            // The episode URI follows the text, separated by one space.
                            shareText = text + " " + item.getUri();
                        }
                    } else {
                        // With no playlist, the activity title is shared instead.
                        shareText = activityTitle;
                    }

                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, shareText));
                    provider.setShareIntent(intent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Shared items from ActionBarHelper are added after this screen's own items.
        ActionBarHelper.addCommonMenuItems(mi, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        if (this.progressTicker != null) {
            this.progressTicker.stop();
        }
        super.onDestroy();
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Playlist newPlaylist = Podcast17339_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.playlist = newPlaylist;
            }

            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                this.showTrack(track);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }
                break;
            case R.id.preferences:
                this.startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentFile(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", this.getCurrentFile());
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                break;
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFile());
                }
                break;
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    // The go-to item jumps to the playlist's current index. -1 means nothing is
                    // current, and the user gets a toast instead.
                    int current = this.playlist.getCurrentIndex();
                    if (current != -1) {
                        this.showTrack(current);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.rewind:
                if (this.isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem current = this.playlist.getCurrentItem();
                        if (current != null) {
                            this.audioCacheService.setPosition(current.getUri(), 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.delete(this.getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", this.getCurrentFile());
                    this.startService(intent);
                }
                break;
            default:
                handled = ActionBarHelper.handleMenuItem(this, item);
                if (!handled) {
                    handled = super.onOptionsItemSelected(item);
                }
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
            default:
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoCurrentTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int current = this.playlist.getCurrentIndex();
                this.gotoCurrentTrackItem.setVisible(samePlaylist && current != -1 && current != this.currentTrack);
            } else {
                this.gotoCurrentTrackItem.setVisible(false);
            }
        }

        // With downloadEnabled false, all three cache items are hidden even when the cache service
        // is bound.
        if (downloadEnabled && this.audioCacheService != null && this.playlist != null) {
            String file = this.getCurrentFile();
            AudioItem item = this.playlist.getItem(this.currentTrack);
            boolean notCached = false;
            if (item != null && item.isRemote() && !this.audioCacheService.isCached(file)) {
                notCached = true;
            }

            if (this.downloadItem != null) {
                this.downloadItem.setVisible(notCached && this.canDownload(file));
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(notCached && this.isDownloading(file));
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(this.audioCacheService.isCached(this.getCurrentFile()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", this.currentTrack);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        if (this.playlist == null) {
            this.playlist = Podcast17339_PlaylistManager.getCurrentPlaylist();
            this.playlist = Podcast17339_PlaylistManager.getCurrentPlaylist();
        }

        if (this.playlist != null) {
            // A track kept in the field or restored from saved state wins over the intent's
            // TRACK_INDEX.
            if (this.currentTrack != -1) {
                this.showTrack(this.currentTrack);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        this.showTrack(track);
                    }
                }
            }
        }

        this.playbackMode = PodcastPreferences.getPlayMode(this);

        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            // Binding with a START intent for player type 2 creates the service if needed (flag
            // 1). The connection then fills audioService.
            Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, 1);
        }

        if (!this.audioCacheBound && !this.audioCacheBinding) {
            this.audioCacheBinding = true;
            this.bindService(new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class), this.audioCacheConnection, 1);
        }

        // Each action listed here is handled in AudioServiceReceiver, except
        // NOW_PLAYING_TEXT_CHANGED, which it ignores.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Podcast17339_Episode$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app292358.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new Podcast17339_Episode$FileDownloaderReceiver(this);
            if (this.fileDownloaderReceiver != null) {
                registerReceiver(this.fileDownloaderReceiver, intentFilter);
            }
        }

        if (this.audioCacheReceiver == null) {
            // DOWNLOADED and ALREADY_IN_CACHE both go to the receiver's ready-to-play branch.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new Podcast17339_Episode$AudioCacheServiceReceiver(this);
            if (this.audioCacheReceiver != null) {
                registerReceiver(this.audioCacheReceiver, intentFilter);
            }
        }

        // If the service is not bound yet, this does nothing. The connection calls it again once
        // bound.
        this.updateSeekBar();
        Analytics.trackScreen(this, "Podcast Episode");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.audioCacheService != null) {
            this.audioCacheService.saveCache("Podcast17339_cache.dat");
        } else {
            Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", "Podcast17339_cache.dat");
            this.startService(intent);
        }

        // A pending bind is also unbound, so a connection that completes later does not outlive
        // the stopped screen.
        if (this.audioServiceBound || this.audioServiceBinding) {
            this.unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
            this.audioService = null;
        }

        if (this.audioCacheBound || this.audioCacheBinding) {
            this.unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
            this.audioCacheBinding = false;
            this.audioCacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.fileDownloaderReceiver != null) {
            this.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if (this.audioCacheReceiver != null) {
            this.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        // These views are looked up again on the next start.
        this.statusText = null;
        this.seekBar = null;
        LifecycleTracker.onStop(this);
        Analytics.endSession(this);
    }

    public static class EpisodePlayClickListener implements View.OnClickListener {
        final Podcast17339_Episode episode;

        public EpisodePlayClickListener(Podcast17339_Episode episode, byte unused) {
            this.episode = episode;
        }

        public void onClick(View view) {
            // Plays the shown track with the play mode loaded in onStart.
            Podcast17339_Episode.play(this.episode, this.episode.playbackMode);
            Analytics.sendEvent("Podcast Episode", "Play", "Podcast17339");
        }
    }

    public static class EpisodePauseClickListener implements View.OnClickListener {
        final Podcast17339_Episode episode;

        public EpisodePauseClickListener(Podcast17339_Episode episode, byte unused) {
            this.episode = episode;
        }

        public void onClick(View view) {
            // Pauses only when the service is on this very track (see pausePlayback).
            this.episode.pausePlayback();
        }
    }

    // Blinks the elapsed time while playback is paused; hasPendingSync is the blink phase.
    public static class EpisodeTickerCallback implements Runnable {
        final Podcast17339_Episode episode;

        public EpisodeTickerCallback(Podcast17339_Episode episode) {
            this.episode = episode;
        }

        /**
         * While the time view is missing, nothing happens and the phase stays where it is.
         */
        public void run() {
            if (this.episode.currentTimeText != null) {
                this.episode.currentTimeText.setVisibility(this.episode.hasPendingSync ? View.VISIBLE : View.INVISIBLE);
                this.episode.hasPendingSync = !this.episode.hasPendingSync;
            }
        }
    }

    // Moves the seek bar to the service position, again every second while playing.
    public static class EpisodePositionUpdater implements Runnable {
        final Podcast17339_Episode episode;

        public EpisodePositionUpdater(Podcast17339_Episode episode) {
            this.episode = episode;
        }

        /**
         * Updates only while the player is playing or paused, and only shows the position if the
         * player is on the shown track. The runnable reposts itself only while playing, so the
         * chain ends on pause or stop.
         */
        public void run() {
            if (this.episode.seekBar != null && this.episode.audioService != null
                    && (this.episode.audioService.isPlaying() || this.episode.audioService.isPaused())) {
                if (this.episode.isCurrentTrackActive()) {
                    int position = this.episode.audioService.getPosition();
                    // A position of 0 or less shows "0:00".
                    if (position > 0) {
                        this.episode.seekBar.setProgress(position);
                        this.episode.setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        this.episode.seekBar.setProgress(0);
                        this.episode.setCurrentTime("0:00");
                    }
                }
                if (this.episode.audioService.isPlaying()) {
                    this.episode.seekBar.postDelayed(this.episode.positionUpdater, 1000);
                }
            }
        }
    }

    // A drag seeks the player when it is on this track; the time and the cached position follow.
    public static class EpisodeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        final Podcast17339_Episode episode;

        public EpisodeSeekBarListener(Podcast17339_Episode episode) {
            this.episode = episode;
        }

        /**
         * Only user drags act here. Calls to setProgress from the updaters pass fromUser false and
         * are ignored. A drag while another track plays moves only the bar, the time and the
         * cached position.
         */
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser) {
                if (this.episode.isCurrentTrackActive()) {
                    this.episode.audioService.seekTo(progress);
                }
                this.episode.setCurrentTime(TimeFormatter.formatMillis(progress));
                if (this.episode.audioCacheService != null) {
                    this.episode.audioCacheService.setPosition(this.episode.getCurrentFile(), progress);
                }
            }
        }

        public void onStartTrackingTouch(SeekBar bar) {
        }

        public void onStopTrackingTouch(SeekBar bar) {
        }
    }

    public static class EpisodeAudioServiceConnection implements ServiceConnection {
        final Podcast17339_Episode episode;

        public EpisodeAudioServiceConnection(Podcast17339_Episode episode) {
            this.episode = episode;
        }

        /**
         * Stores the service and refreshes the seek bar, then reconciles playlists. Once the
         * playlist is settled, it refreshes the menu and starts the blink if the service is paused
         * on the shown track.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            this.episode.audioService = (AudioService) ((ServiceBinder) service).getService();
            if (this.episode.audioService != null) {
                this.episode.audioServiceBound = true;
                this.episode.updateSeekBar();
                if (this.episode.playlist != null) {
                    // An empty service takes this playlist; the same playlist is adopted; a
                    // different one is replaced only when it is not preparing, playing or paused.
                    Playlist svcPlaylist = this.episode.audioService.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                        this.episode.audioService.setPlaylist(this.episode.playlist);
                        this.episode.audioService.refreshPlaylist();
                    } else if (this.episode.playlist.isSamePlaylist(svcPlaylist)) {
                        this.episode.playlist = svcPlaylist;
                    } else if (svcPlaylist.getPlayerState() != PlayerState.Preparing
                            && svcPlaylist.getPlayerState() != PlayerState.Playing
                            && svcPlaylist.getPlayerState() != PlayerState.Paused) {
                        this.episode.audioService.setPlaylist(this.episode.playlist);
                        this.episode.audioService.refreshPlaylist();
                    }
                    // The go-to and download items depend on the service, so the menu is rebuilt.
                    this.episode.invalidateOptionsMenu();
                    // Paused on this very track: the elapsed time blinks.
                    if (this.episode.playlist.getCurrentIndex() == this.episode.currentTrack
                            && this.episode.audioService.getPlayerState() == PlayerState.Paused) {
                        AudioItem track = this.episode.playlist.getCurrentItem();
                        if (track != null && track.isSameAs(this.episode.audioService.getCurrentItem())) {
                            this.episode.startTimeBlink();
                        }
                    }
                } else {
                    // Without a playlist of its own, the screen takes the service's playlist when
                    // it plays podcasts and names this activity class.
                    Playlist svcPlaylist = this.episode.audioService.getPlaylist();
                    // Player type 2 is the type this screen starts the service with.
                    if (svcPlaylist != null && svcPlaylist.size() > 0 && this.episode.audioService.getPlayerType() == 2) {
                        String className = this.episode.getClass().getName();
                        // The service's playlist is adopted if its class name equals this
                        // activity's class name, or if its title appears in that class name. The
                        // screen then jumps to the service's current track.
                        if (className.equals(svcPlaylist.getClassName()) || className.contains(svcPlaylist.getTitle())) {
                            this.episode.playlist = svcPlaylist;
                            Podcast17339_Episode.changeTrack(this.episode, this.episode.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here. audioServiceBinding stays as it was, so onStart
            // does not bind again while it is set.
            this.episode.audioServiceBound = false;
            this.episode.audioService = null;
        }
    }

    // Loads the podcast's cache file, then restores the track's cache status and saved position.
    public static class EpisodeAudioCacheConnection implements ServiceConnection {
        final Podcast17339_Episode episode;

        public EpisodeAudioCacheConnection(Podcast17339_Episode episode) {
            this.episode = episode;
        }

        /**
         * Stores the service and marks it bound even if getService() returned null. It then asks
         * for the podcast's cache file, so LOADED can arrive later and refresh the menu.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            this.episode.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            this.episode.audioCacheBound = true;
            if (this.episode.audioCacheService != null) {
                this.episode.audioCacheService.requestCache("Podcast17339_cache.dat");
                if (this.episode.playlist != null) {
                    AudioItem item = this.episode.playlist.getItem(this.episode.currentTrack);
                    if (item != null) {
                        this.episode.updateStatusFor(item.getUri());
                        // A live position from the service is not overwritten.
                        if (!this.episode.isCurrentTrackActive()) {
                            this.episode.restoreProgress(item.getUri());
                        }
                    }
                    this.episode.updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // As with the audio service, audioCacheBinding is left unchanged here.
            this.episode.audioCacheBound = false;
            this.episode.audioCacheService = null;
        }
    }
}
