/*
 * Shows one episode from a podcast playlist and controls its playback and download through two
 * bound services. An AudioService plays tracks. An AudioCacheService downloads files and keeps a
 * status and a saved position for each URI. onStart binds both services and registers three
 * broadcast receivers. onStop saves the cache file, unbinds the services and unregisters the
 * receivers, so the service fields are set only from the connection callbacks until onStop.
 * showTrack picks a track into currentTrack and fills the views from the item, the cache and the
 * player state. The receivers and connection callbacks redraw parts of that screen as the services
 * report changes, and seek positions are copied into the cache so a track resumes where it was
 * left.
 */
package com.mivorio.dev295341.app292358;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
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

public class Podcast17344_Episode extends SherlockActivity {
    /**
     * Shared by all instances. onCreateContextMenu reads it before offering the two download
     * entries. onPrepareOptionsMenu reads it before showing any of the download, cancel and delete
     * items; when it is false, all three are hidden there.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Used only in onCreate, to look up the "button_grid" drawable by name for the action bar home
     * button.
     */
    private static ResourceLookup resourceLookup = new ResourceLookup();
    /**
     * Views below are looked up lazily on first use. statusText and seekBar are cleared in onStop,
     * so they are found again after a restart.
     */
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    SeekBar seekBar;
    TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Index into playlist of the episode on screen; -1 means none is chosen yet. It is set only by
     * showTrack or restored from the "Track" key saved in onSaveInstanceState.
     */
    int currentTrack = -1;

    /**
     * While false, onCreateOptionsMenu removes the share item instead of building a share intent.
     */
    private boolean shareEnabled = false;

    /**
     * Mode used by the play button and the play entry of the context menu. onStart reloads it from
     * PodcastPreferences, so a change made on the preferences screen applies when this screen
     * starts again.
     */
    PlayMode streamMode = PlayMode.STREAM;

    /**
     * Drives TimerCallback, which blinks the current time text while playback is paused.
     */
    private ProgressTimer progressTimer;
    /**
     * Posts ClearStatusRunnable 4.5 seconds after a deletion message, so "deleted" is shown only
     * briefly.
     */
    final Handler handler = new Handler();
    /**
     * The four menu items below are assigned in onCreateOptionsMenu and stay null until the menu
     * exists. Every method that changes their visibility checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;

    private MenuItem downloadItem;

    private MenuItem cancelDownloadItem;

    private MenuItem deleteItem;

    /**
     * Download progress bar, found lazily by the receivers and hidden when a download ends, fails
     * or is cancelled.
     */
    ProgressBar downloadProgress;

    /**
     * serviceBound turns true in onServiceConnected. serviceBinding turns true as soon as
     * bindService is called. onStart binds only when both are false, which avoids a second binding
     * while the first is pending, and onStop unbinds when either is true.
     */
    boolean serviceBound;
    private boolean serviceBinding;

    /**
     * Same pair of flags as above, for the cache service connection.
     */
    boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Set by the connection callbacks and cleared in onStop or on disconnect. Most methods check
     * for null before use, so they do nothing while a service is not bound.
     */
    AudioService audioService;
    AudioCacheService audioCache;
    Playlist playlist;

    boolean pending;

    /**
     * Both connections are built once in the constructor and reused for every bind and unbind,
     * because unbindService must get the same object that bindService was given.
     */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;

    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * A single runnable that reposts itself every second while the service plays. refreshProgress
     * starts the chain.
     */
    Runnable seekUpdater = new SeekUpdater(this);
    /**
     * The buttons container switches between these two listeners, so tapping it pauses while
     * playing and plays otherwise.
     */
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    private ImageView backgroundImage;
    /**
     * Index of this activity among the app's activities, found through ActionBarHelper in
     * onCreate. It stays -1 when not found, and it is used for the action bar title and the
     * analytics label in showTrack.
     */
    int titleResource = -1;

    /**
     * Builds the helper objects once per instance. Each holds a reference back to this activity.
     */
    public Podcast17344_Episode() {
        this.audioServiceConnection = new AudioServiceConnection(this);
        this.cacheServiceConnection = new CacheServiceConnection(this);
        this.progressTimer = new ProgressTimer(new TimerCallback(this));
        this.playClickListener = new PlayClickListener(this, (byte) 0);
        this.pauseClickListener = new PauseClickListener(this, (byte) 0);
    }

    /**
     * Returns null when the layout has no seek bar. Callers then use the seekBar field directly,
     * because a non-null result means the field is set.
     */
    final SeekBar getSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * Gives the cache's status for a file, or orStatus when the cache is unbound or reports NONE.
     * For example, with the cache unbound and orStatus PLAYING, the result is PLAYING; with the
     * cache reporting DOWNLOADED, orStatus is ignored.
     */
    final CacheStatus getStatusOr(String fileName, CacheStatus orStatus) {
        CacheStatus s;
        if(this.audioCache != null) {
            s = this.audioCache.getStatus(fileName);
        } else {
            s = CacheStatus.NONE;
        }

        if(s == CacheStatus.NONE) {
            s = orStatus;
        }

        return s;
    }

