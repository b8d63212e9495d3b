/*
 * Shows one episode from the shared podcast playlist and lets the user play, pause, stream,
 * download or delete it. onStart loads the playlist, shows the track, binds the audio and cache
 * services and registers the three receivers. The receivers read and write this activity's
 * package-private fields (playlist, currentTrack, audioService, cacheService, seekBar,
 * downloadProgress). onStop saves the cache file, unbinds both services, unregisters the receivers
 * and clears those references, so the next onStart rebuilds everything. Menus and status text are
 * recomputed from the cache status of getCurrentUrl(), the URI of the item at currentTrack.
 */
package com.mivorio.dev295341.app292358;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

public class Podcast17349_Episode extends SherlockActivity {

	/**
	 * Passed to saveCache in onStop; the cache receiver refreshes the menu only for LOADED
	 * broadcasts that name this file.
	 */
	static final String CACHE_FILE = "Podcast17349_cache.dat";
	private static final String SCREEN_NAME = "Podcast Episode";
	/**
	 * Context menu item ids, matched in onContextItemSelected and added through addMenuItem.
	 */
	private final static int MENU_STREAM = 14;
	private final static int MENU_PLAY = 15;
	private final static int MENU_PAUSE = 16;
	private final static int MENU_STOP = 17;
	private final static int MENU_REWIND = 18;
	private final static int MENU_DOWNLOAD_AND_PLAY = 11;
	private final static int MENU_DOWNLOAD = 12;
	private final static int MENU_CANCEL_DOWNLOAD = 13;
	private final static int MENU_DELETE = 19;
	/**
	 * Looked up with ActionBarHelper.findActivityIndex in onCreate to set themeId, which picks the
	 * action bar title.
	 */
	private static final String EPISODE_THEME = "com.mivorio.dev295341.app292358.Podcast17349";
	
	/**
	 * View references are looked up lazily with findViewById; onStop nulls statusText and seekBar
	 * so they are found again after a restart.
	 */
	private TextView statusText, totalTimeText;
	/**
	 * Package-private so the receivers can update the time text, download bar and seek bar
	 * directly.
	 */
	TextView currentTimeText;
	ProgressBar downloadProgress;
	SeekBar seekBar;
	private ImageView backgroundImage;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	/**
	 * Set in onCreateOptionsMenu and null until then, so updateMenuItems and updateGotoItem leave
	 * them alone before the menu exists.
	 */
	private MenuItem downloadItem, cancelDownloadItem, deleteItem, gotoTrackItem;
	
	/**
	 * audioBindRequested stops onStart from binding a second time while a bind is pending; onStop
	 * clears both flags.
	 */
	boolean audioBound;
	private boolean audioBindRequested;
	// provide access to the playlist that will be played
	Playlist playlist;
	/**
	 * Null until the service connection supplies it and again after onStop unbinds.
	 */
	AudioService audioService;
	boolean resumed;
	private Podcast17349_Episode$AudioServiceReceiver audioReceiver;
	private Podcast17349_Episode$FileDownloaderReceiver downloadReceiver;
	private Podcast17349_Episode$AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Same bind bookkeeping as the audio flags, for the cache service.
	 */
	boolean cacheBound;
	private boolean cacheBindRequested;
	AudioCacheService cacheService;
	/**
	 * -1 means no theme index looked up yet, and no track shown; currentTrack is saved as "Track"
	 * across recreation.
	 */
	int themeId = -1, currentTrack = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of building a share intent.
	 */
	private boolean shareEnabled = false;
	/**
	 * Replaced from preferences on every onStart; MENU_PLAY passes it to playEpisode, while
	 * MENU_STREAM always forces STREAM.
	 */
	PlayMode playMode = PlayMode.STREAM;

