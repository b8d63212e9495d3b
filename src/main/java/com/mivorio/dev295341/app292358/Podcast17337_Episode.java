/*
 * Shows one episode of a playlist and lets the user play, pause, stream, download, cancel, rewind
 * or delete it. onStart loads the shared playlist, shows the chosen track, binds the audio and
 * cache services and registers three broadcast receivers. onStop saves the cache file, unbinds,
 * unregisters and drops cached views, so each start rebuilds this wiring. Service references stay
 * null until their connection callbacks run, so methods test them first and several actions fall
 * back to startService intents. trackIndex selects the shown item, and getCurrentFile turns it
 * into the URI that the receivers match against their broadcasts.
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

public class Podcast17337_Episode extends SherlockActivity {
	/**
	 * Dialog id handled by onCreateDialog and onPrepareDialog, which build and prepare the dialog
	 * through DialogFactory.
	 */
	static final int DIALOG_ABOUT_ID = 0;

	/**
	 * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
	 */
	public static final String STATE_TRACKINDEX = "Track";

	private static ResourceLookup resourceLookup = new ResourceLookup();

	private EpisodePlayClickListener playClickListener;
	private EpisodePauseClickListener pauseClickListener;
	/**
	 * -1 until onCreate looks up the activity index; a negative result makes the action bar show
	 * the app name instead of the activity title.
	 */
	int iconResId = -1;
	/**
	 * Index of the shown item in playlist, -1 while none is chosen; showTrack sets it only after
	 * the item is found.
	 */
	int trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of building a share intent.
	 */
	private boolean shareEnabled = false;
	/**
	 * Mode used by the play button and the play context item; onStart replaces the default with
	 * the stored preference.
	 */
	PlayMode playerMode = PlayMode.STREAM;

	/**
	 * Created with the activity; the cache receiver posts the delayed reset of the deleted status
	 * on it.
	 */
	final Handler handler = new Handler();
	
	/**
	 * Shared with the audio service: the service connection may swap in the service's own instance
	 * when both describe the same playlist.
	 */
	Playlist playlist;
	private TextView timeTotalText;
	/**
	 * Range and progress are in milliseconds; onStop clears the reference so the next start looks
	 * the view up again.
	 */
	SeekBar seekBar;
	private MenuItem gotoTrackItem;
	private ImageView backgroundImage;

	// menu
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Static, so it applies to every instance; it gates the download entries of the context menu
     * and the whole download group in onPrepareOptionsMenu.
     */
    private static boolean menuEnabled = true;
    
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	/**
	 * Looked up lazily by the cache and downloader receivers, which store it here for reuse.
	 */
	ProgressBar downloadProgress;
	/**
	 * Also read by the blink callback and stopTimeBlink, which both do nothing while it is still
	 * null.
	 */
	TextView timeCurrentText;

	/**
	 * Set by the connection callback; onStop clears it together with the binding flag.
	 */
	boolean audioServiceBound;
	/**
	 * Set before bindService is called so onStart does not bind twice while the connection is
	 * pending; it stays set until onStop.
	 */
	private boolean audioServiceBinding;
    /**
     * Null until the connection callback runs, and again after a disconnect or onStop.
     */
    AudioService audioService;

    private ServiceConnection audioServiceConnection;
    private Podcast17337_Episode$AudioServiceReceiver audioServiceReceiver;

    /**
     * Cache-service counterparts of the audio binding fields, with the same lifecycle.
     */
    boolean cacheServiceBound;
	private boolean cacheServiceBinding;
    AudioCacheService cacheService;
    private ServiceConnection cacheServiceConnection;
    private Podcast17337_Episode$AudioCacheServiceReceiver cacheServiceReceiver;
    private Podcast17337_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    
    /**
     * Drives EpisodeTimerCallback; it is started on pause and stopped on play, stop, preparing and
     * destroy.
     */
    private ProgressTimer progressAnimator;
    boolean flag;
    
    /**
     * Listeners and service connections are created once per instance and reused across every bind
     * and unbind cycle of onStart and onStop.
     */
    public Podcast17337_Episode() {
    	super();
    	
    	// events
    	this.playClickListener = new EpisodePlayClickListener(this);
	    this.pauseClickListener = new EpisodePauseClickListener(this);
	    this.audioServiceConnection = new EpisodeAudioServiceConnection(this);
	    this.cacheServiceConnection = new EpisodeCacheServiceConnection(this);
	    this.progressAnimator = new ProgressTimer(new EpisodeTimerCallback(this));
    }
    
	/**
	 * Lazily caches the seek bar; returns null when the layout has no such view.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = ((SeekBar) findViewById(R.id.seekbar));
		return seekBar;
	}

	/**
	 * Prefers the cache's status and falls back to defaultValue when it is NONE or no cache
	 * service is bound. Example: cache DOWNLOADED with default PLAYING gives DOWNLOADED; cache
	 * NONE gives PLAYING.
	 */
	final CacheStatus resolveStatus(String file, CacheStatus defaultValue) {
		CacheStatus state = CacheStatus.NONE;
		if (cacheService != null) state = cacheService.getStatus(file);
		if (state == CacheStatus.NONE) state = defaultValue;
		return state;
	}
	
	/**
	 * Fills every view for the item at index and syncs status, position and controls with both
	 * services. With no playlist or no item it returns before trackIndex changes, leaving the
	 * previous track on screen.
	 */
	final void showTrack(int index) {
		if (playlist == null)
			return;

		AudioItem track = playlist.getItem(index);
		if (track == null)
			return;

		trackIndex = index;
		String title = track.getTitle();
		String description = track.getDescription();

		String dateString = "";
		// A parseable date is shown relative to now at minute resolution (60 * 1000 ms) with
		// abbreviations; an unparseable one is shown as stored.
		if (track.getDate() != null && track.getDate().length() > 0) {
			Date d = DateParser.parse(track.getDate());
			java.util.Date now = new java.util.Date();
			if (d != null) {
				dateString = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), 60 * 1000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateString = track.getDate();
			}
		}

		// Set title text
		TextView titleText = ((TextView) findViewById(R.id.title_text));
		if (titleText != null)
			titleText.setText(title);

		// Set track text
		TextView trackText = ((TextView) findViewById(R.id.track_text));
		if (trackIndex != -1 && playlist != null) {
			// The display is one-based: trackIndex 0 in a list of 12 formats as 1 of 12 through
			// the x_of_y string.
			String trackStatus = getString(R.string.x_of_y, trackIndex + 1,
					playlist.size());
			if (trackText != null) {
				trackText.setText(trackStatus);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null)
				trackText.setVisibility(View.GONE);
		}

		// Set date text
		TextView dateView = ((TextView) findViewById(R.id.date_text));
		// dateString starts empty and is never null here, so an empty value hides the date view.
		if (dateString != null && dateString.length() > 0) {
			if (dateView != null) {
				dateView.setText(dateString);
				dateView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateView != null)
				dateView.setVisibility(View.GONE);
		}

		// Set description text
		TextView descriptionText = ((TextView) findViewById(R.id.description_text));
		if (descriptionText != null)
			if (description != null)
				descriptionText.setText(description);
			else
				descriptionText.setText(getString(R.string.no_description));

		// Set artist text
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = ((TextView) findViewById(R.id.artist_text));
		// A null artist counts as empty and hides the heading, divider line and text together.
		String artistString = track.getArtist() != null ? track.getArtist() : "";
		if (artistString.length() > 0) {
			if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artistString);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) artistHeading.setVisibility(View.GONE);
			if (artistLine != null) artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		// Set download status
		refreshStatusFor(track.getUri());

		// Set time
		updateProgressFor(track.getUri());
		// Duration is in seconds while the seek bar works in milliseconds: 125 s sets a max of
		// 125000. A zero duration leaves the max and total text as they were.
		if (track.getDuration() > 0) {
			setTimeTotal(TimeFormatter.formatSeconds(track.getDuration()));
			if (getSeekBar() != null)
				seekBar.setMax(track.getDuration() * 1000);
		}

		// Both menu refreshes run after the new trackIndex is set, since their visibility rules
		// compare against it.
		updateOptionsMenu();
		updateMenuItems();
		
		// Mirrors the audio receiver's state handling using the service's current state, so the
		// controls are correct straight after switching tracks without waiting for a broadcast.
		if (audioService != null) {
			setPlayPauseVisible(audioService.isPlaying());
			PlayerState state = audioService.getPlayerState();
			if (state == PlayerState.Playing) {
				updateSeekBar();
				stopTimeBlink();
				updateStatus(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
			} else if (state == PlayerState.Paused) {
				startTimeBlink();
				updateStatus(CacheStatus.PAUSED);
			} else if (state == PlayerState.Stopped) {
				resetProgress();
				stopTimeBlink();
				updateStatus(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
			} else if (state == PlayerState.Preparing) {
				stopTimeBlink();
				// Check if file is in cache
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isRemote() && (cacheService == null || !cacheService.isCached(currentItem.getUri())))
						setStatusText(getString(R.string.buffering));
				}
			}
		}
		
		// The event category includes the activity title found through iconResId.
		Analytics.sendEvent("Podcast (" + ActionBarHelper.getActivityTitle(this, iconResId) + ")", "Show Track", title);
	}

	/**
	 * startService delivers the play intent every time, while bindService runs only when not yet
	 * bound. The connection callback then updates the seek bar, so the seek bar is refreshed here
	 * only on the already-bound path.
	 */
	void startAudioService(Intent playIntent) {
    	startService(playIntent);
    	if (!audioServiceBound) {
    		audioServiceBinding = true;
    		bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	}
    	else updateSeekBar();
    }
    
	/**
	 * Skips ids already present so the context menu never lists an entry twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		android.view.MenuItem item = menu.findItem(id);
		if (item == null)
			menu.add(0, id, 0, title);
	}

	/**
	 * play means playback is running: the pause button shows, the play button hides, and the
	 * combined buttons view gets the listener for the opposite action.
	 */
	final void setPlayPauseVisible(boolean play) {
		if (playButton == null)
			playButton = ((ImageButton) findViewById(R.id.play));
		if (pauseButton == null)
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(play ? pauseClickListener : playClickListener);
		if (playButton != null) playButton.setVisibility(play ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
	}

	/**
	 * STOPPED and READY clear the text rather than showing a label, so an idle track shows no
	 * status.
	 */
	void updateStatus(CacheStatus newStatus) {
		if (statusText == null)
			statusText = ((TextView) findViewById(R.id.status_text));
		
		if (statusText != null) {
			if (newStatus == CacheStatus.STOPPED || newStatus == CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(newStatus.getLabel(this));
		}
	}

	/**
	 * Chooses how to play the shown item. Local files and assets play directly, cached remote
	 * files play from the cache, remote files in STREAM mode stream, and any other remote file is
	 * downloaded with autoplay when its status allows. A live stream that is not local matches
	 * none of these branches, and an invalid trackIndex returns at once.
	 */
	void startPlayback(PlayMode requestedMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		
		// The service gets this screen's playlist before the play intent, so the TRACK_INDEX extra
		// refers to the same list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setActive(true);
		}
		
		AudioItem currentItem = playlist.getItem(trackIndex);
		if (currentItem == null)
			return;
    	
		if (currentItem.isAsset() || currentItem.isLocalFile()) {
			Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);		
			// The seek bar's position in milliseconds becomes SEEK_TO and is saved in the cache,
			// so updateProgressFor can restore it later.
			int seekPosition = getSeekProgress();
			playIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPosition);
			
			if (cacheService != null) cacheService.setPosition(currentItem.getUri(), seekPosition);
			
			updateStatus(CacheStatus.PLAYING);
			startAudioService(playIntent);
		} else if (!currentItem.isLiveStream() && currentItem.isRemote()) {
			if (cacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			} else if (cacheService.isCached(currentItem.getUri())) {
				Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);		
				int seekPosition = getSeekProgress();
				playIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPosition);

				cacheService.setPosition(currentItem.getUri(), seekPosition);
				
				// If the service is already streaming this same file, the status stays STREAMING
				// instead of switching to PLAYING.
				if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming())
					updateStatus(CacheStatus.STREAMING);
				else
					updateStatus(CacheStatus.PLAYING);
				startAudioService(playIntent);
			} else if (requestedMode == PlayMode.STREAM) {
				Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);		
				int seekPosition = getSeekProgress();
				playIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPosition);
				
				cacheService.setPosition(currentItem.getUri(), seekPosition);
				
				// If the service is already playing a local copy of this file, the status reads
				// PLAYING instead of STREAMING.
				if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) {
					updateStatus(CacheStatus.PLAYING);
				} else {
					updateStatus(CacheStatus.STREAMING);
				}
				startAudioService(playIntent);
			} else if (canDownload(currentItem.getUri())) {
				String currentFile = currentItem.getUri();
				if (currentFile != null && currentFile.length() > 0) {
					if (StorageChecker.isExternalStorageAvailable()) {
						// The seek position is saved first so it is kept for this file; the
						// download call uses the same arguments as the download-and-play context
						// item.
						cacheService.setPosition(currentItem.getUri(), getSeekProgress());
						if (!cacheService.download(currentFile, false, true))
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}		
	}

	/**
	 * True only with a bound cache service and a status outside QUEUED, DOWNLOADING, DOWNLOADED
	 * and PLAYING, for example NONE, CANCELLED or ERROR.
	 */
	private boolean canDownload(String filename) {
		boolean result = false;
		if (cacheService != null) {
			CacheStatus state = cacheService.getStatus(filename);
			if (state != CacheStatus.QUEUED && state != CacheStatus.DOWNLOADING && state != CacheStatus.DOWNLOADED && state != CacheStatus.PLAYING)
				result = true;
		}
		return result;
	}
	
	/**
	 * Despite its name this checks only that the service holds the same playlist; neither the
	 * track index nor the player state is tested.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * False without a cache service; true only for QUEUED or DOWNLOADING.
	 */
	private boolean isDownloadingOrQueued(String filename) {
		boolean result = false;
		if (cacheService != null) {
			CacheStatus state = cacheService.getStatus(filename);
			if (state == CacheStatus.QUEUED || state == CacheStatus.DOWNLOADING)
				result = true;
		}
		return result;
	}

	/**
	 * Like isCurrentTrackPlaying, but the service's track index must also equal trackIndex; false
	 * whenever audioService is null.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex;
	}

	/**
	 * Null or empty input never matches, which keeps the empty string returned for no track from
	 * counting as a match.
	 */
	final boolean isCurrentFile(String file) {
		return file != null &&
			file.length() > 0 &&
			file.equals(getCurrentFile());
	}
	
	/**
	 * Acts only when the service's track is the shown one; PAUSED is recorded in the cache before
	 * the PAUSE intent reaches the service.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null && isCurrentTrackActive()) {
			if (cacheService != null) cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			Intent pauseIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	
    /**
     * Shows arbitrary text, unlike updateStatus, which maps a CacheStatus to its label.
     */
    final void setStatusText(String newStatus) {
		if (statusText == null)
			statusText = ((TextView) findViewById(R.id.status_text));
		
		if (statusText != null)
			statusText.setText(newStatus);
	}

	/**
	 * Returns 0 when the layout has no seek bar, so SEEK_TO is then 0.
	 */
	private int getSeekProgress() {
		int seekPosition = 0;
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	/**
	 * Does nothing while the cache service is unbound.
	 */
	final void refreshStatusFor(String fileName) {
		if (cacheService != null) {
			updateStatus(cacheService.getStatus(fileName));
		}
	}
	
	/**
	 * Returns the empty string, never null, when there is no playlist or no item at trackIndex.
	 */
	final String getCurrentFile() {
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.getUri() : "";
	}

	/**
	 * Restores the position saved in the cache. A position of 0 puts the seek bar back at the start.
	 */
	final void updateProgressFor(String fileName) {
		// Without a cache service the seek bar and time text are left as they are; a negative
		// stored value also resets them.
		if (cacheService != null) {
			int progress = cacheService.getPosition(fileName);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setTimeCurrent(TimeFormatter.formatMillis(progress));
			} else {
				resetProgress();
			}
		}
	}
	
	/**
	 * The goto item shows only when the service plays this playlist from a different index than
	 * the shown one. The menu is invalidated only when the visibility actually changes, which
	 * avoids needless rebuilds.
	 */
	final void updateOptionsMenu() {
		// Handles the goto menu item
		if (gotoTrackItem != null) {
			boolean previousVisible = gotoTrackItem.isVisible();
			boolean newVisible = audioService != null && trackIndex != -1 && isCurrentTrackPlaying() && playlist != null && playlist.getCurrentIndex() != trackIndex;
			if (previousVisible != newVisible) {
				gotoTrackItem.setVisible(newVisible);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTimeTotal(String text) {
		if (timeTotalText == null)
			timeTotalText = ((TextView) findViewById(R.id.time_total));
		if (timeTotalText != null)
			timeTotalText.setText(text);
	}

	/**
	 * Sets each menu item's visibility from the cache state and invalidates the menu once, only if
	 * something changed. Unlike onPrepareOptionsMenu, the cancel item here follows DOWNLOADING
	 * alone and menuEnabled is not consulted.
	 */
	final void updateMenuItems() {
		boolean invalidate = false;
		if (cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			
			AudioItem currentItem = playlist.getItem(trackIndex);
			// Downloadable means a remote item not yet cached, so local files never show download
			// or cancel.
			boolean isDownloadableFile = currentItem != null && currentItem.isRemote() && !cacheService.isCached(currentFile);
			if (downloadItem != null) {
				boolean available = downloadItem.isVisible();
				boolean needsUpdate = isDownloadableFile && canDownload(currentFile);
				if (available != needsUpdate) {
					downloadItem.setVisible(needsUpdate);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean available = cancelDownloadItem.isVisible();
				boolean needsUpdate = isDownloadableFile && cacheService != null && cacheService.getStatus(currentFile) == CacheStatus.DOWNLOADING;
				if (available != needsUpdate) {
					cancelDownloadItem.setVisible(needsUpdate);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean available = deleteItem.isVisible();
				boolean needsUpdate = cacheService.isCached(getCurrentFile());
				if (available != needsUpdate) {
					deleteItem.setVisible(needsUpdate);
					invalidate = true;
				}
			}
		} else {
			// Without a cache service or playlist all three download items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		if (invalidate) invalidateOptionsMenu();
	}

	final void setTimeCurrent(String text) {
		if (timeCurrentText == null)
			timeCurrentText = ((TextView) findViewById(R.id.time_current));
		if (timeCurrentText != null)
			timeCurrentText.setText(text);
	}

	/**
	 * Zeroes the seek bar and time text; it works even before the seek bar reference is cached.
	 */
	final void resetProgress() {
		if (seekBar == null)
			seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeCurrent("0:00");
	}

	/**
	 * Fetches the seek bar again on each call because onStop clears the cached reference. When the
	 * service has prepared the shown track, range and position come from the service and a
	 * one-second progress loop starts while playing; otherwise the saved cache position is shown.
	 * Returns early with no audio service, leaving the view untouched.
	 */
	final void updateSeekBar() {
		seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (seekBar == null)
			return;
		
		if (audioService == null)
			return;
		
		boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex;
		
		
		if (audioService.isPrepared() && isCurrentTrack) {
			// Position comes from the audio service
			seekBar.setMax(audioService.getDuration());
			int progress = audioService.getPosition();
			if (progress > 0) {
				seekBar.setProgress(progress);
				setTimeCurrent(TimeFormatter.formatMillis(progress));
			} else {
				seekBar.setProgress(0);
				setTimeCurrent("0:00");
			}
			
			int total = audioService.getDuration();
			if (total > 0)
				setTimeTotal(TimeFormatter.formatMillis(total));
			else
				setTimeTotal("0:00");
			
			// Starts the updater loop; each run reposts itself every 1000 ms while playback
			// continues.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		} else {
			// Position comes from the cache
			AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
			if (cacheService != null && currentItem != null) {
				int progress = cacheService.getPosition(currentItem.getUri());
				if (progress > 0) {
					seekBar.setProgress(progress);
					setTimeCurrent(TimeFormatter.formatMillis(progress));
				} else {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}
		// A fresh listener is attached each time; it seeks the service and saves the position when
		// the user releases the bar.
		seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener(this));

		setPlayPauseVisible(audioService.isPlaying() && isCurrentTrack);
	}

	/**
	 * Starts the blink timer; stopTimeBlink ends it.
	 */
	final void startTimeBlink() {
		if (progressAnimator != null)
			progressAnimator.start();
	}
	
	final void stopTimeBlink() {
		// Needs the time view to be looked up already, and restores it to visible because the
		// blink may have left it hidden.
		if (progressAnimator != null  && timeCurrentText != null) {
			progressAnimator.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onBackPressed() {
		// finish is called directly, so back closes this screen after the tracker has been told.
		LifecycleTracker.onBackPressed(this);
		finish();
	}
	
	/**
	 * Handles the entries added by onCreateContextMenu, whose ids run from 11 to 19. Delete and
	 * both download actions fall back to startService intents when the cache service is unbound,
	 * while cancel does nothing then.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case 19: // delete
			if (cacheService != null) {
				cacheService.delete(getCurrentFile());
			} else {
				Intent download = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				download.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
				startService(download);
			}
			break;
		case 18: // rewind
			// Rewinds only when the service holds this playlist. The cache position is reset for
			// the playlist's current item, and the seek bar is reset only when that item is the
			// shown one.
			if (isCurrentTrackPlaying()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) cacheService.setPosition(currentItem.getUri(), 0);
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}
			}
			break;
		case 17: // stop
			if (isCurrentTrackPlaying()) {
				Intent stopIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			break;
		case 16: // pause
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;
		case 15: // play local
			// Play uses the preferred mode, while item 14 forces streaming.
			startPlayback(playerMode);
			Analytics.sendEvent("Podcast Episode", "Play", "Podcast17337");
			break;
		case 14: // stream
			startPlayback(PlayMode.STREAM);
			Analytics.sendEvent("Podcast Episode", "Play", "Podcast17337");
			break;
		case 13: // cancel download
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			break;
		case 12: // download
			if (cacheService != null) {
				// Passes false as the last argument, matching the AUTOPLAY false of the fallback
				// intent; item 11 passes true.
				cacheService.download(getCurrentFile(), false, false);
			} else {
				Intent download = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				download.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
				download.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
				startService(download);
			}
			break;
		case 11: // download & play
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, true);
			} else {
				Intent download = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				download.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
				download.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
				startService(download);
			}
			Analytics.sendEvent("Podcast Episode", "Play", "Podcast17337");
			break;
		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
    /**
     * Inflates the layout, wires the play, pause and buttons views to click listeners and the
     * context menu, sets up the action bar and background, and restores trackIndex. The track
     * itself is shown by onStart once the playlist is loaded.
     */
    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        setContentView(R.layout.podcast_episode_podcast17337);
        Analytics.init(this);
       
        // Get status view
        TextView statusText = ((TextView) findViewById(R.id.status_text));
        if (statusText != null) {
	        try {
		        // A parse failure throws IllegalArgumentException, which leaves the default text
		        // color.
		        int color = ColorParser.parseColor("#bebebe");
		        statusText.setTextColor(color);
	        } catch (IllegalArgumentException ex) {}
        }
        
        // Get play/pause buttons
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) buttonsView =  findViewById(R.id.buttons);
		if (buttonsView != null) registerForContextMenu(buttonsView);
        
		// Looked up only once per instance, since -1 marks the index as not yet searched.
		if (iconResId == -1) iconResId = ActionBarHelper.findActivityIndex(this, "com.mivorio.dev295341.app292358.Podcast17337");
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeButton(actionBar, true, resourceLookup.getDrawableId(this, "button_grid"));
			
			if (iconResId >= 0) {
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getActivityTitle(this, iconResId));
			} else {
				ActionBarHelper.setTitle(actionBar,getString(R.string.app_name));
			}
		}
		
		this.backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (this.backgroundImage != null) {
			BackgroundImageLoader.loadImage(this.backgroundImage, getResources(), R.drawable.podcast17337_background_image);
		}
		
		// Configure frosting
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			int color = 0x7F333333;
			frosting.setBackgroundColor(color);		
		}
		
		// Restore selected track
		if (instanceState != null) {
			// Bundle.getInt returns 0 when the key is missing.
			trackIndex = instanceState.getInt(STATE_TRACKINDEX);

			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// Load selected track
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast17337_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		
    	LifecycleTracker.onCreate(this);
    	// Hardware volume keys adjust the music stream while this screen is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Builds entries from the current state each time the menu opens; without a cache service or
	 * playlist only the header is set. Local or cached files get play, pause and stop.
	 * Downloadable files get download, cancel, stream, pause and stop as their status allows.
	 * Rewind and delete are added last for either kind.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (cacheService == null || playlist == null) 
				return;
			
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isDownloadableFile = currentItem != null && currentItem.isRemote() && !cacheService.isCached(getCurrentFile());

			if (!isDownloadableFile) {
				if (audioService != null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				} else {
					// With no audio service isCurrentTrackActive is false, so play is always added
					// and the service is never touched.
					if (!isCurrentTrackActive() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				// isCurrentTrackActive is true only with a bound service, so these calls on
				// audioService cannot hit null.
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (menuEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isDownloadingOrQueued(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String filename = getCurrentFile();
				boolean canPlay = false;
				if (cacheService != null) {
					CacheStatus state = cacheService.getStatus(filename);
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused.
					canPlay = state != CacheStatus.STREAMING && state != CacheStatus.DOWNLOADING && state != CacheStatus.DOWNLOADED && state != CacheStatus.PLAYING && state != CacheStatus.PAUSED;
				}
				if (canPlay)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				if (isCurrentTrackActive() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			// Rewind is offered only when the seek bar shows a position past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			if (cacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_ABOUT_ID:
			dialog = DialogFactory.createDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates the menu and keeps references to the goto, download, cancel and delete items, so
	 * updateOptionsMenu, updateMenuItems and onPrepareOptionsMenu can toggle them later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			// Find share item
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider sharingAction = (ShareActionProvider) item.getActionProvider();
				if (sharingAction != null) {
					sharingAction.setShareHistoryFileName("share_history.xml");

					// Create intent
					String playlistName = "";
					String activityTitle = getTitle().toString();
					// Append selected track
					if (playlist != null) {
						AudioItem selectedTrack = playlist.getItem(trackIndex);
						if (selectedTrack != null) {
							playlistName = selectedTrack.getTitle();
							String selectedTrackArtist = selectedTrack.getArtist();
							String selectedTrackAlbum = selectedTrack.getAlbum();
							String selectedTrackDate = selectedTrack.getDate();
							boolean hasArtist = selectedTrackArtist != null && selectedTrackArtist.length() > 0;
							boolean hasAlbum = selectedTrackAlbum != null && selectedTrackAlbum.length() > 0;
							boolean hasDate = selectedTrackDate != null && selectedTrackDate.length() > 0;
							// Builds the share text as the title, then artist, album and date in
							// parentheses separated by commas, then the URI. Example: title T,
							// artist A, no album and parseable date D give T (A, D) followed by
							// the URI; an unparseable date is dropped.
							if (hasArtist || hasAlbum || hasDate) {
								playlistName += " (";
								if (hasArtist) {
									playlistName += selectedTrackArtist;
									if (hasAlbum) {
										playlistName += ", " + selectedTrackAlbum;
									}
									if (hasDate) {
										Date d = DateParser.parse(selectedTrackDate);
										if (d != null) {
											playlistName += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if (hasAlbum) {
									playlistName += selectedTrackAlbum;
									if (hasDate) {
										Date d = DateParser.parse(selectedTrackDate);
										if (d != null) {
											playlistName += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if (hasDate) {
									Date d = DateParser.parse(selectedTrackDate);
									if (d != null) {
										playlistName += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
								playlistName += ")";
							}
							playlistName += " ";
							playlistName += selectedTrack.getUri();
						}
					} else {
						// No playlist found, use activity title
						playlistName = activityTitle;
					}

					// Shares plain text formatted through the listening_to string.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, playlistName));
					sharingAction.setShareIntent(intent);
				}
			}
		} else {
			// With sharing off, the item is removed so it never appears.
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addCommonMenuItems(inflater, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
    	LifecycleTracker.onDestroy(this);
		super.onDestroy();
		// Stops the blink timer and drops the background drawables and the view reference.
		if (progressAnimator != null) {
			progressAnimator.stop();
		}
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Adopts the manager's current playlist when it has one. The track is shown only when the
		// intent carries a TRACK_INDEX other than -1; otherwise the shown track stays.
		if (intent != null) {
			setIntent(intent);
			
			// Reload playlist
			Playlist list = Podcast17337_PlaylistManager.getCurrentPlaylist();
			
			// Switch to new playlist
			if (list != null) {
				this.playlist = list;
			}
			
			// Switch to selected track
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
				showTrack(newTrackIndex);
		}
	}
	
	/**
	 * Handles action-bar items; several mirror the context-menu actions with the same service
	 * fallbacks, and unknown ids go to ActionBarHelper before the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (isCurrentTrackPlaying()) {
				Intent stopIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			break;
		case R.id.preferences:
			Intent preferencesIntent = new Intent(Podcast17337_Episode.this, PodcastPreferences.class);
			startActivity(preferencesIntent);
			break;
		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, false);
			} else {
				Intent download = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				download.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
				download.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
				startService(download);
			}
			break;
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			break;
		case R.id.goto_current_track:
			// Change viewed selected track
			if (playlist != null) {
				// The playlist's current index is the item being played; -1 means nothing is
				// current.
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					showTrack(currentTrack);
				} else {
					Toast.makeText(Podcast17337_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast17337_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.rewind:
			if (isCurrentTrackPlaying()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) cacheService.setPosition(currentItem.getUri(), 0);
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}
			}
			break;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.delete(getCurrentFile());
			} else {
				Intent download = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				download.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
				startService(download);
			}
			break;
		default:
			if (!ActionBarHelper.handleMenuItem(this, item)) {
				result = super.onOptionsItemSelected(item);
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
		case DIALOG_ABOUT_ID:
			DialogFactory.prepareDialog(dialog);
			break;
		default:
			// Nothing
		}
	}

	/**
	 * Recomputes visibility every time the menu is shown. Goto appears when the service holds this
	 * playlist and its current index is set and differs from the shown track. Cancel appears for
	 * QUEUED as well as DOWNLOADING. menuEnabled false or a missing service or playlist hides all
	 * download items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			boolean canGoto = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isCurrentPlaylist && currentTrack != -1 && currentTrack != trackIndex)
					canGoto = true;
			}
			gotoTrackItem.setVisible(canGoto);
		}

		if (menuEnabled && cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isDownloadableFile = currentItem != null && currentItem.isRemote() && !cacheService.isCached(currentFile);
			if (downloadItem != null)
				downloadItem.setVisible(isDownloadableFile && canDownload(currentFile));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadableFile && isDownloadingOrQueued(currentFile));
			if (deleteItem != null)
				deleteItem.setVisible(cacheService.isCached(getCurrentFile()));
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
	protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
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
		super.onSaveInstanceState (outState);
        // Saved so onCreate can restore the shown track after the activity is recreated.
        outState.putInt(STATE_TRACKINDEX, trackIndex);
	}

	/**
	 * The playlist and track are set up before binding, and the connection callbacks read both
	 * when they run. updateSeekBar at the end returns early until the audio service connects, and
	 * the connection callback calls it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);

		// Load current playlist
		if (playlist == null) {
			playlist = Podcast17337_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast17337_PlaylistManager.getCurrentPlaylist();
		}
		
		// Display selected track
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					// -1 means the intent named no track, so nothing is shown yet.
					if (index != -1) showTrack(index);
				}
			}
		}
		
		// Read on every start, so a changed preference applies after returning from
		// PodcastPreferences.
		playerMode = PodcastPreferences.getPlayMode(this);
		
		// Bind to audio service
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			// Binding does not deliver this intent to onStartCommand; BIND_AUTO_CREATE only
			// creates the service if it is not running.
			Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to cache service
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent cacheIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);			
		}
		
		// Set up broadcast listeners
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast17337_Episode$AudioServiceReceiver(this);

			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast17337_Episode$FileDownloaderReceiver(this);

			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, filter);
		}
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new Podcast17337_Episode$AudioCacheServiceReceiver(this);

			if (cacheServiceReceiver != null)
				registerReceiver(cacheServiceReceiver, filter);
		}
		
		// Returns early unless the audio service is already bound.
		updateSeekBar();

		Analytics.trackScreen(this, "Podcast Episode");
	}

	/**
	 * Saves the cache while the service is still bound, under the same file name the connection
	 * requests. Services are then unbound and nulled so later callbacks see no service, receivers
	 * are removed, and view references are dropped for the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (cacheService != null) {
			cacheService.saveCache("Podcast17337_cache.dat");
		} else {
			Intent saveIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", "Podcast17337_cache.dat");
			startService(saveIntent);
		}
		
		// Unbind audio service
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		// Unbind cache service
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}

		// Remove broadcast listeners
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
    	
    	statusText = null;
		seekBar = null;
		
		LifecycleTracker.onStop(this);
		Analytics.endSession(this);
	}
    
    // Updates the player progress
    Runnable progressUpdater = new EpisodeProgressUpdater(this);

    /**
     * Starts playback in the screen's preferred mode.
     */
    public static class EpisodePlayClickListener implements View.OnClickListener {
        final Podcast17337_Episode episode;

        public EpisodePlayClickListener(Podcast17337_Episode episode) {
            this.episode = episode;
        }

        public void onClick(View view) {
            episode.startPlayback(episode.playerMode);
        }
    }

    /**
     * Pauses the shown track if it is the active one.
     */
    public static class EpisodePauseClickListener implements View.OnClickListener {
        final Podcast17337_Episode episode;

        public EpisodePauseClickListener(Podcast17337_Episode episode) {
            this.episode = episode;
        }

        public void onClick(View view) {
            episode.pausePlayback();
        }
    }

    // Blinks the elapsed time while playback is paused.
    public static class EpisodeTimerCallback implements Runnable {
        final Podcast17337_Episode episode;

        public EpisodeTimerCallback(Podcast17337_Episode episode) {
            this.episode = episode;
        }

        /**
         * Flips between VISIBLE and INVISIBLE, so the text keeps its space in the layout while
         * hidden.
         */
        public void run() {
            if (episode.timeCurrentText != null) {
                episode.timeCurrentText.setVisibility(episode.timeCurrentText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    // Moves the seek bar to the service position, again every second while playing.
    public static class EpisodeProgressUpdater implements Runnable {
        final Podcast17337_Episode episode;

        public EpisodeProgressUpdater(Podcast17337_Episode episode) {
            this.episode = episode;
        }

        /**
         * Updates only while the service is playing or paused, and touches the views only for the
         * shown track. It reposts itself after 1000 ms only while playing, so pausing ends the
         * loop after one last update.
         */
        public void run() {
            if (episode.seekBar != null && episode.audioService != null
                    && (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
                if (episode.isCurrentTrackActive()) {
                    int position = episode.audioService.getPosition();
                    if (position > 0) {
                        episode.seekBar.setProgress(position);
                        episode.setTimeCurrent(TimeFormatter.formatMillis(position));
                    } else {
                        episode.seekBar.setProgress(0);
                        episode.setTimeCurrent("0:00");
                    }
                }
                if (episode.audioService.isPlaying()) {
                    episode.seekBar.postDelayed(episode.progressUpdater, 1000);
                }
            }
        }
    }

    // Seeks the player and remembers the position once the user lets go of the seek bar.
    public static class EpisodeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        final Podcast17337_Episode episode;

        public EpisodeSeekBarListener(Podcast17337_Episode episode) {
            this.episode = episode;
        }

        /**
         * Only user drags update the time text; programmatic moves set the text themselves.
         */
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser) {
                episode.setTimeCurrent(TimeFormatter.formatMillis(progress));
            }
        }

        public void onStartTrackingTouch(SeekBar bar) {
        }

        /**
         * The service seeks only when it plays the shown track, but the position is saved to the
         * cache either way, so a later play starts from it.
         */
        public void onStopTrackingTouch(SeekBar bar) {
            int position = bar.getProgress();
            if (episode.isCurrentTrackActive()) {
                episode.audioService.seekTo(position);
            }
            if (episode.cacheService != null) {
                episode.cacheService.setPosition(episode.getCurrentFile(), position);
            }
        }
    }

    public static class EpisodeAudioServiceConnection implements ServiceConnection {
        final Podcast17337_Episode episode;

        public EpisodeAudioServiceConnection(Podcast17337_Episode episode) {
            this.episode = episode;
        }

        /**
         * Stores the service, marks it bound and syncs the seek bar, then reconciles the playlists
         * as described below.
         */
        public void onServiceConnected(ComponentName className, IBinder service) {
            episode.audioService = (AudioService) ((ServiceBinder) service).getService();
            if (episode.audioService != null) {
                episode.audioServiceBound = true;
                episode.updateSeekBar();
                // With its own playlist, the screen loads it into an empty service, adopts the same
                // one, and replaces a different one only when that is not preparing, playing or
                // paused.
                if (episode.playlist != null) {
                    Playlist svcPlaylist = episode.audioService.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.refreshPlaylist();
                    } else if (episode.playlist.isSamePlaylist(svcPlaylist)) {
                        // Adopting the service's instance keeps later index and state checks on
                        // the same object.
                        episode.playlist = svcPlaylist;
                    } else if (!(svcPlaylist.getPlayerState() == PlayerState.Preparing || svcPlaylist.getPlayerState() == PlayerState.Playing || svcPlaylist.getPlayerState() == PlayerState.Paused)) {
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.refreshPlaylist();
                    }
                    // Rebuilds the menu so the goto item reflects the reconciled playlist.
                    episode.invalidateOptionsMenu();
                    // Resumes the blink when the service is paused on the shown track.
                    if (episode.playlist.getCurrentIndex() == episode.trackIndex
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
                        // Matches by exact class name, or by the playlist title appearing inside
                        // the class name.
                        if (className2.equals(svcPlaylist.getClassName()) || className2.contains(svcPlaylist.getTitle())) {
                            episode.playlist = svcPlaylist;
                            episode.showTrack(episode.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        /**
         * The binding flag stays set, so onStop still unbinds this connection.
         */
        public void onServiceDisconnected(ComponentName className) {
            episode.audioServiceBound = false;
            episode.audioService = null;
        }
    }

    // Loads the podcast's cache file, then restores the track's cache status and seek position.
    public static class EpisodeCacheServiceConnection implements ServiceConnection {
        final Podcast17337_Episode episode;

        public EpisodeCacheServiceConnection(Podcast17337_Episode episode) {
            this.episode = episode;
        }

        /**
         * Marks the service bound even before checking it for null. After requestCache, the cache
         * receiver refreshes the menu when a LOADED broadcast names this same file.
         */
        public void onServiceConnected(ComponentName className, IBinder service) {
            episode.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            episode.cacheServiceBound = true;
            if (episode.cacheService != null) {
                episode.cacheService.requestCache("Podcast17337_cache.dat");
                if (episode.playlist != null) {
                    AudioItem item = episode.playlist.getItem(episode.trackIndex);
                    if (item != null) {
                        episode.refreshStatusFor(item.getUri());
                        // A live position from the service is never overwritten.
                        if (!episode.isCurrentTrackActive()) {
                            episode.updateProgressFor(item.getUri());
                        }
                    }
                    episode.updateMenuItems();
                }
            }
        }

        /**
         * Clears only the service fields; the binding flag stays set, so onStop still unbinds.
         */
        public void onServiceDisconnected(ComponentName className) {
            episode.cacheServiceBound = false;
            episode.cacheService = null;
        }
    }
}