    /**
     * Makes trackIndex the shown episode and refreshes every view from it. An index with no item,
     * such as -1 or one past the end, leaves currentTrack and the screen unchanged, as does a
     * missing playlist.
     */
    private void showTrack(int trackIndex) {
        if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if(item != null) {
                this.currentTrack = trackIndex;
                String title = item.getTitle();
                String desc = item.getDescription();
                // The date label stays empty when the item has no date. A date that parses is
                // shown relative to now at a minimum resolution of one minute (60000 ms). A date
                // that does not parse is shown as the raw string.
                String creationDateLabel = "";
                if(item.getDate() != null && item.getDate().length() > 0) {
                    Date creationDate = DateParser.parse(item.getDate());
                    Date now = new Date();
                    if(creationDate != null) {
                        creationDateLabel = DateUtils.getRelativeTimeSpanString(creationDate.getTime(), now.getTime(), 60000L, 327680).toString();
                    } else {
                        creationDateLabel = item.getDate();
                    }
                }

                TextView trackText = (TextView)this.findViewById(R.id.title_text);
                if(trackText != null) {
                    trackText.setText(title);
                }

                // The position label is 1-based: currentTrack 0 in a playlist of 12 passes 1 and
                // 12 to the x_of_y string.
                trackText = (TextView)this.findViewById(R.id.track_text);
                if(this.currentTrack != -1 && this.playlist != null) {
                    String dateText = this.getString(R.string.x_of_y, new Object[]{Integer.valueOf(this.currentTrack + 1), Integer.valueOf(this.playlist.size())});
                    if(trackText != null) {
                        trackText.setText(dateText);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if(trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateText1 = (TextView)this.findViewById(R.id.date_text);
                // The date row is hidden whenever the label is empty, which covers both a missing
                // date and an empty one.
                if(creationDateLabel != null && creationDateLabel.length() > 0) {
                    if(dateText1 != null) {
                        dateText1.setText(creationDateLabel);
                        dateText1.setVisibility(View.VISIBLE);
                    }
                } else if(dateText1 != null) {
                    dateText1.setVisibility(View.GONE);
                }

                // trackText is reused for the description view. A null description shows the
                // no_description string instead of an empty field.
                trackText = (TextView)this.findViewById(R.id.description_text);
                if(trackText != null) {
                    if(desc != null) {
                        trackText.setText(desc);
                    } else {
                        trackText.setText(this.getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
                View artistLine = this.findViewById(R.id.artist_line);
                trackText = (TextView)this.findViewById(R.id.artist_text);
                // A null artist counts as empty. The heading, the divider line and the text are
                // then hidden together, so no empty artist block remains.
                String artist = item.getArtist() != null ? item.getArtist() : "";
                if(artist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(trackText != null) {
                        trackText.setText(artist);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                // Shows the cache status and the saved position for this file. Both calls do
                // nothing until the cache service is bound, and the cache connection repeats them
                // once it is.
                this.updateStatusFor(item.getUri());
                this.updateSeekPosition(item.getUri());
                // The item's duration is in seconds, but the seek bar works in milliseconds, like
                // the positions from the service and the cache. For example, 90 gives a maximum of
                // 90000. A duration of 0 or less leaves the previous total and maximum in place.
                if(item.getDuration() > 0) {
                    String buttonIndex = TimeFormatter.formatSeconds(item.getDuration());
                    this.setTotalTimeText(buttonIndex);
                    if(this.getSeekBar() != null) {
                        this.seekBar.setMax(item.getDuration() * 1000);
                    }
                }

                this.updateMenuItems();
                this.updateActionItems();
                // Matches the screen to the player state, as the STATE_CHANGED branch of
                // AudioServiceReceiver does. Playing refreshes the progress and stops the blink;
                // Paused starts the blink; Stopped resets the bar; Preparing shows "buffering"
                // only for a remote item that is not in the cache.
                if(this.audioService != null) {
                    this.updatePlayPauseButtons(this.audioService.isPlaying());
                    PlayerState state = this.audioService.getPlayerState();
                    if(state == PlayerState.Playing) {
                        this.refreshProgress();
                        this.stopTimeBlink();
                        this.updateStatusText(this.getStatusOr(this.getCurrentUrl(), CacheStatus.PLAYING));
                    } else if(state == PlayerState.Paused) {
                        this.startTimeBlink();
                        this.updateStatusText(CacheStatus.PAUSED);
                    } else if(state == PlayerState.Stopped) {
                        this.resetSeekBar();
                        this.stopTimeBlink();
                        this.updateStatusText(this.getStatusOr(this.getCurrentUrl(), CacheStatus.STOPPED));
                    } else if(state == PlayerState.Preparing) {
                        this.stopTimeBlink();
                        if(this.playlist != null) {
                            item = this.playlist.getItem(this.currentTrack);
                            if(item != null) {
                                if(item.isRemote()) {
                                    boolean isCached = false;
                                    if(this.audioCache != null) {
                                        isCached = this.audioCache.isCached(item.getUri());
                                    }

                                    if(!isCached) {
                                        this.setStatusMessage(this.getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }

                // Sent for every track shown. The category carries the action bar title found
                // through titleResource, and the label is the episode title.
                Analytics.sendEvent("Podcast (" + ActionBarHelper.getActivityTitle(this, titleResource) + ")", "Show Track", title);
            }
        }
    }

    /**
     * startService keeps the service running on its own, apart from this binding. The first call
     * binds as well, and the connection callback then refreshes the screen. When the service is
     * already bound, no callback will come, so the progress is refreshed here directly.
     */
    private void startAudioService(Intent playIntent) {
        this.startService(playIntent);
        if(!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(playIntent, this.audioServiceConnection, 1);
        } else {
            this.refreshProgress();
        }

    }

    /**
     * Adds an entry only if its id is not in the menu yet, so a repeated add leaves one entry.
     * Context menus use the framework MenuItem type, not the ActionBarSherlock one.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resId) {
        android.view.MenuItem item = menu.findItem(id);
        if(item == null) {
            menu.add(0, id, 0, resId);
        }

    }

    /**
     * STOPPED and READY clear the text. Every other status shows its own label, so an idle track
     * shows no status line.
     */
    private void updateStatusText(CacheStatus status) {
        if(this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if(this.statusText != null) {
            if(status != CacheStatus.STOPPED && status != CacheStatus.READY) {
                this.statusText.setText(status.getLabel(this));
            } else {
                this.statusText.setText("");
            }
        }

    }

    /**
     * Does nothing unless the shown index is valid in the playlist. When the service is bound, it
     * first gets this playlist and is marked active, so the TRACK_INDEX sent in each PLAY intent
     * refers to this playlist.
     */
    private void startPlayback(final PlayMode mode) {
        if(this.playlist != null && this.playlist.isValidIndex(this.currentTrack)) {
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.refreshPlaylist();
                this.audioService.setActive(true);
            }

            AudioItem item = this.playlist.getItem(this.currentTrack);
            if(item != null) {
                // Assets and files on the device bypass the cache and play directly. Remote items
                // that are not live streams go through the cache checks below, and live streams
                // start nothing here.
                if(!item.isAsset() && !item.isLocalFile()) {
                    if(!item.isLiveStream()) {
                        if(item.isRemote()) {
                            if(this.audioCache != null) {
                                // A remote file already in the cache plays from there. SEEK_TO
                                // carries the bar position in milliseconds, and the same value is
                                // stored in the cache so both agree. The label reads STREAMING
                                // only if the service is already streaming this URI.
                                if(this.audioCache.isCached(item.getUri())) {
                                    Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", this.currentTrack);
                                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                                    int seekTo = this.getSeekPosition();
                                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekTo);
                                    this.audioCache.setPosition(item.getUri(), seekTo);
                                    if(this.audioService != null && this.isCurrentTrack(this.audioService.getCurrentItem().getUri()) && this.audioService.isStreaming()) {
                                        this.updateStatusText(CacheStatus.STREAMING);
                                    } else {
                                        this.updateStatusText(CacheStatus.PLAYING);
                                    }

                                    this.startAudioService(playIntent);
                                } else if(mode == PlayMode.STREAM) {
                                    Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", this.currentTrack);
                                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                                    int seekTo = this.getSeekPosition();
                                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekTo);
                                    this.audioCache.setPosition(item.getUri(), seekTo);
                                    if(this.audioService != null && this.isCurrentTrack(this.audioService.getCurrentItem().getUri()) && this.audioService.isPlayingLocalFile()) {
                                        this.updateStatusText(CacheStatus.PLAYING);
                                    } else {
                                        this.updateStatusText(CacheStatus.STREAMING);
                                    }

                                    this.startAudioService(playIntent);
                                } else if(this.isDownloadable(item.getUri())) {
                                    String linkHref = item.getUri();
                                    if(linkHref != null && linkHref.length() > 0) {
                                        if(StorageChecker.isExternalStorageAvailable()) {
                                            // The bar position is saved before the download
                                            // starts, so the play that follows the download can
                                            // resume from it.
                                            this.audioCache.setPosition(item.getUri(), this.getSeekPosition());
                                            if(!this.audioCache.download(linkHref, false, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            } else {
                                // A remote item cannot be played or downloaded here while the
                                // cache service is unbound; the user only sees a toast.
                                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // Assets and local files go to the service directly. The cache records the
                    // position only if it is bound.
                    Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", this.currentTrack);
                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                    int seekTo = this.getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekTo);
                    if(this.audioCache != null) {
                        this.audioCache.setPosition(item.getUri(), seekTo);
                    }
                    this.updateStatusText(CacheStatus.PLAYING);
                    this.startAudioService(playIntent);
                }
            }
        }

    }

    /**
     * Exactly one of the play and pause buttons is visible at a time. The container's click
     * listener is switched to match, so a tap on it does what the visible button does.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if(this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing?this.pauseClickListener:this.playClickListener);
        }

        if(this.playButton != null) {
            this.playButton.setVisibility(playing?View.GONE:View.VISIBLE);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setVisibility(playing?View.VISIBLE:View.GONE);
        }

    }

    /**
     * False while the cache is unbound. Otherwise true for any status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so NONE, PAUSED and ERROR all allow a new download.
     */
    private boolean isDownloadable(String episodeUrl) {
        boolean result = false;
        if(this.audioCache != null) {
            CacheStatus status = this.audioCache.getStatus(episodeUrl);
            if(status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Compares only the playlists. It is true when the service holds this screen's playlist,
     * whichever track the service is on.
     */
    private boolean isCurrentTrackPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * True only for QUEUED or DOWNLOADING. It is false while the cache is unbound.
     */
    private boolean isDownloading(String from) {
        boolean result = false;
        if(this.audioCache != null) {
            CacheStatus status = this.audioCache.getStatus(from);
            if(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                result = true;
            }
        }

        return result;
    }

    /**
     * The stricter check: the service must hold this playlist and be on the shown index.
     */
    private boolean isCurrentTrackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentTrack;
    }

    /**
     * An empty or null URL never matches, so while no track is shown (getCurrentUrl gives "") no
     * broadcast is taken for the current file.
     */
    final boolean isCurrentTrack(String episodeUrl) {
        return episodeUrl != null && episodeUrl.length() > 0 && episodeUrl.equals(this.getCurrentUrl());
    }

    /**
     * Acts only when the service is on the shown track, the same test as isCurrentTrackActive. The
     * cache is marked PAUSED before the PAUSE intent goes out.
     */
    final void pausePlayback() {
        if(this.audioService != null && this.playlist != null && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentTrack)) {
            if(this.audioCache != null) {
                this.audioCache.setStatus(this.getCurrentUrl(), CacheStatus.PAUSED);
            }

            this.startService(new Intent("com.mivorio.dev295341.app292358.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
        }

    }

    /**
     * Shows any free text, unlike updateStatusText, which shows status labels only. Used for byte
     * counts, errors and "buffering".
     */
    final void setStatusMessage(String msg) {
        if(this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if(this.statusText != null) {
            this.statusText.setText(msg);
        }

    }

    /**
     * The bar position in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        return this.getSeekBar() != null?this.seekBar.getProgress():0;
    }

    /**
     * Leaves the status line untouched while the cache is unbound.
     */
    final void updateStatusFor(String fileName) {
        if(this.audioCache != null) {
            CacheStatus status = this.audioCache.getStatus(fileName);
            this.updateStatusText(status);
        }

    }

    /**
     * Returns "" when there is no playlist or no item at the current index.
     */
    final String getCurrentUrl() {
        // A -1 index makes getItem return no item here, which is how the "" result arises before a
        // track is chosen.
        AudioItem item = this.playlist != null?this.playlist.getItem(this.currentTrack):null;
        return item != null?item.getUri():"";
    }

    /**
     * Restores the bar from the position saved in the cache, and does nothing while the cache is
     * unbound. For example, a stored 65000 moves the bar to 65000 and formats the time text from
     * 65000 ms.
     */
    final void updateSeekPosition(String fileName) {
        if(this.audioCache != null) {
            int seekPosition = this.audioCache.getPosition(fileName);
            // A stored 0 puts the bar back at the start.
            if(seekPosition > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(seekPosition);
                this.setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
            } else {
                this.resetSeekBar();
            }
        }

    }

    /**
     * The "go to current track" item shows when the service holds this playlist, a track is
     * chosen, and the playlist's current index is not the shown one. The menu is invalidated only
     * when visibility actually changes.
     */
    final void updateMenuItems() {
        if(this.gotoCurrentTrackItem != null) {
            boolean visible = this.gotoCurrentTrackItem.isVisible();
            boolean visibility = this.audioService != null && this.currentTrack != -1 && this.isCurrentTrackPlaying() && (this.playlist == null || this.playlist.getCurrentIndex() != this.currentTrack);
            if(visible != visibility) {
                this.gotoCurrentTrackItem.setVisible(visibility);
                this.invalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String time) {
        if(this.totalTimeText == null) {
            this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeText != null) {
            this.totalTimeText.setText(time);
        }

    }

    /**
     * Keeps the download, cancel and delete action items in step with the cache. Download and cancel
     * show only for remote tracks that are not yet cached, delete only for cached ones, and all
     * are hidden while the cache or the playlist is missing. The menu is invalidated once, and
     * only if something changed.
     */
    final void updateActionItems() {
        // Collects any change so that the three items below cause at most one
        // invalidateOptionsMenu call.
        boolean changed = false;
        if(this.audioCache != null && this.playlist != null) {
            String url = this.getCurrentUrl();
            boolean showItems = false;
            AudioItem item = this.playlist.getItem(this.currentTrack);
            if(item != null && item.isRemote() && !this.audioCache.isCached(url)) {
                showItems = true;
            }

            boolean visible;
            boolean show;
            if(this.downloadItem != null) {
                visible = this.downloadItem.isVisible();
                // Download also needs isDownloadable, so it is hidden while the file is queued,
                // downloading, downloaded or playing.
                if(showItems && this.isDownloadable(url)) {
                    show = true;
                } else {
                    show = false;
                }

                if(visible != show) {
                    this.downloadItem.setVisible(show);
                    changed = true;
                }
            }

            if(this.cancelDownloadItem != null) {
                visible = this.cancelDownloadItem.isVisible();
                boolean is_downloading = false;
                if(this.audioCache != null) {
                    // Cancel here shows only for DOWNLOADING. onPrepareOptionsMenu uses
                    // isDownloading, which also counts QUEUED.
                    is_downloading = this.audioCache.getStatus(url) == CacheStatus.DOWNLOADING;
                }

                if(showItems && is_downloading) {
                    show = true;
                } else {
                    show = false;
                }

                if(visible != show) {
                    this.cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }

            if(this.deleteItem != null) {
                visible = this.deleteItem.isVisible();
                // Delete depends only on the file being cached, whatever kind of item it is.
                if(this.audioCache.isCached(this.getCurrentUrl())) {
                    show = true;
                } else {
                    show = false;
                }

                if(visible != show) {
                    this.deleteItem.setVisible(show);
                    changed = true;
                }
            }
        } else {
            // With no cache or no playlist, nothing can be downloaded or deleted, so any visible
            // item is hidden.
            if(this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }

            if(this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if(this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        }

        if(changed) {
            this.invalidateOptionsMenu();
        }

    }

    final void setCurrentTimeText(String time) {
        if(this.currentTimeText == null) {
            this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeText != null) {
            this.currentTimeText.setText(time);
        }

    }

    /**
     * The time text is reset to "0:00" even when the layout has no seek bar.
     */
    final void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Draws the bar from the service when it is prepared and on the shown track, and from the
     * position saved in the cache otherwise. It does nothing unless both the bar and the service
     * are present, so calls made before the service connects have no effect.
     */
    final void refreshProgress() {
        // Looked up on every call, because onStop clears the field.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null && this.audioService != null) {
            int pos;
            boolean isCurrentTrackPlaying = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentTrack;

            if(this.audioService.isPrepared() && isCurrentTrackPlaying) {
                // The service's duration in milliseconds replaces the maximum set in showTrack
                // from the item's duration in seconds.
                this.seekBar.setMax(this.audioService.getDuration());
                pos = this.audioService.getPosition();
                if(pos > 0) {
                    this.seekBar.setProgress(pos);
                    this.setCurrentTimeText(TimeFormatter.formatMillis(pos));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }

                // pos is reused for the duration. 0 or less shows "0:00" as the total.
                pos = this.audioService.getDuration();
                if(pos > 0) {
                    this.setTotalTimeText(TimeFormatter.formatMillis(pos));
                } else {
                    this.setTotalTimeText("0:00");
                }

                // Starts the one-second refresh that SeekUpdater keeps going while the service
                // plays.
                if(this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.seekUpdater, 1000L);
                }
            } else {
                AudioItem item = null;
                if(this.playlist != null) {
                    item = this.playlist.getItem(this.currentTrack);
                }

                if(this.audioCache != null && item != null) {
                    pos = this.audioCache.getPosition(item.getUri());
                    if(pos > 0) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTimeText(TimeFormatter.formatMillis(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                } else {
                    // With no cache or no item, only the bar is reset; the time text keeps its
                    // previous value.
                    this.seekBar.setProgress(0);
                }
            }

            // A fresh listener is installed each time, replacing the previous one.
            this.seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
            // The pause button shows only when the service is playing and on this playlist's shown
            // track.
            this.updatePlayPauseButtons(this.audioService.isPlaying() && isCurrentTrackPlaying);
        }
    }

    final void startTimeBlink() {
        if(this.progressTimer != null) {
            this.progressTimer.start();
        }

    }

    /**
     * Makes the text visible again, because the blink may have stopped on an invisible phase. It
     * does nothing until the time text view has been looked up once.
     */
    final void stopTimeBlink() {
        if(this.progressTimer != null && this.currentTimeText != null) {
            this.progressTimer.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Reports the event to the lifecycle tracker and then closes the screen.
     */
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        this.finish();
    }

    /**
     * The ids 11 to 19 match the entries added in onCreateContextMenu. Any other id goes to the
     * superclass, and every handled id returns true.
     */
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            // Download and play: with the cache bound it is called directly; otherwise a DOWNLOAD
            // intent with AUTOPLAY true goes to the cache service. The DOWNLOADED broadcast then
            // starts playback in AudioCacheServiceReceiver.
            case 11:
                if(this.audioCache != null) {
                    this.audioCache.download(this.getCurrentUrl(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", this.getCurrentUrl());
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
                    this.startService(intent);
                }

                Analytics.sendEvent("Podcast Episode", "Play", "Podcast17344");
                break;
            // Download only, with AUTOPLAY false, so the finished file is just marked DOWNLOADED.
            case 12:
                if(this.audioCache != null) {
                    this.audioCache.download(this.getCurrentUrl(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", this.getCurrentUrl());
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                break;
            case 13:
                // Cancel works only while the cache is bound; without it the tap is dropped.
                if(this.audioCache != null) {
                    this.audioCache.cancelDownload(this.getCurrentUrl());
                }
                break;
            // Entry 14 always streams. Entry 15 uses the mode from the preferences.
            case 14:
                this.startPlayback(PlayMode.STREAM);
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast17344");
                break;
            case 15:
                this.startPlayback(this.streamMode);
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast17344");
                break;
            case 16:
                // Pause is sent only when the service is on the shown track.
                if(this.isCurrentTrackActive()) {
                    this.pausePlayback();
                }
                break;
            case 17:
                // Stop needs only the same playlist, so it also stops a different track of this
                // podcast.
                if(this.isCurrentTrackPlaying()) {
                    this.startService(new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }
                break;
            case 18:
                // Rewind seeks the service to 0. The saved position is reset for the playlist's
                // current item, which can differ from the shown track. The bar moves only when the
                // service is on the shown track.
                if(this.isCurrentTrackPlaying()) {
                    this.audioService.seekTo(0);
                    if(this.audioCache != null && this.playlist != null) {
                        AudioItem item1 = this.playlist.getCurrentItem();
                        if(item1 != null) {
                            this.audioCache.setPosition(item1.getUri(), 0);
                        }
                    }

                    if(this.getSeekBar() != null && this.isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }
                break;
            case 19:
                // Deletes the cached file, directly or through a DELETE intent. The DELETED
                // broadcast then updates the status.
                if(this.audioCache != null) {
                    this.audioCache.delete(this.getCurrentUrl());
                } else {
                    Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", this.getCurrentUrl());
                    this.startService(intent);
                }
                break;
            default:
                result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Sets up the views and the action bar, then picks the track from the saved state or the
     * launching intent. Services and receivers are left to onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.podcast_episode_podcast17344);
        Analytics.init(this);
        TextView status = (TextView)this.findViewById(R.id.status_text);
        if(status != null) {
            try {
                // If the colour string fails to parse, the status text keeps its default colour.
                int e = ColorParser.parseColor("#bebebe");
                status.setTextColor(e);
            } catch (IllegalArgumentException ignored) {
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // Play, pause and their container all open the same context menu on long press.
            this.registerForContextMenu(this.playButton);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if(this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if(this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        String appId = "com.mivorio.dev295341.app292358.Podcast17344";
        // The activity index is looked up only while titleResource is -1. If the lookup fails, the
        // title falls back to the app name.
        if(this.titleResource == -1) {
            this.titleResource = ActionBarHelper.findActivityIndex(this, appId);
        }

        ActionBar ab = this.getSupportActionBar();
        if(ab != null) {
            ActionBarHelper.setHomeButton(ab, true, resourceLookup.getDrawableId(this, "button_grid"));
            if(this.titleResource >= 0) {
                ActionBarHelper.setTitle(ab, ActionBarHelper.getActivityTitle(this, this.titleResource));
            } else {
                ActionBarHelper.setTitle(ab, this.getString(R.string.app_name));
            }
        }

        this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if(this.backgroundImage != null) {
            // Loaded through BackgroundImageLoader. onDestroy removes the drawables again.
            BackgroundImageLoader.loadImage(this.backgroundImage, this.getResources(), R.drawable.podcast17344_background_image);
        }

        View backgroundFrosting = this.findViewById(R.id.background_frosting);
        if(backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(2134061875);
        }

        if(savedInstanceState != null) {
            // Restores the index saved under "Track" in onSaveInstanceState. The track is drawn
            // here only if a playlist is already set; otherwise onStart draws it.
            this.currentTrack = savedInstanceState.getInt("Track");
            if(this.playlist != null && this.currentTrack != -1) {
                this.showTrack(this.currentTrack);
            }
        }

        if(this.playlist != null && this.currentTrack == -1) {
            Intent intent = this.getIntent();
            if(intent != null) {
                // A missing TRACK_INDEX gives -1, which showTrack ignores.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast17344_PlaylistManager.getPlaylist();
                this.showTrack(trackIndex);
            }
        }

        LifecycleTracker.onCreate(this);
        this.setVolumeControlStream(3);
    }

    /**
     * Entries depend on the cache status and the service state. With the cache unbound or no
     * playlist, only the header title is set. Duplicate ids are skipped by addMenuItem.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if(this.audioCache != null && this.playlist != null) {
                AudioItem item = this.playlist.getItem(this.currentTrack);
                // A remote episode that is not cached can be downloaded, cancelled or streamed.
                // Otherwise, in the branches below, only play, pause and stop apply.
                if(item != null && item.isRemote() && !this.audioCache.isCached(this.getCurrentUrl())) {
                    if(downloadsEnabled && this.isDownloadable(this.getCurrentUrl())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if(this.isDownloading(this.getCurrentUrl())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String url = this.getCurrentUrl();
                    boolean isStreamable = false;
                    if(this.audioCache != null) {
                        CacheStatus status = this.audioCache.getStatus(url);
                        // Stream is offered unless the file is already streaming, downloading,
                        // downloaded, playing or paused; for example a QUEUED file can still be
                        // streamed.
                        isStreamable = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
                    }

                    if(isStreamable) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // Pause shows only while the service plays the shown track. Stop shows while
                    // it plays or pauses it.
                    if(this.isCurrentTrackActive() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if(this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if(this.audioService != null) {
                    if(!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if(this.isCurrentTrackActive() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if(this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if(!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                // Rewind is offered once the bar is past 0.
                if(this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete is offered whenever the file is cached, whatever branch ran above.
                if(this.audioCache.isCached(this.getCurrentUrl())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }

    }

    protected Dialog onCreateDialog(int id) {
        Object dialog;
        switch(id) {
            // Dialog 0 comes from DialogFactory, which also prepares it in onPrepareDialog.
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return (Dialog)dialog;
    }

    /**
     * Inflates the menu and keeps the four item references that the update methods use. When
     * sharing is on, it builds the share text from the shown episode.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        com.actionbarsherlock.view.MenuInflater mInflater = this.getSupportMenuInflater();
        mInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if(this.shareEnabled) {
            MenuItem resI = menu.findItem(R.id.share);
            ShareActionProvider shareProvider = null;
            if(resI != null) {
                shareProvider = (ShareActionProvider)resI.getActionProvider();
                if(shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    String msg = "";
                    String activityTitle = this.getTitle().toString();
                    // The text has the form: title, then "(artist, album, date)" with only the
                    // parts present, then a space and the URI. For example, title "Ep 1" with
                    // artist "A" and no album gives "Ep 1 (A, " plus the date, then ") " and the
                    // URI. A date that does not parse is left out.
                    if(this.playlist != null) {
                        AudioItem intent = this.playlist.getItem(this.currentTrack);
                        if(intent != null) {
                            msg = intent.getTitle();
                            String artist = intent.getArtist();
                            String album = intent.getAlbum();
                            String creationDate = intent.getDate();
                            boolean hasArtist = artist != null && artist.length() > 0;
                            boolean hasAlbum = album != null && album.length() > 0;
                            boolean hasCreationDate = creationDate != null && creationDate.length() > 0;
                            if(hasArtist || hasAlbum || hasCreationDate) {
                                String attr = msg + " (";
                                if(hasArtist) {
                                    attr = attr + artist;
                                    if(hasAlbum) {
                                        attr = attr + ", " + album;
                                    }

                                    if(hasCreationDate) {
                                        Date date = DateParser.parse(creationDate);
                                        if(date != null) {
                                            attr = attr + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if(hasAlbum) {
                                    attr = attr + album;
                                    if(hasCreationDate) {
                                        Date attrs = DateParser.parse(creationDate);
                                        if(attrs != null) {
                                            attr = attr + ", " + DateUtils.formatDateTime(this, attrs.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if(hasCreationDate) {
                                    Date attrs = DateParser.parse(creationDate);
                                    if(attrs != null) {
                                        attr = attr + DateUtils.formatDateTime(this, attrs.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }

                                attr = attr + ")";
                                msg = attr;
                            }

                            msg = msg + " ";
                            msg = msg + intent.getUri();
                        }
                    } else {
                        // Without a playlist the activity title is shared. With a playlist but no
                        // item at the index, the text stays "".
                        msg = activityTitle;
                    }

                    Intent i = new Intent("android.intent.action.SEND");
                    i.setType("text/plain");
                    // The text is wrapped in the listening_to string and sent as a plain-text SEND
                    // intent.
                    i.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, new Object[]{msg}));
                    shareProvider.setShareIntent(i);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Common menu items are appended after this screen's own items.
        ActionBarHelper.addCommonMenuItems(mInflater, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the blink timer and clears both background drawables, so the view no longer holds the
     * loaded image.
     */
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        if(this.progressTimer != null) {
            this.progressTimer.stop();
        }
        if(this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }

    }

    /**
     * setIntent makes later getIntent calls, as in onStart, see the new intent. A null playlist
     * from the manager keeps the old one, and a missing TRACK_INDEX keeps the shown track.
     */
    protected void onNewIntent(Intent intent) {
        if(intent != null) {
            this.setIntent(intent);
            Playlist playlist = Podcast17344_PlaylistManager.getPlaylist();
            if(playlist != null) {
                this.playlist = playlist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if(trackIndex != -1) {
                this.showTrack(trackIndex);
            }
        }

    }

    /**
     * Options-menu versions of the context actions. Ids handled here return true. Others go to
     * ActionBarHelper, then to the superclass, and return false only if both decline.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int trackIndex;
        switch(item.getItemId()) {
            case R.id.stop:
                if(this.isCurrentTrackPlaying()) {
                    this.startService(new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }
                break;
            case R.id.preferences:
                this.startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.download:
                // Download from the action bar never autoplays: the direct call and the intent
                // both pass false.
                if(this.audioCache != null) {
                    this.audioCache.download(this.getCurrentUrl(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", this.getCurrentUrl());
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                break;
            case R.id.cancel_download:
                if(this.audioCache != null) {
                    this.audioCache.cancelDownload(this.getCurrentUrl());
                }
                break;
            case R.id.goto_current_track:
                if(this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                } else {
                    // Jumps to the playlist's current index. -1 means nothing is current and only
                    // shows a toast.
                    trackIndex = this.playlist.getCurrentIndex();
                    if(trackIndex != -1) {
                        this.showTrack(trackIndex);
                    } else {
                        String durationMsg1 = this.getString(R.string.no_current_track);
                        Toast.makeText(this, durationMsg1, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            case R.id.rewind:
                // Same rewind steps as context entry 18.
                if(this.isCurrentTrackPlaying()) {
                    this.audioService.seekTo(0);
                    if(this.audioCache != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if(currentItem != null) {
                            this.audioCache.setPosition(currentItem.getUri(), 0);
                        }
                    }

                    if(this.getSeekBar() != null && this.isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }
                break;
            case R.id.delete:
                if(this.audioCache != null) {
                    this.audioCache.delete(this.getCurrentUrl());
                } else {
                    Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", this.getCurrentUrl());
                    this.startService(intent);
                }
                break;
            default:
                // The result is true when either handler accepts the item, and false otherwise.
                if(ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item)) {
                    result = true;
                    break;
                }

                result = false;
        }

        return result;
    }

    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 0:
                DialogFactory.prepareDialog(dialog);
        }

    }

    /**
     * Recomputes visibility each time the menu is about to show. "Go to current" needs the service
     * to hold this playlist and a current index other than -1 and other than the shown track.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        int trackIndex;
        if(this.gotoCurrentTrackItem != null) {
            if(this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                trackIndex = this.playlist.getCurrentIndex();
                this.gotoCurrentTrackItem.setVisible(samePlaylist && trackIndex != -1 && trackIndex != this.currentTrack);
            } else {
                this.gotoCurrentTrackItem.setVisible(false);
            }
        }

        // All three download-related items are hidden when downloads are off, the cache is unbound
        // or there is no playlist.
        if(downloadsEnabled && this.audioCache != null && this.playlist != null) {
            String url = this.getCurrentUrl();
            boolean showDownloadItem = false;
            AudioItem item = this.playlist.getItem(this.currentTrack);
            if(item != null && item.isRemote() && !this.audioCache.isCached(url)) {
                showDownloadItem = true;
            }

            if(this.downloadItem != null) {
                this.downloadItem.setVisible(showDownloadItem && this.isDownloadable(url));
            }

            if(this.cancelDownloadItem != null) {
                // Cancel here counts QUEUED as well as DOWNLOADING, through isDownloading.
                this.cancelDownloadItem.setVisible(showDownloadItem && this.isDownloading(url));
            }

            if(this.deleteItem != null) {
                this.deleteItem.setVisible(this.audioCache.isCached(this.getCurrentUrl()));
            }
        } else {
            if(this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if(this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if(this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
        LifecycleTracker.onResume(this);
    }

    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate as the track to show after a recreate.
        outState.putInt("Track", this.currentTrack);
    }

    /**
     * Gets the playlist, shows the saved or requested track, binds both services, registers the
     * receivers and refreshes progress. showTrack runs before the services are bound, so its
     * service-dependent parts wait for the connection callbacks, which repeat them.
     */
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        if(this.playlist == null) {
            this.playlist = Podcast17344_PlaylistManager.getPlaylist();
            this.playlist = Podcast17344_PlaylistManager.getPlaylist();
        }

        if(this.playlist != null) {
            // A track already chosen wins over the intent's TRACK_INDEX.
            if(this.currentTrack != -1) {
                this.showTrack(this.currentTrack);
            } else {
                Intent intent = this.getIntent();
                if(intent != null) {
                    int trackIndex1 = intent.getIntExtra("TRACK_INDEX", -1);
                    if(trackIndex1 != -1) {
                        this.showTrack(trackIndex1);
                    }
                }
            }
        }

        this.streamMode = PodcastPreferences.getPlayMode(this);
        Intent intent;
        // Binds only if no binding exists or is pending. The flag is set before bindService, so a
        // second onStart before the callback arrives does not bind again.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            intent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioServiceConnection, 1);
        }

        if(!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.bindService(intent, this.cacheServiceConnection, 1);
        }

        IntentFilter filter;
        // Each receiver is registered only when its field is null, which pairs with onStop
        // clearing the fields after unregistering.
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.fileDownloaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev295341.app292358.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if(this.fileDownloaderReceiver != null) {
                this.registerReceiver(this.fileDownloaderReceiver, filter);
            }
        }

        if(this.cacheReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if(this.cacheReceiver != null) {
                this.registerReceiver(this.cacheReceiver, filter);
            }
        }

        // Draws anything only if the audio service is already bound; after a fresh bind,
        // onServiceConnected calls it again.
        this.refreshProgress();
        Analytics.trackScreen(this, "Podcast Episode");
    }

    /**
     * Saves this podcast's cache file, directly or through a SAVE_CACHE intent, then releases both
     * services and all three receivers. The cached statusText and seekBar views are dropped too.
     */
    protected void onStop() {
        super.onStop();
        if(this.audioCache != null) {
            this.audioCache.saveCache("Podcast17344_cache.dat");
        } else {
            Intent e = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
            e.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", "Podcast17344_cache.dat");
            this.startService(e);
        }

        // Unbinds whether the connection finished or is still pending, then resets both flags so
        // the next onStart binds again.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
            this.audioService = null;
        }

        if(this.cacheBound || this.cacheBinding) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.audioCache = null;
        }

        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.fileDownloaderReceiver != null) {
            this.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if(this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        this.statusText = null;
        this.seekBar = null;
        LifecycleTracker.onStop(this);
        Analytics.endSession(this);
    }

    /**
     * Updates the progress line and progress bar from download broadcasts about the shown
     * episode's URI. It handles PROGRESS, CANCELLED and ERROR; any other action, including
     * DOWNLOADED, changes nothing here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
                if(from != null && from.length() > 0 && from.equals(Podcast17344_Episode.this.getCurrentUrl())) {
                    long progress = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev295341.app292358.extra.TOTAL_BYTES", 0L);
                    // When the total size is known, it shows "x of y" and moves the progress bar.
                    // Both byte counts go through the same conversion, so the bar's maximum and
                    // progress share one scale. The bar hides once progress reaches the total.
                    if(total > 0L) {
                        Podcast17344_Episode.this.setStatusMessage(TimeFormatter.formatBytesOfTotal(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int pb_progress = TimeFormatter.toProgressUnits(progress);
                        int pb_total = TimeFormatter.toProgressUnits(total);
                        if(Podcast17344_Episode.this.downloadProgress == null) {
                            Podcast17344_Episode.this.downloadProgress = (ProgressBar)Podcast17344_Episode.this.findViewById(R.id.download_progress);
                        }

                        if(Podcast17344_Episode.this.downloadProgress != null) {
                            Podcast17344_Episode.this.downloadProgress.setMax(pb_total);
                            Podcast17344_Episode.this.downloadProgress.setProgress(pb_progress);
                            Podcast17344_Episode.this.downloadProgress.setVisibility(pb_progress < pb_total?View.VISIBLE:View.GONE);
                        }
                    } else {
                        // With an unknown total (0 or missing), only the received byte count is
                        // shown and the progress bar is left as it was.
                        Podcast17344_Episode.this.setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    Podcast17344_Episode.this.updateActionItems();
                }
            } else if("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
                if(from != null && from.length() > 0 && from.equals(Podcast17344_Episode.this.getCurrentUrl())) {
                    Podcast17344_Episode.this.updateStatusText(CacheStatus.CANCELLED);
                    if(Podcast17344_Episode.this.downloadProgress == null) {
                        Podcast17344_Episode.this.downloadProgress = (ProgressBar)Podcast17344_Episode.this.findViewById(R.id.download_progress);
                    }

                    if(Podcast17344_Episode.this.downloadProgress != null) {
                        Podcast17344_Episode.this.downloadProgress.setVisibility(View.GONE);
                    }

                    Podcast17344_Episode.this.updateActionItems();
                }
            } else if("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
                if(from != null && from.length() > 0 && from.equals(Podcast17344_Episode.this.getCurrentUrl())) {
                    // A non-empty error text from the downloader is shown in place of the generic
                    // ERROR label.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        String p = context.getString(R.string.error_message, new Object[]{errorMessage});
                        Podcast17344_Episode.this.setStatusMessage(p);
                    } else {
                        Podcast17344_Episode.this.updateStatusText(CacheStatus.ERROR);
                    }

                    if(Podcast17344_Episode.this.downloadProgress == null) {
                        Podcast17344_Episode.this.downloadProgress = (ProgressBar)Podcast17344_Episode.this.findViewById(R.id.download_progress);
                    }

                    if(Podcast17344_Episode.this.downloadProgress != null) {
                        Podcast17344_Episode.this.downloadProgress.setVisibility(View.GONE);
                    }

                    Podcast17344_Episode.this.updateActionItems();
                }
            }

        }
    }

    /**
     * Reacts to cache-service broadcasts about the shown episode: loading, downloading, deletion,
     * cancellation, errors, status changes and finished downloads. Most branches end by refreshing
     * the action items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
                // Only the LOADED broadcast for this podcast's own cache file refreshes the action
                // items, since other podcasts may share the cache service.
                if(filename != null && filename.equals("Podcast17344_cache.dat")) {
                    Podcast17344_Episode.this.updateActionItems();
                }
            } else {
                String from;
                if("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                    from = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
                    if(from != null && from.length() > 0 && from.equals(Podcast17344_Episode.this.getCurrentUrl())) {
                        Podcast17344_Episode.this.updateActionItems();
                    }
                } else if(!"com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    if("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
                        from = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
                        if(from != null && from.length() > 0 && from.equals(Podcast17344_Episode.this.getCurrentUrl())) {
                            // "Deleted" stays visible for 4.5 seconds. Then ClearStatusRunnable
                            // replaces it with the current state.
                            Podcast17344_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                            if(Podcast17344_Episode.this.handler != null) {
                                Podcast17344_Episode.this.handler.postDelayed(new ClearStatusRunnable(this), 4500L);
                            }

                            Toast.makeText(Podcast17344_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                        }
                    } else if("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
                        from = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
                        if(from != null && from.length() > 0 && from.equals(Podcast17344_Episode.this.getCurrentUrl())) {
                            Podcast17344_Episode.this.updateStatusText(CacheStatus.CANCELLED);
                            Podcast17344_Episode.this.updateActionItems();
                        }
                    } else if("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
                        from = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
                        if(from != null && from.length() > 0 && from.equals(Podcast17344_Episode.this.getCurrentUrl())) {
                            String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                            if(errorMessage != null && errorMessage.length() > 0) {
                                String p = context.getString(R.string.error_message, new Object[]{errorMessage});
                                Podcast17344_Episode.this.setStatusMessage(p);
                            } else {
                                Podcast17344_Episode.this.updateStatusText(CacheStatus.ERROR);
                            }

                            Podcast17344_Episode.this.updateActionItems();
                        }
                    } else {
                        String fileName;
                        if("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                            fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
                            if(fileName != null && fileName.length() > 0 && fileName.equals(Podcast17344_Episode.this.getCurrentUrl())) {
                                String statusName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATUS");
                                if(statusName != null) {
                                    // The status arrives as an enum constant name. valueOf throws
                                    // IllegalArgumentException for a name that is not a
                                    // CacheStatus constant.
                                    CacheStatus status = CacheStatus.valueOf(statusName);
                                    Podcast17344_Episode.this.updateStatusText(status);
                                    Podcast17344_Episode.this.updateActionItems();
                                }
                            }
                        }
                    }
                } else {
                    from = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
                    if(from != null && from.length() > 0 && from.equals(Podcast17344_Episode.this.getCurrentUrl())) {
                        if(Podcast17344_Episode.this.downloadProgress == null) {
                            Podcast17344_Episode.this.downloadProgress = (ProgressBar)Podcast17344_Episode.this.findViewById(R.id.download_progress);
                        }

                        if(Podcast17344_Episode.this.downloadProgress != null) {
                            Podcast17344_Episode.this.downloadProgress.setVisibility(View.GONE);
                        }

                        Podcast17344_Episode.this.updateActionItems();
                        // AUTOPLAY comes from the download request, true for download-and-play.
                        // When set, the file is marked PLAYING in the cache (with the service
                        // position when bound) and a PLAY intent for the shown index is sent; no
                        // SEEK_TO extra is added here.
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                        if(autoplay) {
                            Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, Podcast17344_Episode.this.getApplicationContext(), AudioService.class);
                            Podcast17344_Episode.this.updateStatusText(CacheStatus.PLAYING);
                            if(from != null && Podcast17344_Episode.this.audioCache != null && Podcast17344_Episode.this.playlist != null) {
                                int position = -1;
                                if(Podcast17344_Episode.this.audioService != null) {
                                    position = Podcast17344_Episode.this.audioService.getPosition();
                                }

                                // The position is -1 only when the service is unbound. Then only
                                // the status is stored and the saved position is kept.
                                if(position != -1) {
                                    Podcast17344_Episode.this.audioCache.setPositionAndStatus(from, position, CacheStatus.PLAYING);
                                } else {
                                    Podcast17344_Episode.this.audioCache.setStatus(from, CacheStatus.PLAYING);
                                }
                            }

                            playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", Podcast17344_Episode.this.currentTrack);
                            playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
                            Podcast17344_Episode.this.startAudioService(playIntent);
                        } else {
                            // Without autoplay, the file is just marked DOWNLOADED, with the same
                            // position rules as above.
                            Podcast17344_Episode.this.updateStatusText(CacheStatus.DOWNLOADED);
                            if(from != null && Podcast17344_Episode.this.audioCache != null && Podcast17344_Episode.this.playlist != null) {
                                int position = -1;
                                if(Podcast17344_Episode.this.audioService != null) {
                                    position = Podcast17344_Episode.this.audioService.getPosition();
                                }

                                if(position != -1) {
                                    Podcast17344_Episode.this.audioCache.setPositionAndStatus(from, position, CacheStatus.DOWNLOADED);
                                } else {
                                    Podcast17344_Episode.this.audioCache.setStatus(from, CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Follows the player: state changes, position ticks, track changes and errors.
     * NOW_PLAYING_TEXT_CHANGED is registered but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
                int rebind = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev295341.app292358.extra.CURRENT_ITEM");
                // Applies the new state only for player type 2, when the playlist's current index
                // is the shown track and the broadcast item is the playlist's current item. Any
                // other state change resets the bar and shows the play button.
                if(rebind == 2 && Podcast17344_Episode.this.playlist != null && currentItem != null && Podcast17344_Episode.this.playlist.getCurrentIndex() == Podcast17344_Episode.this.currentTrack && currentItem.isSameAs(Podcast17344_Episode.this.playlist.getCurrentItem())) {
                    // The state arrives as a PlayerState constant name and is parsed with valueOf.
                    PlayerState intentState = PlayerState.valueOf(fileName);
                    Podcast17344_Episode.this.updatePlayPauseButtons(intentState == PlayerState.Playing);
                    if(intentState == PlayerState.Playing) {
                        Podcast17344_Episode.this.refreshProgress();
                        Podcast17344_Episode.this.stopTimeBlink();
                        Podcast17344_Episode.this.updateStatusText(Podcast17344_Episode.this.getStatusOr(Podcast17344_Episode.this.getCurrentUrl(), CacheStatus.PLAYING));
                    } else if(intentState == PlayerState.Paused) {
                        Podcast17344_Episode.this.startTimeBlink();
                        Podcast17344_Episode.this.updateStatusText(CacheStatus.PAUSED);
                    } else if(intentState == PlayerState.Stopped) {
                        Podcast17344_Episode.this.resetSeekBar();
                        Podcast17344_Episode.this.stopTimeBlink();
                        Podcast17344_Episode.this.updateStatusText(Podcast17344_Episode.this.getStatusOr(Podcast17344_Episode.this.getCurrentUrl(), CacheStatus.STOPPED));
                    } else if(intentState == PlayerState.Preparing) {
                        Podcast17344_Episode.this.stopTimeBlink();
                        if(Podcast17344_Episode.this.playlist != null) {
                            AudioItem item = Podcast17344_Episode.this.playlist.getItem(Podcast17344_Episode.this.currentTrack);
                            if(item != null && item.isRemote()) {
                                boolean isCached = false;
                                if(Podcast17344_Episode.this.audioCache != null) {
                                    isCached = Podcast17344_Episode.this.audioCache.isCached(item.getUri());
                                }

                                if(!isCached) {
                                    Podcast17344_Episode.this.setStatusMessage(Podcast17344_Episode.this.getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The "go to current" item is rechecked only when playback starts.
                    if(PlayerState.valueOf(fileName) == PlayerState.Playing) {
                        Podcast17344_Episode.this.updateMenuItems();
                    }
                } else {
                    Podcast17344_Episode.this.resetSeekBar();
                    Podcast17344_Episode.this.updatePlayPauseButtons(false);
                    Podcast17344_Episode.this.stopTimeBlink();
                }
            } else if("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILE");
                // Position ticks for the shown file move the bar and are also saved to the cache,
                // so a later play or restart resumes there.
                if(Podcast17344_Episode.this.isCurrentTrack(fileName)) {
                    int position = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
                    if(Podcast17344_Episode.this.getSeekBar() != null) {
                        Podcast17344_Episode.this.seekBar.setProgress(position);
                        Podcast17344_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }

                    if(Podcast17344_Episode.this.audioCache != null) {
                        Podcast17344_Episode.this.audioCache.setPosition(fileName, position);
                    }
                }
            } else if(!"com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
                    // A missing index gives -1, which showTrack ignores. The same index as the
                    // shown track causes no redraw.
                    int trackIndex = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", -1);
                    if(trackIndex != Podcast17344_Episode.this.currentTrack) {
                        Podcast17344_Episode.this.showTrack(trackIndex);
                    }
                } else if("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action) && Podcast17344_Episode.this.audioService != null) {
                    Podcast17344_Episode.this.updateStatusText(CacheStatus.ERROR);
                }
            }

        }
    }

    /**
     * With its own playlist, the screen loads it into an empty service, adopts an identical one,
     * and replaces a different one only when that is not preparing, playing or paused. Without
     * one, it adopts the service's playlist when the service plays podcasts (player type 2) and
     * that playlist names this activity.
     */
    static final class AudioServiceConnection implements ServiceConnection {
        final Podcast17344_Episode episode;

        AudioServiceConnection(Podcast17344_Episode episode) {
            this.episode = episode;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose getService is cast to AudioService. A null
            // service leaves serviceBound false.
            this.episode.audioService = (AudioService) ((ServiceBinder) service).getService();
            if(this.episode.audioService != null) {
                this.episode.serviceBound = true;
                // Progress is refreshed before the playlists are reconciled, so it reflects the
                // service's playlist check at connect time.
                this.episode.refreshProgress();
                if(this.episode.playlist != null) {
                    Playlist servicePlaylist = this.episode.audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.size() == 0) {
                        this.episode.audioService.setPlaylist(this.episode.playlist);
                        this.episode.audioService.refreshPlaylist();
                    } else if(this.episode.playlist.isSamePlaylist(servicePlaylist)) {
                        this.episode.playlist = servicePlaylist;
                    } else if(!(servicePlaylist.getPlayerState() == PlayerState.Preparing || servicePlaylist.getPlayerState() == PlayerState.Playing || servicePlaylist.getPlayerState() == PlayerState.Paused)) {
                        this.episode.audioService.setPlaylist(this.episode.playlist);
                        this.episode.audioService.refreshPlaylist();
                    }
                    // The options menu is rebuilt, since "go to current" and the download items
                    // depend on the service.
                    this.episode.invalidateOptionsMenu();
                    // Paused on the track shown: the time text blinks.
                    if(this.episode.playlist.getCurrentIndex() == this.episode.currentTrack && this.episode.audioService.getPlayerState() == PlayerState.Paused) {
                        AudioItem currentItem = this.episode.playlist.getCurrentItem();
                        if(currentItem != null && currentItem.isSameAs(this.episode.audioService.getCurrentItem())) {
                            this.episode.startTimeBlink();
                        }
                    }
                } else {
                    Playlist servicePlaylist = this.episode.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() > 0 && this.episode.audioService.getPlayerType() == 2) {
                        String className2 = this.episode.getClass().getName();
                        // The service playlist matches this activity when its class name equals
                        // this class name exactly, or when this class name contains the playlist
                        // title.
                        if(className2.equals(servicePlaylist.getClassName()) || className2.contains(servicePlaylist.getTitle())) {
                            this.episode.playlist = servicePlaylist;
                            this.episode.showTrack(this.episode.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        /**
         * Only serviceBound is cleared, so serviceBinding stays true. onStart will not bind again,
         * and onStop still unbinds.
         */
        public void onServiceDisconnected(ComponentName className) {
            this.episode.serviceBound = false;
            this.episode.audioService = null;
        }
    }

    /**
     * Loads this podcast's cache file, then shows the track's cache status and, unless the
     * service is on this track, its saved position.
     */
    static final class CacheServiceConnection implements ServiceConnection {
        final Podcast17344_Episode episode;

        CacheServiceConnection(Podcast17344_Episode episode) {
            this.episode = episode;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            this.episode.audioCache = (AudioCacheService) ((ServiceBinder) service).getService();
            this.episode.cacheBound = true;
            if(this.episode.audioCache != null) {
                // Asks the service to load this podcast's cache file. The LOADED broadcast later
                // refreshes the action items in AudioCacheServiceReceiver.
                this.episode.audioCache.requestCache("Podcast17344_cache.dat");
                if(this.episode.playlist != null) {
                    AudioItem item = this.episode.playlist.getItem(this.episode.currentTrack);
                    if(item != null) {
                        this.episode.updateStatusFor(item.getUri());
                        // When the service is on this track, refreshProgress takes the position
                        // from the service, so the saved cache position is not applied over it.
                        if(!this.episode.isCurrentTrackActive()) {
                            this.episode.updateSeekPosition(item.getUri());
                        }
                    }
                    this.episode.updateActionItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            this.episode.cacheBound = false;
            this.episode.audioCache = null;
        }
    }

    static final class PlayClickListener implements View.OnClickListener {
        final Podcast17344_Episode episode;

        /**
         * The byte argument is ignored.
         */
        PlayClickListener(Podcast17344_Episode episode, byte b) {
            this.episode = episode;
        }

        public void onClick(View view) {
            // Uses the mode from the preferences, like context entry 15.
            this.episode.startPlayback(this.episode.streamMode);
            Analytics.sendEvent("Podcast Episode", "Play", "Podcast17344");
        }
    }

    static final class PauseClickListener implements View.OnClickListener {
        final Podcast17344_Episode episode;

        /**
         * The byte argument is ignored.
         */
        PauseClickListener(Podcast17344_Episode episode, byte b) {
            this.episode = episode;
        }

        public void onClick(View view) {
            // Does nothing unless the service is on the shown track; see pausePlayback.
            this.episode.pausePlayback();
        }
    }

    static final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        final Podcast17344_Episode episode;

        SeekBarListener(Podcast17344_Episode episode) {
            this.episode = episode;
        }

        /**
         * While dragging only the time text follows the thumb; code that moves the bar is ignored.
         */
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // The progress value is in milliseconds, like the service positions, so
                // formatMillis gives the time under the thumb.
                this.episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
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
            // Only when the service is on the shown track does it seek. The saved position is
            // updated regardless of the service state.
            if (this.episode.isCurrentTrackActive()) {
                this.episode.audioService.seekTo(position);
            }
            if (this.episode.audioCache != null) {
                this.episode.audioCache.setPosition(this.episode.getCurrentUrl(), position);
            }
        }
    }

    /**
     * Moves the seek bar to the service position while the service plays or pauses this track,
     * again every second while playing.
     */
    static final class SeekUpdater implements Runnable {
        final Podcast17344_Episode episode;

        SeekUpdater(Podcast17344_Episode episode) {
            this.episode = episode;
        }

        public void run() {
            // The chain stops when the bar is gone, the service is unbound, or the service is
            // neither playing nor paused.
            if(this.episode.seekBar != null && this.episode.audioService != null && (this.episode.audioService.isPlaying() || this.episode.audioService.isPaused())) {
                if(this.episode.isCurrentTrackActive()) {
                    int position = this.episode.audioService.getPosition();
                    // Positions of 0 or less show as the start, so the bar never gets a negative
                    // value.
                    if(position > 0) {
                        this.episode.seekBar.setProgress(position);
                        this.episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        this.episode.seekBar.setProgress(0);
                        this.episode.setCurrentTimeText("0:00");
                    }
                }
                // Reposts only while playing; a paused track gets one update and the chain ends.
                if(this.episode.audioService.isPlaying()) {
                    this.episode.seekBar.postDelayed(this.episode.seekUpdater, 1000L);
                }
            }
        }
    }

    /**
     * Blinks the current time text on each ProgressTimer tick.
     */
    static final class TimerCallback implements Runnable {
        final Podcast17344_Episode episode;

        TimerCallback(Podcast17344_Episode episode) {
            this.episode = episode;
        }

        public void run() {
            if(this.episode.currentTimeText != null) {
                // Flips between VISIBLE and INVISIBLE, not GONE, so the layout does not shift
                // while blinking.
                this.episode.currentTimeText.setVisibility(this.episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * Replaces "deleted" with the playing or paused state, or else the track's cache status.
     */
    public class ClearStatusRunnable implements Runnable {
        final AudioCacheServiceReceiver receiver;

        public ClearStatusRunnable(AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        public void run() {
            // The player state comes before the cache status, because a playing or paused track
            // reports that state rather than what the cache holds.
            if(Podcast17344_Episode.this.audioService != null && Podcast17344_Episode.this.audioService.isPlaying()) {
                Podcast17344_Episode.this.updateStatusText(CacheStatus.PLAYING);
            } else if(Podcast17344_Episode.this.audioService != null && Podcast17344_Episode.this.audioService.isPaused()) {
                Podcast17344_Episode.this.updateStatusText(CacheStatus.PAUSED);
            } else {
                Podcast17344_Episode.this.updateStatusFor(Podcast17344_Episode.this.getCurrentUrl());
            }
            // Deletion changes what can be downloaded or deleted, so the action items are
            // refreshed too.
            Podcast17344_Episode.this.updateActionItems();
        }
    }
}