	/**
	 * Used by the cache receiver to post a delayed runnable after a deletion.
	 */
	final Handler handler = new Handler();
	private static ResourceLookup themeHelper = new ResourceLookup();
	/**
	 * Gates the download entries in the context menu and options menu.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Each listener and connection holds this activity; blinkTimer runs the time blink used while
	 * paused.
	 */
	private PlayClickListener8 playClickListener = new PlayClickListener8(this, (byte) 0);
	private ControlClickListener pauseClickListener = new ControlClickListener(this, (byte) 0);
	private ServiceConnection audioConnection = new PodcastEpisodeServiceConnection(this);
	private ServiceConnection cacheConnection = new EpisodeCacheServiceConnection(this);
	private ProgressTimer blinkTimer = new ProgressTimer(new EpisodeBlinkRunnable3(this));

	/**
	 * Callers test the result and then use the seekBar field directly.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * Example: cacheService unbound, or it reports NONE for url, gives fallback; if it reports
	 * DOWNLOADED, that wins over fallback.
	 */
	final CacheStatus getStatusOr(String url, CacheStatus fallback) {
		CacheStatus status = cacheService != null ? cacheService.getStatus(url) : CacheStatus.NONE;
		return status != CacheStatus.NONE ? status : fallback;
	}
	
	/**
	 * Ignored when there is no playlist or no item at track; otherwise currentTrack is set first,
	 * so getCurrentUrl and the status and menu helpers below all refer to the new track.
	 */
	void showTrack(int track) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(track);
			if (item != null) {
				currentTrack = track;
				final String title = item.getTitle();
				final String description = item.getDescription();
				String pubDate = "";
				if (item.getDate() != null && item.getDate().length() > 0) {
					// A parseable date becomes a relative span at minute resolution with
					// abbreviated words; an unparseable one is shown as its raw text.
					Date parsedDate = DateParser.parse(item.getDate());
					Date now = new Date();
					if (parsedDate != null) {
						pubDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
						pubDate = item.getDate();
				}
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);
				TextView trackText = (TextView) findViewById(R.id.track_text);
				String trackText_string = null;
				if (currentTrack != -1 && playlist != null) {
					// One-based for display: index 2 in a playlist of 5 gives the x_of_y string
					// with 3 and 5.
					trackText_string = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackText_string);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackText != null)
						trackText.setVisibility(View.GONE);
				}
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (pubDate != null && pubDate.length() > 0) {
					if (dateText != null) {
						dateText.setText(pubDate);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dateText != null)
						dateText.setVisibility(View.GONE);
				}
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					if (description != null)
						descriptionText.setText(description);
					else
						descriptionText.setText(getString(R.string.no_description));
				}
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				// A null artist becomes "", which hides the heading, line and text.
				String artist = item.getArtist() != null ? item.getArtist() : "";
				if (artist != null && artist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				// Status comes from the cache first, then the saved resume point is put on the
				// seek bar.
				String url = item.getUri();
				refreshStatus(url);
				restoreProgress(url);
				int duration = item.getDuration();
				// Item duration is in seconds and the bar in milliseconds: 90 gives a max of
				// 90000. With no duration the previous total time text and bar max stay.
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(duration));
					if (getSeekBar() != null)
						seekBar.setMax(duration * 1000);
				}
				updateGotoItem();
				updateMenuItems();
				// Repeats the state handling of the STATE_CHANGED receiver, but driven by the
				// service's current state, so a freshly shown track gets correct buttons and
				// status without waiting for a broadcast.
				if (audioService != null) {
					updatePlayButtons(audioService.isPlaying());
					PlayerState state = audioService.getPlayerState();
					if (state == PlayerState.Playing) {
						syncPlayerUi();
						stopTimeBlink();
						setStatus(getStatusOr(getCurrentUrl(), CacheStatus.PLAYING));
					}
					else if (state == PlayerState.Paused) {
						startTimeBlink();
						setStatus(CacheStatus.PAUSED);
					}
					else if (state == PlayerState.Stopped) {
						resetProgress();
						stopTimeBlink();
						setStatus(getStatusOr(getCurrentUrl(), CacheStatus.STOPPED));
					}
					else if (state == PlayerState.Preparing) {
						stopTimeBlink();
						if (playlist != null) {
							AudioItem playingItem = playlist.getItem(currentTrack);
							if (playingItem != null && playingItem.isRemote()) {
								if (cacheService == null || !cacheService.isCached(playingItem.getUri()))
									setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
				// Reports the track title under a category built from the activity title.
				Analytics.sendEvent("Podcast (" + ActionBarHelper.getActivityTitle(this, themeId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * startService is always sent so the service runs beyond the binding; the bind happens only
	 * when not yet bound, otherwise the UI is synced with the already bound service at once.
	 */
	void startAudioService(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			syncPlayerUi();
	}

	/**
	 * Skips ids already present, so repeated calls cannot add duplicate entries.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int labelResource) {
		android.view.MenuItem existing = menu.findItem(id);
		if (existing == null)
			menu.add(Menu.NONE, id, Menu.NONE, labelResource);
	}

	/**
	 * STOPPED and READY clear the status line; every other status shows its label.
	 */
	void setStatus(CacheStatus status) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * Does nothing for an invalid index or a live stream. Assets and local files play at once;
	 * remote files play from the cache, stream in STREAM mode, or otherwise start a download using
	 * the same call as the download-and-play menu entry.
	 */
	void playEpisode(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(currentTrack)) {
			// The service is handed this playlist first so the TRACK_INDEX sent below indexes the
			// same list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(currentTrack);

			if (item != null) {
				if (item.isAsset() || item.isLocalFile()) {
					Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					// add the index of the track to play to the Intent
					intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
					// specify the player required for this file
					intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
					// The bar's millisecond progress becomes the start point and is also stored as
					// the resume point in the cache.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPosition);
					if (cacheService != null)
						cacheService.setPosition(item.getUri(), seekPosition);
					setStatus(CacheStatus.PLAYING);
					startAudioService(intent);
				}
				else if (!item.isLiveStream() && item.isRemote()) {
					if (cacheService != null) {
						if (cacheService.isCached(item.getUri())) {
							Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							// add the index of the track to play to the Intent
							intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
							// specify the player required for this file
							intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPosition);
							cacheService.setPosition(item.getUri(), seekPosition);
							// Shows STREAMING if the service is already streaming this same file,
							// else PLAYING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming())
								setStatus(CacheStatus.STREAMING);
							else
								setStatus(CacheStatus.PLAYING);
							startAudioService(intent);
						}
						else if (playMode == PlayMode.STREAM) {
							Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							// add the index of the track to play to the Intent
							intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
							// specify the player required for this file
							intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPosition);
							cacheService.setPosition(item.getUri(), seekPosition);
							// Mirror of the cached case: PLAYING if the service already plays a
							// local copy of this file, else STREAMING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile())
								setStatus(CacheStatus.PLAYING);
							else
								setStatus(CacheStatus.STREAMING);
							startAudioService(intent);
						}
						else if (isDownloadable(item.getUri())) {

							String url = item.getUri();
							if (url != null && url.length() > 0) {
								// Without external storage no download is tried and the user is
								// told with a toast.
								if (StorageChecker.isExternalStorageAvailable()) {
									// save current seekbar pos as resume point
									cacheService.setPosition(item.getUri(), getSeekPosition());
									// A false return means the cache service refused to start;
									// only a toast follows.
									boolean started = cacheService.download(url, false, true);
									if (!started)
										Toast.makeText(Podcast17349_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
								else
									Toast.makeText(Podcast17349_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
					else {
						// A remote file cannot be played or downloaded without the bound cache
						// service.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Besides toggling which button is visible, the click listener on the whole button area is
	 * swapped, so a tap there pauses while playing and plays otherwise.
	 */
	void updatePlayButtons(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = (View) findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * False without a cache service or when the status is QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING; any other status, such as NONE, CANCELLED or ERROR, allows a download.
	 */
	private boolean isDownloadable(String url) {
		boolean isDownloadable;
		if (cacheService != null) {
			CacheStatus cacheStatus = cacheService.getStatus(url);
			isDownloadable = cacheStatus != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING
									&& cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING;
		}
		else
			isDownloadable = false;
		return isDownloadable;
	}

	/**
	 * True when the service plays this playlist, whichever track is on screen.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True only for QUEUED or DOWNLOADING; this decides whether a cancel entry is offered.
	 */
	private boolean isDownloadPending(String url) {
		boolean isDownloadPending;
		if (cacheService != null) {
			CacheStatus cacheStatus = cacheService.getStatus(url);
			isDownloadPending = cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING;
		}
		else
			isDownloadPending = false;
		return isDownloadPending;
	}

	/**
	 * Checks only that the service holds this playlist at the shown index, not that audio is
	 * playing; callers test isPlaying or isPaused themselves.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.getTrackIndex() == currentTrack;
	}

	/**
	 * Null or empty names never match, so broadcasts cannot match the "" that getCurrentUrl
	 * returns when no item is shown.
	 */
	final boolean isCurrentFile(String filename) {
		return filename != null && filename.length() > 0 && filename.equals(getCurrentUrl());
	}
	
	/**
	 * The PAUSED status is written to the cache before the PAUSE intent is sent; nothing happens
	 * unless the service is on the shown track.
	 */
	final void pausePlayback() {
		if (audioService != null && isCurrentTrackPlaying()) {
			if (cacheService != null)
				cacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
			startService(new Intent("com.mivorio.dev295341.app292358.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}
	
	/**
	 * Sets free text, unlike setStatus which maps a CacheStatus to a label.
	 */
	final void setStatusText(String text) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(text);
	}
	
	/**
	 * Milliseconds, because the bar's max is set in milliseconds; 0 when the bar cannot be found.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	/**
	 * Leaves the status text unchanged while the cache service is unbound.
	 */
	final void refreshStatus(String url) {
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(url);
			setStatus(status);
		}
	}
	
	/**
	 * Returns "" without a playlist or without an item at currentTrack. Receivers compare
	 * broadcast URLs with this value to ignore other episodes.
	 */
	final String getCurrentUrl() {
		AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
		return item != null ? item.getUri() : "";
	}
	
	/**
	 * A saved position of 0 puts the bar back at the start.
	 */
	final void restoreProgress(String url) {
		int position;
		// With no cache service nothing is touched; a saved position of 0 or less resets the bar
		// and time text.
		if (cacheService != null) {
			position = cacheService.getPosition(url);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
			} else {
				resetProgress();
			}
		}
	}
	
	/**
	 * Goto is offered when the service plays this playlist but its current index differs from the
	 * shown track, e.g. service at index 4 while showing 2. The menu is invalidated only when
	 * visibility actually changes.
	 */
	final void updateGotoItem() {
		boolean gotoEnabled = gotoTrackItem != null ? gotoTrackItem.isVisible() : false;
		boolean newGotoEnabled = audioService != null 
        		&& currentTrack != -1
        		&& isPlaylistActive()
        		&& (playlist != null ? playlist.getCurrentIndex() != currentTrack : false);
		if (gotoEnabled != newGotoEnabled && gotoTrackItem != null) {
			gotoTrackItem.setVisible(newGotoEnabled);
			invalidateOptionsMenu();
		}
	}
	
	private void setTotalTime(String text) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(text);
	}
	
	/**
	 * Compares each item's current visibility with the new one and invalidates the menu once, only
	 * if something changed. Download needs a remote, uncached item with a downloadable status;
	 * cancel needs DOWNLOADING; delete needs a cached file.
	 */
	final void updateMenuItems() {
		boolean isDownloadable, changeMade = false;
		if (cacheService != null && playlist != null) {
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(currentTrack);
			isDownloadable = item != null && item.isRemote() && !cacheService.isCached(url);
			if (downloadItem != null) {
				boolean downloadEnabled = downloadItem.isVisible();
				boolean newDownloadEnabled = isDownloadable && isDownloadable(url);
				if (downloadEnabled != newDownloadEnabled) {
					downloadItem.setVisible(newDownloadEnabled);
					changeMade = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean cancelEnabled = cancelDownloadItem.isVisible();
				// Only DOWNLOADING counts here, whereas onPrepareOptionsMenu also shows cancel for
				// QUEUED.
				boolean newCancelEnabled = isDownloadable && cacheService != null 
						&& cacheService.getStatus(url) == CacheStatus.DOWNLOADING;
				if (cancelEnabled != newCancelEnabled) {
					cancelDownloadItem.setVisible(newCancelEnabled);
					changeMade = true;
				}
			}
			if (deleteItem != null) {
				boolean isDeleteEnabled = deleteItem.isVisible();
				boolean newDeleteEnabled = cacheService.isCached(getCurrentUrl());
				if (isDeleteEnabled != newDeleteEnabled) {
					deleteItem.setVisible(newDeleteEnabled);
					changeMade = true;
				}
			}
		}
		else {
			// Without the cache service or a playlist, all three cache items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changeMade = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changeMade = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changeMade = true;
			}
		}
		if (changeMade)
			invalidateOptionsMenu();
	}

	final void setCurrentTime(String text) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(text);
	}
	
	/**
	 * Also used for the Stopped state and whenever a broadcast is for another track.
	 */
	final void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * Always looks the bar up again. When the service is prepared and on the shown track, duration
	 * and position come from the service; otherwise the bar shows the cached resume point of the
	 * shown item.
	 */
	final void syncPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean displayCurrentTrack = playlistActive && audioService.getTrackIndex() == currentTrack;
			if (audioService.isPrepared() && displayCurrentTrack) {
				int duration = audioService.getDuration();
				// Service duration and position are milliseconds, the same unit showTrack uses for
				// the bar.
				seekBar.setMax(duration);
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
				}
				else {
					setTotalTime("0:00");
				}
				// Starts periodic progress updates one second later, but only while audio is
				// playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				// Not the playing track: show its saved resume position, or 0 if none or no cache
				// service.
				AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
				if (cacheService != null && item != null) {
					int position = cacheService.getPosition(item.getUri());
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}
			
			// A new listener is installed on every sync, so the bar keeps working after it is
			// looked up again.
			seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
			// Pause is shown only when the service is playing and is on the shown track.
			updatePlayButtons(audioService.isPlaying() && displayCurrentTrack);
		}
	}

	/**
	 * Posted on the seek bar by syncPlayerUi to advance the bar while playing.
	 */
	Runnable progressUpdater = new EpisodeProgressUpdater2(this);

	// Paused: the elapsed time starts blinking.
	final void startTimeBlink() {
		if (blinkTimer != null)
			blinkTimer.start();
	}
	
	/**
	 * Skipped when currentTimeText has not been looked up yet; otherwise the time text is forced
	 * visible once the timer stops.
	 */
	final void stopTimeBlink() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// Reports the back press before finishing.
		LifecycleTracker.onBackPressed(Podcast17349_Episode.this);
		finish();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Every listed id counts as handled even when its precondition fails; other ids go to the
		// superclass.
		boolean handled = false;
		switch (item.getItemId()) {
		case MENU_PAUSE:
			// Pause is sent only when the service is on the shown track.
			if (isCurrentTrackPlaying())
				pausePlayback();
			handled = true;
			break;
		case MENU_PLAY:
			// Uses the preference play mode, so a remote uncached file may download instead of
			// streaming.
			playEpisode(playMode);
			Analytics.sendEvent(SCREEN_NAME, "Play", "Podcast17349");
			handled = true;
			break;
		case MENU_STREAM:
			playEpisode(PlayMode.STREAM);
			Analytics.sendEvent(SCREEN_NAME, "Play", "Podcast17349");
			handled = true;
			break;
		case MENU_REWIND:
			// Seeks to 0 and stores 0 as the resume point of the playlist's current item. The bar is
			// reset only when the shown track is the one playing.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.setPosition(audioItem.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			handled = true;
			break;
		// Stops whenever the service plays this playlist, even if another track of it is shown.
		case MENU_STOP:
			if (isPlaylistActive())
				startService(new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			handled = true;
			break;
		case MENU_DOWNLOAD_AND_PLAY:
			// When the cache service is unbound, the same request goes out as an intent with
			// AUTOPLAY, and its result arrives through the cache receiver.
			if (cacheService != null)
				cacheService.download(getCurrentUrl(), false, true);
			else {
				Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
				startService(intent);
			}
			Analytics.sendEvent(SCREEN_NAME, "Play", "Podcast17349");
			handled = true;
			break;
		case MENU_DOWNLOAD:
			if (cacheService != null)
				cacheService.download(getCurrentUrl(), false, false);
			else {
				Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
				startService(intent);
			}
			handled = true;
			break;
		// No intent fallback here: without a bound cache service the cancel is dropped.
		case MENU_CANCEL_DOWNLOAD:
			if (cacheService != null)
				cacheService.cancelDownload(getCurrentUrl());
			handled = true;
			break;
		// Deletes the cached copy of the shown episode, via the service or an intent; the DELETED
		// broadcast updates the screen.
		case MENU_DELETE:
			if (cacheService != null)
				cacheService.delete(getCurrentUrl());
			else {
				Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUrl());
				startService(intent);
			}
			handled = true;
			break;
		}
		if (!handled)
			handled = super.onContextItemSelected(item);
		return handled;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up layout, buttons, action bar and background, then shows a track if a playlist is
		// already present.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast17349);
		Analytics.init(this);
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			try {
				// An unparseable color leaves the status text at its default color.
				statusText.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException e) {}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			// Buttons get click listeners and are registered for the context menu, which
			// onCreateContextMenu fills.
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
			buttonsView = (View) findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// A negative index makes the title fall back to the app name.
		if (themeId == -1)
			themeId = ActionBarHelper.findActivityIndex(this, EPISODE_THEME);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeButton(actionBar, true, themeHelper.getDrawableId(this, "button_grid"));
			
			if (themeId >= 0)
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getActivityTitle(this, themeId));
			else
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
		}
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17349_background_image);
		View backgroundFrosting = findViewById(R.id.background_frosting);
		// ARGB color with alpha 0x7F, so the frosting layer is about half transparent.
		if (backgroundFrosting != null)
			backgroundFrosting.setBackgroundColor(0x7F333333);
		// Restores the track index saved under "Track"; it is redisplayed here only if a playlist
		// already exists, otherwise onStart shows it.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");
			// if current track info stored, retrieve it so it can be redisplayed
			if (playlist != null && currentTrack != -1)
				showTrack(currentTrack);
		}
		// With a playlist but no track, the playlist is refreshed from the manager and the
		// intent's TRACK_INDEX is shown.
		if (playlist != null && currentTrack == -1) {
			// retrieve the intent that started this activity
			Intent intent = getIntent();
			if (intent != null) {
				// retrieve the track index extra included in the intent
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				// restore saved references
				playlist = Podcast17349_PlaylistManager.getCurrentPlaylist();
				showTrack(track);
			}
		}
		LifecycleTracker.onCreate(this);
		// Makes the volume keys control the music stream on this screen.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Entries depend on the cache status of the shown item; nothing beyond the header is added
		// until both the cache service and a playlist exist.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (cacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(currentTrack);
				boolean isFileEmbedded = item != null && item.isRemote();
				// Remote and not cached: offer download, cancel, stream, pause and stop as the
				// status allows.
				if (isFileEmbedded && !cacheService.isCached(getCurrentUrl())) {
					if (downloadsEnabled && isDownloadable(getCurrentUrl())) {
						addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
					if (isDownloadPending(getCurrentUrl()))
						addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					String url = getCurrentUrl();
					CacheStatus status = cacheService != null ? cacheService.getStatus(url) : null;
					// Streaming is offered only when the episode is not already streaming,
					// downloading, downloaded, playing or paused.
					boolean isStreamable = status != CacheStatus.STREAMING
												&& status != CacheStatus.DOWNLOADING
												&& status != CacheStatus.DOWNLOADED
												&& status != CacheStatus.PLAYING
												&& status != CacheStatus.PAUSED;
					if (isStreamable)
						addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
					boolean isCurrentTrackPlaying = isCurrentTrackPlaying();
					if (isCurrentTrackPlaying && audioService.isPlaying())
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					if (isCurrentTrackPlaying && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
				else {
					// Local or cached: Play unless the shown track is playing, Pause while it
					// plays, Stop while it plays or is paused.
					if (audioService != null) {
						boolean isCurrentTrackPlaying = isCurrentTrackPlaying();
						if (!isCurrentTrackPlaying || !audioService.isPlaying())
							addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
						if (isCurrentTrackPlaying && audioService.isPlaying())
							addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
						if (isCurrentTrackPlaying && (audioService.isPlaying() || audioService.isPaused()))
							addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
					else {
						boolean isCurrentTrackPlaying = isCurrentTrackPlaying();
						if (!isCurrentTrackPlaying || !audioService.isPlaying())
							addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
				}
				// Rewind appears only when the bar is past 0.
				if (seekBar != null && seekBar.getProgress() > 0)
					addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
				// Delete appears whenever a cached copy exists, in either branch.
				if (cacheService.isCached(getCurrentUrl()))
					addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog id 0 is built by DialogFactory; other ids go to the superclass.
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
	
	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Captures the cache and goto items so later code can toggle them, then builds the share
		// intent when sharing is enabled.
		MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	    
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			com.actionbarsherlock.view.MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					String getExtra = "";
					String activityTitle = getTitle().toString();
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(currentTrack);
						if (audioItem != null) {
							String title = audioItem.getTitle();
							String desc = title;
							String author = audioItem.getArtist();
							String category = audioItem.getAlbum();
							String pubDate = audioItem.getDate();
							boolean hasAuthor = author != null && author.length() > 0;
							boolean hasCategory = category != null && category.length() > 0;
							boolean hasDate = pubDate != null && pubDate.length() > 0;
							// Example: title T, author A, category C and a parseable date give "T
							// (A, C, date) uri"; only a category gives "T (C) uri"; no extras give
							// "T uri".
							if (hasAuthor || hasCategory || hasDate) {
								desc += " (";
								if (hasAuthor) {
									desc += author;
									if (hasCategory)
										desc += ", " + category;
									if (hasDate) {
										Date date = DateParser.parse(pubDate);
										if (date != null)
											desc += ", " + DateUtils.formatDateTime(this, date.getTime(),
														DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
								else {
									if (hasCategory) {
										desc += category;
										if (hasDate) {
											Date date = DateParser.parse(pubDate);
											if (date != null)
												desc += ", " + DateUtils.formatDateTime(this, date.getTime(),
															DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
								if (hasDate && !hasAuthor && !hasCategory) {
									Date date = DateParser.parse(pubDate);
									if (date != null)
										desc += DateUtils.formatDateTime(this, date.getTime(),
													DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
								desc += ")";
							}
							desc += " ";
							desc += audioItem.getUri();
							getExtra = desc;
						}
					}
					else
						getExtra = activityTitle;
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, getExtra));
					actionProvider.setShareIntent(shareIntent);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// Adds the menu items shared across the app's screens after this screen's own.
		ActionBarHelper.addCommonMenuItems(inflater, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/* 
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Stops the blink timer and clears the background image's drawables so the destroyed
		// activity no longer references them.
		LifecycleTracker.onDestroy(Podcast17349_Episode.this);
		super.onDestroy();
		if (blinkTimer != null)
			blinkTimer.stop();
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent replaces the stored one; the playlist is replaced only if the manager has
		// one, and a track is shown only if TRACK_INDEX is present.
		if (intent != null) {
			setIntent(intent);
			// restore saved references
			Playlist currentPlaylist = Podcast17349_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1)
				showTrack(track);
		}
	}

	/* 
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Starts as handled; only the default branch can report otherwise, after ActionBarHelper
		// declines the item.
		boolean handled = true;
		switch (menuItem.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		case R.id.rewind:
			// Same rewind as the context menu: seek to 0, store 0 for the playlist's current item,
			// reset the bar only if the shown track is playing.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.setPosition(audioItem.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case R.id.stop:
			if (isPlaylistActive())
				startService(new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			break;
		case R.id.delete:
			if (cacheService != null)
				cacheService.delete(getCurrentUrl());
			else {
				Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUrl());
				startService(intent);
			}
			break;
		case R.id.download:
			if (cacheService != null)
				cacheService.download(getCurrentUrl(), false, false);
			else {
				Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case R.id.cancel_download:
			if (cacheService != null)
				cacheService.cancelDownload(getCurrentUrl());
			break;
		// Jumps the screen to the playlist's current index, or tells the user there is none.
		case R.id.goto_current_track:
			if (playlist != null) {
				int current = playlist.getCurrentIndex();
				if (current != -1)
					showTrack(current);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			break;
		default:
			if (ActionBarHelper.handleMenuItem(this, menuItem)) {
				break;
			}
			handled = super.onOptionsItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		// Reports the pause before the superclass runs.
		LifecycleTracker.onPause(Podcast17349_Episode.this);
		super.onPause();
	}
	
	/* 
	 * (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog id 0 is refreshed by DialogFactory each time it is shown.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 0:
			DialogFactory.prepareDialog(dialog);
			break;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onPrepareOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputes every item on each menu preparation, unlike updateMenuItems which only flips
		// changed items.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean activeTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				// This local shadows the field; it holds the playlist's current index and is
				// compared with this.currentTrack, the shown one.
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(activeTrack && currentTrack != -1 && currentTrack != this.currentTrack);
			}
			else
				gotoTrackItem.setVisible(false);
		}
		// Downloads disabled, no cache service or no playlist hides all three cache items.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(currentTrack);
			boolean isFileEmbedded = item != null && item.isRemote();
			boolean isDownloadable = isFileEmbedded && !cacheService.isCached(url);
			if (downloadItem != null)
				downloadItem.setVisible(isDownloadable && isDownloadable(url));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable && isDownloadPending(url));
			if (deleteItem != null)
				deleteItem.setVisible(cacheService.isCached(getCurrentUrl()));
		}
		else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);			
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/* 
	 * (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The track index is restored in onCreate, not here.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LifecycleTracker.onResume(Podcast17349_Episode.this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The "Track" value is read back in onCreate.
		super.onSaveInstanceState(outState);
		// store index of current track
		outState.putInt("Track", currentTrack);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		// Loads the playlist if missing, shows a track, refreshes the play mode, binds services
		// and registers receivers, then syncs the player UI.
		super.onStart();

		LifecycleTracker.onStart(Podcast17349_Episode.this);

		if (playlist == null) {
			playlist = Podcast17349_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast17349_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// redisplay the current track, or else the one requested by the intent
			if (currentTrack != -1)
				showTrack(currentTrack);
			else {
				// retrieve the intent that started this activity
				Intent intent = getIntent();
				if (intent != null) {
					// retrieve the track index extra included in the intent
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1)
						showTrack(track);
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// Binding is requested once per start; the flags prevent a second bind until onStop clears
		// them.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 is the value playEpisode sends and the audio receiver requires on
			// STATE_CHANGED.
			intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls them, so every start registers fresh ones.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Podcast17349_Episode$AudioServiceReceiver(Podcast17349_Episode.this);
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}
		if (downloadReceiver == null) {
			// DOWNLOADED is in this filter but the download receiver has no branch for it, so such
			// broadcasts change nothing there.
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new Podcast17349_Episode$FileDownloaderReceiver(Podcast17349_Episode.this);
			if (downloadReceiver != null)
				registerReceiver(downloadReceiver, filter);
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
			cacheReceiver = new Podcast17349_Episode$AudioCacheServiceReceiver(Podcast17349_Episode.this);
			if (cacheReceiver != null)
				registerReceiver(cacheReceiver, filter);
		}
		// Runs before the services may be bound, so it shows nothing until audioService is set.
		syncPlayerUi();
		Analytics.trackScreen(this, SCREEN_NAME);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		// Saves the cache file via the bound service, or via a SAVE_CACHE intent when unbound.
		super.onStop();
		if (cacheService != null)
			cacheService.saveCache(CACHE_FILE);
		else {
			Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", CACHE_FILE);
			startService(intent);
		}
		// Unbinds if bound or a bind is pending, and nulls the service so later calls see it as
		// unavailable.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		// Receivers are unregistered and nulled so onStart registers them again.
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cleared so these views are found again on the next start.
		statusText = null;
		seekBar = null;
		LifecycleTracker.onStop(Podcast17349_Episode.this);
		Analytics.endSession(Podcast17349_Episode.this);
	}

}
