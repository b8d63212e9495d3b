/*
 * The episode screen of one podcast: it shows a track's title, date, description, artist, cache
 * status and seek position, and lets the user play, pause, stop, rewind, stream, download, cancel
 * a download or delete the downloaded file. onStart loads the playlist, shows the track, binds the
 * audio and cache services and registers three broadcast receivers; onStop saves the cache file
 * and undoes all of that, so the service fields are null whenever the screen is stopped. The two
 * ServiceConnection classes fill audioService and cacheService asynchronously, which is why nearly
 * every method checks them for null. Receivers and listeners call back into package-private or
 * static helpers that keep the status text, play/pause buttons and menu items in step with the
 * services.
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

public class Podcast17347_Episode extends SherlockActivity {

	// Controls whether the download items appear in the context and options menus.
	private static boolean downloadsAllowed = true;

	/**
	 * Resolves drawables by name; onCreate uses it to find the home button icon.
	 */
	private static ResourceLookup themeHelper = new ResourceLookup();

	/**
	 * Found lazily by getSeekBar and set to null in onStop, so each start looks it up again. Its
	 * values are milliseconds: max is the duration in ms and progress is passed to formatMillis.
	 */
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	
	ProgressBar downloadProgress;
	/**
	 * Playlist of this podcast, fetched from the playlist manager in onStart or onNewIntent;
	 * replaced by the audio service's own copy when that copy is the same playlist.
	 */
	Playlist playlist;

	/**
	 * Options-menu items found in onCreateOptionsMenu; they stay null until the menu exists, and
	 * the update methods skip them until then.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	AudioService audioService;

	/**
	 * Set when the audio connection delivers the service. serviceBinding marks a bind request
	 * still in flight, so onStart does not bind twice; onStop unbinds when either flag is set.
	 */
	boolean serviceBound;

	private boolean serviceBinding;

	AudioCacheService cacheService;

	/**
	 * Same pair as for the audio service, but for the cache service binding.
	 */
	boolean cacheBound;

	private boolean cacheBinding;


	private ImageView backgroundImage;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private View buttonsView;

	private Podcast17347_Episode$AudioServiceReceiver audioServiceReceiver;

	private Podcast17347_Episode$FileDownloaderReceiver fileDownloaderReceiver;

	private Podcast17347_Episode$AudioCacheServiceReceiver cacheReceiver;

	boolean pendingReload;

	/**
	 * Index of this podcast among the app's activities, resolved in onCreate; a negative result
	 * makes the app name the title.
	 */
	int playlistId = -1;
	/**
	 * Index of the shown track in playlist; -1 means none shown yet. It is saved under "Track"
	 * across recreation.
	 */
	int trackIndex = -1;
	
	/**
	 * While false, onCreateOptionsMenu removes the share item.
	 */
	private boolean showShareAction = false;

	/**
	 * Mode used by the play button and the context "Play" item; reloaded from preferences on every
	 * onStart.
	 */
	PlayMode playbackMode = PlayMode.STREAM;

	/**
	 * Used by the cache receiver to reset the "deleted" status text after a delay.
	 */
	final Handler handler = new Handler();

	/**
	 * The same listener instances serve the buttons and the button panel, whose click target
	 * updatePlayPauseButtons swaps.
	 */
	private PlayClickListener7 playClickListener = new PlayClickListener7(this, (byte) 0);
	private PauseClickListener6 pauseClickListener = new PauseClickListener6(this, (byte) 0);

	private ServiceConnection serviceConnection = new AudioServiceConnection5(this);

	private ServiceConnection cacheConnection = new AudioCacheServiceConnection3(this);
	/**
	 * Each tick runs AnimatorFrameTicker, which toggles the current-time text; it is started while
	 * paused and stopped otherwise.
	 */
	private ProgressTimer blinkTimer = new ProgressTimer(new AnimatorFrameTicker(this));

	// Periodically updates the seek bar position.
	Runnable positionUpdater = new PositionUpdater(this);

	@Override
	public void onBackPressed() {
	    // The tracker is notified before finish closes the screen.
	    LifecycleTracker.onBackPressed(this);
        finish();
	}

	final SeekBar getSeekBar() {
		if (seekBar == null) {
	        seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Example: if the cache reports NONE, getStatusOrDefault(file, PLAYING) gives PLAYING; if it
	 * reports DOWNLOADED, it gives DOWNLOADED. Without a cache service the backup value is always
	 * returned.
	 */
	final CacheStatus getStatusOrDefault(String file, CacheStatus backupValue) {
		CacheStatus status;
		if(cacheService != null) {
			status = cacheService.getStatus(file);
		}else {
			status = CacheStatus.NONE;
		}
		return (status == CacheStatus.NONE) ? backupValue : status;
	}

	/**
	 * Fills every view for the track at index. When there is no playlist or no item at that index
	 * it returns before touching trackIndex, so the old track stays shown.
	 */
	private void showTrack(int index) {
		if(playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if(item == null) {
			// No more tracks
			return;
		}

		// Set first so that getCurrentFile, the cache lookups and the menu updates below all see
		// the new track.
		trackIndex = index;

		String title = item.getTitle();
		String description = item.getDescription();
		
		// Format the date as a human readable (string), if possible
		String date = "";
        String text = item.getDate();
		if(text != null && text.length() > 0) {
			Date dateObj = DateParser.parse(text);
			Date now = new Date();
			if(dateObj != null) {
				// Shows a relative span against now, at minute resolution, with abbreviated
				// wording and month.
				date = DateUtils.getRelativeTimeSpanString(dateObj.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}else {
				// A date that DateParser cannot parse is shown as its raw text.
				date = item.getDate();
			}
			
		}

		// Set the episode title
		TextView titleText = (TextView)findViewById(R.id.title_text);
		if(titleText != null) {
			titleText.setText(title);
		}

		// Show the "x of y" text
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if(trackIndex != -1 && playlist != null) {
			// The shown number is 1-based: index 0 in a 12-item playlist formats x_of_y with the
			// values 1 and 12.
			String trackTextValue = getString(R.string.x_of_y, 
					Integer.valueOf(trackIndex+1), 
					Integer.valueOf(playlist.size()));
			if(trackText != null) {
				trackText.setText(trackTextValue);
				trackText.setVisibility(View.VISIBLE);
			}
		}else {
			if(trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		// Show the date
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if(date != null && date.length() > 0) {
			if(dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		}else {
			// Hide date text
			if(dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}

		// Show the description
		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if(descriptionText != null) {
			if(description != null) {
				descriptionText.setText(description);
			}else {
				// Only null gets the placeholder; an empty description is shown as it is.
				descriptionText.setText(getString(R.string.no_description));
			}
		}

		// Show the artist
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		// A null artist counts as empty, which hides the heading, the divider line and the text.
		String artist = item.getArtist() != null ? item.getArtist() : "";
		if(artist.length() > 0) {
			if(artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if(artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if(artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}else {
			if(artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if(artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if(artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		// Show the cache status and restore the saved position
		refreshCacheStatus(item.getUri());
		restoreSavedPosition(item.getUri());
		// Duration is in seconds: 90 gives the total text formatSeconds(90) and a seek bar max of
		// 90000 ms, which matches the millisecond positions. A duration of 0 leaves the previous
		// total and max in place.
		if(item.getDuration() > 0) {
			// Set the total time to the track's length
			setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));

			// Also update the seekbar's "Max" value
			if(getSeekBar() != null) {
				seekBar.setMax(item.getDuration() * 1000);
			}
		}
		
		// Enable or disable menu item(s)
		updateGotoMenuItem();
		
		// Enable or disable Download or Delete menu item(s)
		updateDownloadMenuItems();

		// Same per-state handling as onPlayerStateChanged, applied here so that switching tracks
		// reflects the player at once.
		if(audioService != null) {
			// Show the play or pause button
			updatePlayPauseButtons(audioService.isPlaying());

			PlayerState state = audioService.getPlayerState();
			if(state == PlayerState.Playing) {
				syncSeekBar();
				stopTimeBlink();
				// getStatusOrDefault lets a cache status such as STREAMING or DOWNLOADED override
				// the plain PLAYING label.
				showStatus(getStatusOrDefault(getCurrentFile(), CacheStatus.PLAYING));
			}else if(state == PlayerState.Paused) {
				startTimeBlink();
				showStatus(CacheStatus.PAUSED);
			}else if(state == PlayerState.Stopped) {
				resetProgress();
				stopTimeBlink();
				showStatus(getStatusOrDefault(getCurrentFile(), CacheStatus.STOPPED));
			}else if(state == PlayerState.Preparing) {
				stopTimeBlink();
				if(playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					// If cached, this display is always bypassed and so isn't used
					if(currentItem != null && currentItem.isRemote() && (cacheService == null || !cacheService.isCached(currentItem.getUri()))) {
						// Streamable podcast item
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
		
		// Analytics for podcast episode "Show Track" event
		String trackParam = "Podcast (" + ActionBarHelper.getActivityTitle(this, playlistId) + ")";
		Analytics.sendEvent(trackParam, "Show Track", title);
	}

	/**
	 * startService keeps the service running after onStop unbinds. When the screen is already
	 * bound, onServiceConnected will not run again, so the seek bar is synced here instead.
	 */
	private void startAudioService(Intent intent) {
		// Make sure the service is started, then bind to it if not bound yet.
		startService(intent);
		if(!serviceBound) {
			serviceBinding = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}else {
			syncSeekBar();
		}
	}

	/**
	 * Several views share this context menu, so an id is added only when it is absent, which
	 * prevents duplicate entries.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int labelId) {
		android.view.MenuItem menuItem = menu.findItem(itemId);
		if(menuItem == null) {
			menu.add(ContextMenu.NONE, itemId, ContextMenu.NONE, labelId);
		}
	}

	/**
	 * Static bridges such as this one let the receiver and listener classes reach the private
	 * members.
	 */
	static void displayTrack(Podcast17347_Episode episode, int index) {
		episode.showTrack(index);
	}

	static void setDownloadProgress(Podcast17347_Episode episode, int progress, int max) {
		if (episode.downloadProgress == null) {
			episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
		}
		if(episode.downloadProgress != null) {
			episode.downloadProgress.setMax(max);
			episode.downloadProgress.setProgress(progress);
			// The bar hides once the download is complete: progress 500 of max 500 gives GONE, and
			// 250 of 500 gives VISIBLE.
			episode.downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
		}
	}

	static void startAudio(Podcast17347_Episode episode, Intent intent) {
		episode.startAudioService(intent);
	}

	/**
	 * Paused makes the current time blink; Playing, Stopped and Preparing show it steadily.
	 * Preparing shows "buffering" only for a cacheable item that isn't cached yet.
	 */
	static void onPlayerStateChanged(Podcast17347_Episode episode, PlayerState state) {
		// Only Playing shows the pause button; every other state shows play.
		episode.updatePlayPauseButtons(state == PlayerState.Playing);
		if (state == PlayerState.Playing) {
			episode.syncSeekBar();
			episode.stopTimeBlink();
			episode.showStatus(episode.getStatusOrDefault(episode.getCurrentFile(), CacheStatus.PLAYING));
		} else if (state == PlayerState.Paused) {
			episode.startTimeBlink();
			episode.showStatus(CacheStatus.PAUSED);
		} else if (state == PlayerState.Stopped) {
			episode.resetProgress();
			episode.stopTimeBlink();
			episode.showStatus(episode.getStatusOrDefault(episode.getCurrentFile(), CacheStatus.STOPPED));
		} else if (state == PlayerState.Preparing) {
			episode.stopTimeBlink();
			// Update status text
			if (episode.playlist != null) {
				AudioItem item = episode.playlist.getItem(episode.trackIndex);
				if (item != null && item.isRemote() && (episode.cacheService == null || !episode.cacheService.isCached(item.getUri()))) {
					// Streamable podcast item
					episode.setStatusText(episode.getString(R.string.buffering));
				}
			}
		}
	}

	static void displayStatus(Podcast17347_Episode episode, CacheStatus status) {
		episode.showStatus(status);
	}

	static void play(Podcast17347_Episode episode, PlayMode playMode) {
		episode.startPlayback(playMode);
	}

	/**
	 * Nothing is stored without a uri, a cache service and a playlist. With a bound audio service,
	 * the status and the player's position are saved together. Without one the position is -1 and
	 * only the status is set; a getPosition result of -1 takes that path too.
	 */
	static void updateCacheStatus(Podcast17347_Episode episode, String uri, CacheStatus status) {
		if(uri != null && episode.cacheService != null && episode.playlist != null) {
			int lastPosition = (episode.audioService != null) ? episode.audioService.getPosition() : -1;
			if(lastPosition != -1) {
				episode.cacheService.setPositionAndStatus(uri, lastPosition, status);
			}else {
				episode.cacheService.setStatus(uri, status);
			}
		}
	}

	private void showStatus(CacheStatus status) {
		if(statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if(statusText != null) {
			// STOPPED and READY clear the text rather than showing a label.
			if(status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			}else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Chooses how to play the shown track. Local files and assets play directly. Remote, non-live
	 * items play from the cache when cached, are streamed in STREAM mode, or otherwise are
	 * downloaded with autoplay. Live streams match no branch, and a missing playlist or invalid
	 * index does nothing.
	 */
	private void startPlayback(PlayMode playMode) {
		if(playlist != null && playlist.isValidIndex(trackIndex)) {
			if(audioService != null) {
				// Replace the playlist being played with the current one
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setActive(true);
			}
			AudioItem currentItem = playlist.getItem(trackIndex);
			if(currentItem != null) {
				if(currentItem.isLocalFile() || currentItem.isAsset()) {
					// Play directly, no caching needed
					Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
					// The seek bar position in ms, so playback starts where the bar is; it is also
					// saved as the file's cache position.
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekTo);
					if(cacheService != null) {
						cacheService.setPosition(currentItem.getUri(), seekTo);
					}
					showStatus(CacheStatus.PLAYING);
					startAudioService(intent);
				}
				else if(!currentItem.isLiveStream() && currentItem.isRemote()) {
					if(cacheService != null) {
						if(cacheService.isCached(currentItem.getUri())) {
							// START PLAYING
							Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekTo);

							// Remember the start position
							cacheService.setPosition(currentItem.getUri(), seekTo);
							// Plays from the cache, but if the service is already streaming this
							// same track the label stays STREAMING.
							if(audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
								showStatus(CacheStatus.STREAMING);
							}else {
								showStatus(CacheStatus.PLAYING);
							}

							startAudioService(intent);
						}else {
							if(playMode == PlayMode.STREAM) {
								Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekTo);

								// Remember the start position
								cacheService.setPosition(currentItem.getUri(), seekTo);
								// Conversely, a track the service is already playing from a local
								// file keeps the PLAYING label.
								if(audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) {
									showStatus(CacheStatus.PLAYING);
								}else {
									showStatus(CacheStatus.STREAMING);
								}

								startAudioService(intent);
							}
							else if(isDownloadable(currentItem.getUri())) {
								// DOWNLOAD AND PLAY
								String fileName = currentItem.getUri();
								if(fileName != null && fileName.length() > 0) {
									if(StorageChecker.isExternalStorageAvailable()) {
										cacheService.setPosition(currentItem.getUri(), getSeekPosition());
										// The third argument matches the AUTOPLAY flag used by the
										// intent fallbacks: true here, so the cache receiver
										// starts playback when the file arrives. A false result
										// means the download did not start.
										if(!cacheService.download(fileName, false, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
			// Tapping the button panel area toggles play/pause as well
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if(playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False without a cache service. Any status outside QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING counts, so CANCELLED or ERROR allows a retry.
	 */
	private boolean isDownloadable(String uri) {
		boolean isDownloadable = false;
		if(cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			if(status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
				isDownloadable = true;
			}
		}
		return isDownloadable;
	}

	private boolean isPlaylistPlaying() {
		// True whenever the service holds this playlist, whatever its state or track.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isQueuedOrDownloading(String filePath) {
		boolean isQueuedOrDownloading = false;
		if(cacheService != null) {
			CacheStatus status = cacheService.getStatus(filePath);
			if(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				isQueuedOrDownloading = true;
			}
		}
		return isQueuedOrDownloading;
	}

	static void hideDownloadProgress(Podcast17347_Episode episode) {
		if (episode.downloadProgress == null) {
			episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
		}
		if(episode.downloadProgress != null) {
			episode.downloadProgress.setVisibility(View.GONE);
		}
	}

	private boolean isPlayingCurrentTrack() {
		// Adds the check that the service's track index is the shown one.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex);
	}

	final boolean isCurrentTrack(String uri) {
		// Null or empty never matches, even when getCurrentFile returns "" for a missing item.
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()));
	}

	final void pausePlayback() {
		// Pause current track
		if(!isPlaylistPlaying() || !isPlayingCurrentTrack()) {
			return;
		}
		if(cacheService != null) {
			// PAUSED is recorded in the cache before the PAUSE command reaches the service.
			cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
		}
		startService(new Intent("com.mivorio.dev295341.app292358.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
	}

	final void setStatusText(String text) {
		if(statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if(statusText != null) {
			statusText.setText(text);
		}
	}

	private int getSeekPosition() {
		// 0 when no seek bar is found, so playback then starts at the beginning.
		int seekTo = 0;
		getSeekBar();
		if(seekBar != null) {
			seekTo = seekBar.getProgress();
		}
		return seekTo;
	}

	final void refreshCacheStatus(String uri) {
		// Without a cache service the status text is left unchanged.
		if(cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			showStatus(status);
		}
	}

	/**
	 * Returns "" when there is no playlist or trackIndex does not resolve to an item.
	 */
	final String getCurrentFile() {
		String file = "";
		if(playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			file = (item != null) ? item.getUri() : "";
		}
		return file;
	}

	/**
	 * A saved position of 0 puts the seek bar back at the start.
	 */
	final void restoreSavedPosition(String file) {
		if(cacheService != null) {
			int lastPosition = cacheService.getPosition(file);
			// Restore position
			if(lastPosition > 0) {
				if(getSeekBar() != null) {
					seekBar.setProgress(lastPosition);
					setCurrentTime(TimeFormatter.formatMillis(lastPosition));
				}
			} else {
				resetProgress();
			}
		}
	}
	
	final void updateGotoMenuItem() {
		// Update the Goto menu item
		if(gotoTrackItem == null) {
			// Options menu not created yet
			return;
		}
		// The menu is invalidated only when the visibility actually changes. Goto shows while the
		// service plays this playlist on a track other than the shown one.
		boolean previouslyVisible = gotoTrackItem.isVisible();
		if(audioService != null && trackIndex != -1 && isPlaylistPlaying() && (playlist == null || playlist.getCurrentIndex() != trackIndex)) {
			// Show Goto Track menu item
			if(!previouslyVisible) {
				// There's a change, update
				gotoTrackItem.setVisible(true);
				invalidateOptionsMenu();
			}
		} else {
			// Hide Goto Track menu item
			if(previouslyVisible) {
				gotoTrackItem.setVisible(false);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String timeText) {
		if(totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeText != null) {
			totalTimeText.setText(timeText);
		}
	}

	final void updateDownloadMenuItems() {
		
		// Download menu item only shows if current track is downloadable
		// Cancel Download menu item only shows if current track is downloading
		// Delete menu item only shows if current track has been downloaded
		
		// Update if needed and call invalidateOptionsMenu()
		boolean requestInvalidate = false;
		if(cacheService != null && playlist != null) {
			String filePath = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			// Download and cancel require the current item to be cacheable and not yet cached.
			boolean isNotCached = (currentItem != null && currentItem.isRemote() && !cacheService.isCached(filePath));
			if(downloadItem != null) {
				boolean previouslyVisible = downloadItem.isVisible();
				boolean isDownloadable = isNotCached && isDownloadable(filePath);
				if(previouslyVisible != isDownloadable) {
					// There's a change, update
					downloadItem.setVisible(isDownloadable);
					requestInvalidate = true;
				}
			}
			if(cancelDownloadItem != null) {
				boolean previouslyVisible = cancelDownloadItem.isVisible();
				boolean isDownloading = isNotCached && (cacheService != null && cacheService.getStatus(filePath) == CacheStatus.DOWNLOADING);
				if(previouslyVisible != isDownloading) {
					// There's a change, update
					cancelDownloadItem.setVisible(isDownloading);
					requestInvalidate = true;
				}
			}
			if(deleteItem != null) {
				boolean previouslyVisible = deleteItem.isVisible();
				// Delete follows isCached alone, so it also shows for a cached item that is not
				// remote.
				boolean isDeletable = cacheService.isCached(getCurrentFile());
				if(previouslyVisible != isDeletable) {
					// There's a change, update
					deleteItem.setVisible(isDeletable);
					requestInvalidate = true;
				}
			}
		}else {
			// Without a cache service or a playlist, all three items are hidden.
			if(downloadItem != null && downloadItem.isVisible()) {
				// Hide download menu item
				downloadItem.setVisible(false);
				requestInvalidate = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				// Hide cancel download menu item
				cancelDownloadItem.setVisible(false);
				requestInvalidate = true;
			}
			if(deleteItem != null && deleteItem.isVisible()) {
				// Hide delete menu item
				deleteItem.setVisible(false);
				requestInvalidate = true;
			}
		}
		if(requestInvalidate) {
			invalidateOptionsMenu();
		}
	}

	final void setCurrentTime(String timeText) {
		if(currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeText != null) {
			currentTimeText.setText(timeText);
		}
	}

	final void resetProgress() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}		
		// Only the text is reset; the total time and the seek bar max keep their values.
		setCurrentTime("0:00");
	}

	final void syncSeekBar() {
		// Looked up again every time, because onStop sets the field to null. With the service
		// prepared on this playlist and track, the bar copies the service's duration and position;
		// otherwise it shows the position saved in the cache. Returns early without a service,
		// which is why onServiceConnected calls it again.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar == null || audioService == null) {
			// Nothing to sync yet
			return;
		}
		// True only when the service holds this playlist and is on the shown track.
		boolean isEnabled = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.getTrackIndex() == trackIndex); 
		if(audioService.isPrepared() && isEnabled) {
			// Set the SeekBar max position and initial position
			seekBar.setMax(audioService.getDuration());
			int currentPosition = audioService.getPosition();
			if(currentPosition > 0) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.formatMillis(currentPosition));
			}else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			// Set the total time.
			int totalDuration = audioService.getDuration();
			if(totalDuration > 0) {
				setTotalTime(TimeFormatter.formatMillis(totalDuration));
			}else {
				setTotalTime("0:00");
			}
			if(audioService.isPlaying()) {
				// Wait a second and start updating the SeekBar
				seekBar.postDelayed(positionUpdater, 1000);
			}
		}else {
			// Track is not playing
			// Get current track
			AudioItem item = null;
			if(playlist != null) {
				item = playlist.getItem(trackIndex);
			}
			if(cacheService != null && item != null) {
				int lastPosition = cacheService.getPosition(item.getUri());
				// Restore position
				if(lastPosition > 0) {
					seekBar.setProgress(lastPosition);
					setCurrentTime(TimeFormatter.formatMillis(lastPosition));
				}else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}else {
				// Without the cache service or an item, only the bar is reset; the time text keeps
				// its value.
				seekBar.setProgress(0);
			}
		}
		// A fresh listener is attached on each sync, because the seek bar may have been looked up
		// again.
		seekBar.setOnSeekBarChangeListener(new SeekListener4(this));
		// Pause shows only when the service is playing the shown track.
		updatePlayPauseButtons(audioService.isPlaying() && isEnabled);
	}

	// Starts the blinking of the current time (the player is paused).
	final void startTimeBlink() {
		if(blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stops the blinking and shows the current time steadily. Does nothing until the current-time
	 * view has been looked up by setCurrentTime.
	 */
	final void stopTimeBlink() {
		if(blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	static void showPlayButton(Podcast17347_Episode episode) {
		episode.updatePlayPauseButtons(false);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean selected = true;
		// Ids 11 to 19 are those added by onCreateContextMenu. Without a bound cache service,
		// download and delete fall back to intents to AudioCacheService; cancel only works while
		// bound.
		switch(menuItem.getItemId()) {
		case 11: // Download and continue playing
			if(cacheService != null) {
				cacheService.download(getCurrentFile(), false, true);
			}else {
				Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
				startService(intent);
			}
			Analytics.sendEvent("Podcast Episode", "Play", "Podcast17347");
			break;
		case 12: // Download
			if(cacheService != null) {
				cacheService.download(getCurrentFile(), false, false);
			}else {
				Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case 13: // Cancel download
			if(cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			break;
		case 14: // Stream (Play)
			startPlayback(PlayMode.STREAM);
			Analytics.sendEvent("Podcast Episode", "Play", "Podcast17347");
			break;
		case 15: // Play
			// Play file/stream using the default media play mode
			startPlayback(playbackMode);
			Analytics.sendEvent("Podcast Episode", "Play", "Podcast17347");
			break;
		case 16: // Pause
			if(isPlayingCurrentTrack()) {
				pausePlayback();
			}
			break;
		case 17: // Stop
			if(!isPlaylistPlaying()) {
				// Not the current playlist playing
				// Nothing to do
			}else {
				// Stop current track
				startService(new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			break;
		case 18: // Rewind
			if(isPlaylistPlaying()) {
				// Rewind current track
				audioService.seekTo(0);
				if(cacheService != null && playlist != null) {
					// getCurrentItem is the track being played, so its saved position, not the
					// shown track's, goes back to 0.
					AudioItem item = playlist.getCurrentItem();
					if(item != null) {
						cacheService.setPosition(item.getUri(), 0);
					}
				}
				if(getSeekBar() != null) {
					// The shown bar is reset only when the service is on the shown track.
					if(isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			break;
		case 19: // Delete
			if(cacheService != null) {
				cacheService.delete(getCurrentFile());
			}else {
				Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			break;
		default:
			selected = super.onContextItemSelected(menuItem);
			break;
		}
		return selected;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast17347);
		Analytics.init(this);
		
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null) {
			try {
				// TODO:  Need to set a better default that works with other themes
				statusText.setTextColor(ColorParser.parseColor("#bebebe"));
			}catch(IllegalArgumentException ex) {
				// Keep the default text color
			}
		}
		
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// -1 until resolved, because the podcast's index is looked up by its fixed activity name.
		if (playlistId == -1) {
			// Look up the id for this podcast
			String appId = "com.mivorio.dev295341.app292358.Podcast17347";
			playlistId = ActionBarHelper.findActivityIndex(this, appId);
		}

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The home button uses the theme's "button_grid" drawable.
            ActionBarHelper.setHomeButton(actionBar, true, themeHelper.getDrawableId(this, "button_grid"));
			if(playlistId >= 0) {
				// Use the podcast's title
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getActivityTitle(this, playlistId));
			}else {
				// Use the app name as title
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			}
        }

        
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17347_background_image);
		}

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if(backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}

		if(savedInstanceState != null) {
			// The restored index is shown by onStart once the playlist is loaded.
			trackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && trackIndex != -1) {
				// Just got an orientation change
				showTrack(trackIndex);
			}
		}
		if(playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if(intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast17347_PlaylistManager.getCurrentPlaylist();
				showTrack(track);
			}
		}

		LifecycleTracker.onCreate(this);

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Built for the play and pause buttons and the button panel. Items without a playlist
		// entry, local items and cached items count as non-downloadable.
		super.onCreateContextMenu(menu, v, menuInfo);
		if(menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if(cacheService != null && playlist != null) {
				String file = getCurrentFile();
				AudioItem item = playlist.getItem(trackIndex);
				if(item == null || !item.isRemote() || cacheService.isCached(getCurrentFile())) {
					// Non-downloadable
					if(audioService != null) {
						// Play shows unless the service is playing this very track.
						if(!isPlayingCurrentTrack() || !audioService.isPlaying()) {
							addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
						}
						if(isPlayingCurrentTrack() && audioService.isPlaying()) {
							addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
						}
						if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
						}
					}else {
						// No audio service bound
						if(!isPlayingCurrentTrack() || !audioService.isPlaying()) {
							addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}else {
					// Downloadable
					if(downloadsAllowed && isDownloadable(file)) {
						addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
					}
					if(isQueuedOrDownloading(file)) {
						addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					String currentFile = getCurrentFile();
					boolean isStreamable = false;
					if(cacheService != null) {
						CacheStatus status = cacheService.getStatus(currentFile);
						// Stream is offered for any other status; for example NONE or CANCELLED
						// offers it, while DOWNLOADED hides it.
						if(status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED) {
							isStreamable = true;
						}
					}
					if(isStreamable) {
						addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
					}
					if(isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				// Rewind is offered once the bar is past 0.
				if(seekBar != null && seekBar.getProgress() > 0) {
					addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
				}
				if(cacheService.isCached(getCurrentFile())) {
					addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 0:
				// Dialog id 0 is built by DialogFactory and refreshed in onPrepareDialog.
				dialog = DialogFactory.createDialog(this);
				break;
			default:
				// Some other dialog
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// References kept so that updateGotoMenuItem and updateDownloadMenuItems can change the
		// items later.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if(showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				if(shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					String shareText = "";
					String title = getTitle().toString();
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null) {
							title = audioItem.getTitle();
							String author = audioItem.getArtist();
							String album = audioItem.getAlbum();
							String created = audioItem.getDate();
							// Check which fields are available
							boolean hasAuthor = (author != null && author.length() > 0);
							boolean hasAlbum = (album != null && album.length() > 0);
							boolean hasCreated = (created != null && created.length() > 0);
							// Example: author A, album B and a parseable date give "Title (A, B,
							// date) uri"; a date alone gives "Title (date) uri". A date that
							// cannot be parsed is dropped, so a date as the only field gives
							// "Title () uri".
							if(hasAuthor || hasAlbum || hasCreated) {
								// Has at least one field to show.
								title += " (";
								if(hasAuthor) {
									title += author;
									if(hasAlbum) {
										title += ", " + album;
									}
									if(hasCreated) {
										Date date = DateParser.parse(created);
										if(date != null) {
											title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}else if(hasAlbum) {
									title += album;
									if(hasCreated) {
										Date date = DateParser.parse(created);
										if(date != null) {
											title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
								
								if(hasCreated && !hasAuthor && !hasAlbum) {
									Date date = DateParser.parse(created);
									if(date != null) {
										title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
								title += ")";
							}
							// Append file path
							title += " ";
							title += audioItem.getUri();
							shareText = title;
						}
					}else {
						shareText = title;
					}
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
					shareProvider.setShareIntent(shareIntent); 
				}
			}
		}else {
			// Sharing is disabled
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.addCommonMenuItems(inflater, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// The tracker is notified before the superclass tears down.
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		if(blinkTimer != null) {
			blinkTimer.stop();
		}

		if(backgroundImage != null) {
			// Both drawables are released so the large background bitmap is not kept alive by the
			// view.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if(intent != null) {
			setIntent(intent);
			// The manager's playlist replaces the held one only when it is not null.
			Playlist newPlaylist = Podcast17347_PlaylistManager.getCurrentPlaylist();
			if(newPlaylist != null) {
				// Use the new playlist
				playlist = newPlaylist;
			}
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			// A missing TRACK_INDEX (-1) keeps the current track on screen.
			if(track != -1) {
				showTrack(track);
			}
		}
	} 

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean selected = true;
		switch(menuItem.getItemId()) {
		case R.id.preferences:
			Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
			startActivity(preferencesIntent);
			break;
		case R.id.download:
			// Download only menu item
			if(cacheService != null) {
				cacheService.download(getCurrentFile(), false, false);
			}else {
				Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case R.id.cancel_download:
			// Cancel Download only menu item
			if(cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			break;
		case R.id.rewind:
			// Rewind only menu item
			if(isPlaylistPlaying()) {
				// Rewind current track
				audioService.seekTo(0);
				if(cacheService != null && playlist != null) {
					AudioItem item = playlist.getCurrentItem();
					if(item != null) {
						cacheService.setPosition(item.getUri(), 0);
					}
				}
				if(getSeekBar() != null) {
					if(isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			break;
		case R.id.delete:
			// Delete only menu item
			if(cacheService != null) {
				cacheService.delete(getCurrentFile());
			}else {
				Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			break;
		case R.id.goto_current_track:
			// Show the track that is currently playing
			if(playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				// -1 means the playlist has no current track, so a toast is shown instead.
				if(currentIndex != -1) {
						showTrack(currentIndex);
				}else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show(); 
				}
			}else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
			}
			break;
		case R.id.stop:
			// Stop current track
			if(isPlaylistPlaying()) {
				// Stop current track
				startService(new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}else {
				// Not the current playlist playing
				// Nothing to do
			}
			break;
		default:
			// Pass the call on to the ActionBarHelper
			if (!ActionBarHelper.handleMenuItem(this, menuItem) && (!super.onOptionsItemSelected(menuItem))) {
				selected = false;
			}
			break;
		}
		return selected;
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case 0:
			DialogFactory.prepareDialog(dialog);
			break;
		default:
			break;
		}
	} 

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Unlike the change-only updates elsewhere, every visibility is recomputed here each time
		// the menu is prepared.
		if(gotoTrackItem != null) {
			if(playlist != null && audioService != null) {
				// There IS a current playlist
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Goto shows when the service holds this playlist and its current index is set and
				// differs from the shown track.
				boolean showGoto = (isCurrentPlaylist && playlist != null && playlist.getCurrentIndex() != -1 && playlist.getCurrentIndex() != trackIndex);
				gotoTrackItem.setVisible(showGoto);
			}else {
				// No current playlist
				gotoTrackItem.setVisible(false);
			}
		}
		
		// downloadsAllowed gates the items here and in the context menu; when false all three are
		// hidden.
		if(downloadsAllowed && cacheService != null && playlist != null) {
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isNotCached = (item != null && item.isRemote() && !cacheService.isCached(file));
			if(downloadItem != null) {
				boolean isDownloadable = isNotCached && isDownloadable(file);
				downloadItem.setVisible(isDownloadable);
			}
			if(cancelDownloadItem != null) {
				// Here Cancel also shows for a QUEUED item, not only a downloading one.
				boolean isDownloading = isNotCached && isQueuedOrDownloading(file);
				cancelDownloadItem.setVisible(isDownloading);
			}
			if(deleteItem != null) {
				boolean isDownloaded = cacheService.isCached(getCurrentFile());
				deleteItem.setVisible(isDownloaded);
			}
		}else {
			if(downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if(deleteItem != null) {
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate, so a recreated screen returns to the same track.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		// The manager is asked only when no playlist is held, so one set by onNewIntent or the
		// service connection is kept.
		if(playlist == null) {
			playlist = Podcast17347_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast17347_PlaylistManager.getCurrentPlaylist();
		}
		
		// A track already shown wins over the intent's TRACK_INDEX.
		if (playlist != null) {
			if(trackIndex != -1) {
				showTrack(trackIndex);
			}else {
				Intent intent = getIntent();
				if(intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if(track != -1) {
						showTrack(track);
					}
				}
			}
		}
		playbackMode = PodcastPreferences.getPlayMode(this);
		// The binding flags stop a second bind while the first is still connecting.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}		
		// Receivers are created and registered once per start; onStop unregisters them and sets
		// them to null, so the next start registers them again.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast17347_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if(fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast17347_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast17347_Episode$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		
		// Returns early until the audio service has connected; the connection then syncs again.
		syncSeekBar();

		Analytics.trackScreen(this, "Podcast Episode");
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		if(cacheService != null) {
			// The cache is written to this podcast's file before unbinding; when not bound, a
			// SAVE_CACHE intent asks the service to do it.
			cacheService.saveCache("Podcast17347_cache.dat");
		}else {
			Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", "Podcast17347_cache.dat");
			startService(intent);
		}

		// Unbinds even when only a bind request is pending, and clears the fields so later code
		// sees no service.
		if(serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if(cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if(cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Views are dropped here and found again by the lazy getters on the next start.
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
	static final class AudioServiceConnection5 implements ServiceConnection {
		final Podcast17347_Episode episode;

		AudioServiceConnection5(Podcast17347_Episode episode) {
			this.episode = episode;
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder wraps the service; it is cast to AudioService through ServiceBinder.
			episode.audioService = (AudioService) ((ServiceBinder) service).getService();
			if (episode.audioService != null) {
				episode.serviceBound = true;
				// The service is now available, so the seek bar takes its duration and position.
				episode.syncSeekBar();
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
					// Invalidating the menu lets onPrepareOptionsMenu recompute Goto with the
					// service present.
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
						String className2 = episode.getClass().getName();
						// The service's playlist is adopted when its class name equals this
						// activity's name or its title appears in that name.
						if (className2.equals(servicePlaylist.getClassName()) || className2.contains(servicePlaylist.getTitle())) {
							episode.playlist = servicePlaylist;
							episode.showTrack(episode.playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag and the service field are cleared; onStop still unbinds through
			// its flags.
			episode.serviceBound = false;
			episode.audioService = null;
		}
	}

	/**
	 * Loads this podcast's cache file, then shows the track's cache status and, unless the
	 * service is on this track, its saved position.
	 */
	static final class AudioCacheServiceConnection3 implements ServiceConnection {
		final Podcast17347_Episode episode;

		AudioCacheServiceConnection3(Podcast17347_Episode episode) {
			this.episode = episode;
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			episode.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			// Set even when getService returns null, so onStop still unbinds.
			episode.cacheBound = true;
			if (episode.cacheService != null) {
				// Requests this podcast's cache file; its LOADED broadcast later refreshes the
				// menus.
				episode.cacheService.requestCache("Podcast17347_cache.dat");
				if (episode.playlist != null) {
					AudioItem item = episode.playlist.getItem(episode.trackIndex);
					if (item != null) {
						episode.refreshCacheStatus(item.getUri());
						// While the service is on this track, syncSeekBar shows the live position,
						// so the saved one is not restored over it.
						if (!(episode.audioService != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.trackIndex)) {
							episode.restoreSavedPosition(item.getUri());
						}
					}
					episode.updateDownloadMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			episode.cacheBound = false;
			episode.cacheService = null;
		}
	}

	static final class PlayClickListener7 implements View.OnClickListener {
		final Podcast17347_Episode episode;

		/**
		 * The byte argument is ignored.
		 */
		PlayClickListener7(Podcast17347_Episode episode, byte b) {
			this.episode = episode;
		}

		public void onClick(View view) {
			// Plays in the mode read from preferences in onStart.
			episode.startPlayback(episode.playbackMode);
			Analytics.sendEvent("Podcast Episode", "Play", "Podcast17347");
		}
	}

	static final class PauseClickListener6 implements View.OnClickListener {
		final Podcast17347_Episode episode;

		/**
		 * The byte argument is ignored.
		 */
		PauseClickListener6(Podcast17347_Episode episode, byte b) {
			this.episode = episode;
		}

		public void onClick(View view) {
			episode.pausePlayback();
		}
	}

	static final class SeekListener4 implements SeekBar.OnSeekBarChangeListener {
		final Podcast17347_Episode episode;

		SeekListener4(Podcast17347_Episode episode) {
			this.episode = episode;
		}

		/**
		 * While dragging only the time text follows the thumb; code that moves the bar is ignored.
		 */
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
			// The bar's progress is in ms, which is the unit seekTo and the cache position take.
			int position = seekBar.getProgress();
			if (episode.audioService != null && episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.trackIndex) {
				episode.audioService.seekTo(position);
			}
			if (episode.cacheService != null) {
				episode.cacheService.setPosition(episode.getCurrentFile(), position);
			}
		}
	}

	/**
	 * Moves the seek bar to the service position while the service plays or pauses this track,
	 * again every second while playing.
	 */
	static final class PositionUpdater implements Runnable {
		final Podcast17347_Episode episode;

		PositionUpdater(Podcast17347_Episode episode) {
			this.episode = episode;
		}

		public void run() {
			if (episode.seekBar != null && episode.audioService != null && (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
				if (episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.trackIndex) {
					int position = episode.audioService.getPosition();
					if (position > 0) {
						episode.seekBar.setProgress(position);
						episode.setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						episode.seekBar.setProgress(0);
						episode.setCurrentTime("0:00");
					}
				}
				// The chain stops once the service is no longer playing; while paused the bar is
				// updated once and not scheduled again.
				if (episode.audioService.isPlaying()) {
					episode.seekBar.postDelayed(episode.positionUpdater, 1000);
				}
			}
		}
	}

	/**
	 * Blinks the current time text on each ProgressTimer tick.
	 */
	static final class AnimatorFrameTicker implements Runnable {
		final Podcast17347_Episode episode;

		AnimatorFrameTicker(Podcast17347_Episode episode) {
			this.episode = episode;
		}

		public void run() {
			if (episode.currentTimeText != null) {
				episode.currentTimeText.setVisibility(episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}
}
