/*
 * Shows one episode of a podcast playlist with play and pause buttons, a seek bar measured in
 * milliseconds, a status line and download, cancel and delete menus. onStart fetches the playlist,
 * shows the current track, binds AudioService and AudioCacheService and registers the three
 * broadcast receivers; onStop saves the cache and undoes all of it. The receivers, listeners and
 * service connections change the shared fields directly, such as playlist, currentTrack, the
 * service references and lazily found views. Playback requests go to AudioService as intents
 * through startAudioIntent. Download requests go to the cache service either by a direct call or,
 * when it is not bound, by an intent with the same extras.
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

public class Podcast17338_Episode extends SherlockActivity {

	private static final String KEY_CURRENT_TRACK = "Track";
	
	/**
	 * The cache file this podcast loads when the cache service connects and saves in onStop.
	 * LOADED broadcasts are matched against this name.
	 */
	static final String CACHE_FILE = "Podcast17338_cache.dat";

	Playlist playlist;
	/**
	 * -1 until onCreate finds this activity's entry through ActionBarHelper.
	 */
	int appIndex = -1;
	/**
	 * Index of the track on screen in playlist; -1 means none. It is saved and restored with the
	 * instance state.
	 */
	int currentTrack = -1;
	private boolean shareEnabled = false;
	/**
	 * Static, so every instance shares it. onCreateContextMenu and onPrepareOptionsMenu both
	 * require it before offering downloads.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Overwritten in onStart with the play-mode preference. The play button and context item 15
	 * use it, while item 14 always streams.
	 */
	PlayMode playMode = PlayMode.STREAM;

	SeekBar seekBar;
	/**
	 * The DELETED branch of the cache receiver posts its delayed status restore to this handler.
	 */
	final Handler handler = new Handler();
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	ProgressBar downloadProgress;
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ImageView backgroundImage;
	boolean extraFlag;	

	private Podcast17338_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast17338_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast17338_Episode$AudioCacheServiceReceiver audioCacheReceiver;
	
	private PlayClickListener2 playClickListener = new PlayClickListener2(this);
	private PauseClickListener2 pauseClickListener = new PauseClickListener2(this);
	private ServiceConnection audioServiceConnection = new AudioServiceConnection2(this);
	/**
	 * The bound flags are set when a connection arrives, and the binding flags when bindService is
	 * called. onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	boolean audioServiceBound;
	private boolean audioServiceBinding;
	AudioService audioService;
	private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);
	boolean audioCacheBound;
	private boolean audioCacheBinding;
	AudioCacheService audioCacheService;

	/**
	 * Drives the paused-time blink: each tick runs TimerCallback, which toggles the elapsed-time
	 * view.
	 */
	private ProgressTimer progressTimer = new ProgressTimer(new TimerCallback(Podcast17338_Episode.this));

	/**
	 * Looks the view up only once and keeps it. onStop clears the field so that the next start
	 * finds the view again.
	 */
	final SeekBar getSeekBar()
	{
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * Example: with the cache reporting DOWNLOADED, the result is DOWNLOADED. With the cache
	 * reporting NONE, or no cache bound, the result is defaultIfNone.
	 */
	final CacheStatus statusOrDefault(String uri, CacheStatus defaultIfNone)
	{
		CacheStatus status = CacheStatus.NONE;
		if(audioCacheService != null)
			status = audioCacheService.getStatus(uri);
		if(status == CacheStatus.NONE)
			status = defaultIfNone;
		return status;
	}

	/**
	 * Fills every text view for trackIndex and then brings the status, seek bar, menus and buttons
	 * up to date. If there is no playlist or getItem gives null, nothing changes and currentTrack
	 * keeps its old value.
	 */
	void showTrack(int trackIndex)
	{
		if(playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				currentTrack = trackIndex;
				
				String title = item.getTitle();
				String description = item.getDescription();
				String date = "";
				// A date that parses is shown relative to now, abbreviated. A date that does not
				// parse is shown as the raw string.
				if(item.getDate() != null && item.getDate().length() > 0)
				{
					Date oDate = DateParser.parse(item.getDate());
					Date now = new Date();
					if(oDate != null)
						date = DateUtils.getRelativeTimeSpanString(oDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						date = item.getDate();
				}

				TextView titleText = (TextView)findViewById(R.id.title_text);
				if(titleText != null)
					titleText.setText(title);
				TextView trackText = (TextView)findViewById(R.id.track_text);
				if(currentTrack != -1 && playlist != null) {
					// Shown 1-based: index 2 in a playlist of 10 reads as 3 of 10.
					String trackDetails = getString(R.string.x_of_y, currentTrack + 1, playlist.size());

					if(trackText != null)
					{
						trackText.setText(trackDetails);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(trackText != null)
						trackText.setVisibility(View.GONE);
				}


				TextView dateText = (TextView)findViewById(R.id.date_text);
				if(date != null && date.length() > 0)
				{
					if(dateText != null)
					{
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(dateText != null)
						dateText.setVisibility(View.GONE);
				}

				TextView descriptionText = (TextView)findViewById(R.id.description_text);

				if(descriptionText != null)
				{
					if(description != null)
						descriptionText.setText(description);
					else
						descriptionText.setText(getString(R.string.no_description));
				}

				String artist = item.getArtist() != null ? item.getArtist() : "";

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				if(artist.length() > 0)
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// The cache's status and saved position come first. If the player is bound, the
				// state branches below override them.
				updateStatus(item.getUri());

				updateProgress(item.getUri());

				// The item duration is in seconds and the seek bar counts milliseconds: 90 seconds
				// gives a max of 90000. A duration of 0 leaves both unchanged.
				if(item.getDuration() > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.getDuration()));
					if(getSeekBar() != null)
					{
						seekBar.setMax(item.getDuration() * 1000);
					}
				}

				updateMenuItems();
				updateDownloadMenu();

				// Same handling as the STATE_CHANGED branch of the audio receiver, so opening a
				// track shows the player's present state without waiting for a broadcast.
				if(audioService != null) {
					updateButtons(audioService.isPlaying());
					PlayerState state = audioService.getPlayerState();
					if(state == PlayerState.Playing) {
						syncPlayback();
						stopTimeBlink();
						setStatus(statusOrDefault(currentUri(), CacheStatus.PLAYING));
					}
					else if(state == PlayerState.Paused) {
						// A paused player on some other track must not make this track's time
						// blink.
						if(isPlayingCurrentTrack()) {
							startTimeBlink();
							setStatus(CacheStatus.PAUSED);
						} else {
							stopTimeBlink();
						}
					}
					else if(state == PlayerState.Stopped) {
						resetProgress();
						stopTimeBlink();
						setStatus(statusOrDefault(currentUri(), CacheStatus.STOPPED));
					}
					else if(state == PlayerState.Preparing) {
						stopTimeBlink();
						if(playlist != null) {
							AudioItem item2 = playlist.getItem(currentTrack);
							if(item2 != null) {
								if(item2.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item2.getUri())))
									setStatusText(getString(R.string.buffering));
							}
						}
					}
				}

				Analytics.sendEvent("Podcast (" + ActionBarHelper.getActivityTitle(this, appIndex) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * startService keeps the player running beyond this screen's binding. The first call also
	 * binds; onServiceConnected then calls syncPlayback, and once already bound the sync happens
	 * right away.
	 */
	void startAudioIntent(Intent service)
	{
		startService(service);
		
		if(!audioServiceBound) {
			audioServiceBinding = true;
			bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			syncPlayback();
		}
	}

	/**
	 * Several branches of onCreateContextMenu can add the same id, for example pause and stop, so
	 * an id already in the menu is not added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItem, int menuStringResourceId)
	{
		if(menu.findItem(menuItem) == null)
			menu.add(0, menuItem, 0, menuStringResourceId);
	}

	void setStatus(CacheStatus status)
	{
		if(statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if(statusText != null) {
			// stopped and ready states show no status text
			if(status != CacheStatus.STOPPED && status != CacheStatus.READY)
				statusText.setText(status.getLabel(this));
			else
				statusText.setText("");
		}
	}

	/**
	 * Chooses how to start the shown track. Assets and local files play directly, and live streams
	 * start nothing here. Cached remote items play from the cache. Uncached remote items stream in
	 * STREAM mode; otherwise they are downloaded with autoplay, and the cache receiver starts
	 * playback when the download finishes.
	 */
	void startPlayback(PlayMode requestedMode)
	{
		if(playlist != null && playlist.isValidIndex(currentTrack)) {
			// The service gets this playlist before the PLAY intent, so TRACK_INDEX refers to the
			// same list.
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setActive(true);
			}
			
			AudioItem item = playlist.getItem(currentTrack);
			if(item != null) {
				if(item.isAsset() || item.isLocalFile()) {				
					Intent service = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					service.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
					service.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
					
					// The seek bar's position in milliseconds, or 0 without a seek bar, becomes
					// the start point and is also written to the cache.
					int seekPosition = getSeekPosition();
					service.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPosition);
					
					if(audioCacheService != null)
						audioCacheService.setPosition(item.getUri(), seekPosition);
					
					setStatus(CacheStatus.PLAYING);
					startAudioIntent(service);
				} else if(!item.isLiveStream()) {
					if(item.isRemote()) {
						if(audioCacheService != null) {
							if(audioCacheService.isCached(item.getUri())) {
								Intent service = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								service.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
								service.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
								
								int seekPosition = getSeekPosition();
								service.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPosition);
								
								audioCacheService.setPosition(item.getUri(), seekPosition);
								
								if(audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isStreaming())
									setStatus(CacheStatus.STREAMING);
								else
									setStatus(CacheStatus.PLAYING);
								startAudioIntent(service);
							} else {
								if(requestedMode == PlayMode.STREAM)
								{
									Intent service = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									service.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
									service.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
									
									int seekPosition = getSeekPosition();
									service.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPosition);
									
									audioCacheService.setPosition(item.getUri(), seekPosition);
									
									// Already playing this item from a local file keeps the
									// PLAYING label. Any other case is shown as STREAMING.
									if(audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile())
										setStatus(CacheStatus.PLAYING);
									else
										setStatus(CacheStatus.STREAMING);
									startAudioIntent(service);
								} else if(canDownload(item.getUri()))
								{
									String currentUri = item.getUri();
									if(currentUri != null && currentUri.length() > 0)
									{
										if(StorageChecker.isExternalStorageAvailable())
										{
											audioCacheService.setPosition(item.getUri(), getSeekPosition());													
											
											// The third argument requests autoplay, matching
											// context item 11, which sends AUTOPLAY true when the
											// cache service is not bound.
											if(!audioCacheService.download(currentUri, false, true)) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();					
						}
					}
				}
			}
		}
	}

	/**
	 * The buttons container gets the listener that does the opposite of the current state, so a
	 * tap while playing pauses and a tap while stopped plays.
	 */
	void updateButtons(boolean playing)
	{
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if(playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if(pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * False when the cache service is not bound. Otherwise any status other than QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING allows a download.
	 */
	private boolean canDownload(String url)
	{
		boolean results = false;
		if(audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(url);
			results = (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
		}

		return results;
	}

	private boolean isPlayingFromPlaylist()
	{
		// True when the player holds this playlist, whichever track it is on.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isQueuedOrDownloading(String url)
	{
		boolean results = false;
		if(audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(url);
			results = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
		}

		return results;
	}

	private boolean isPlayingCurrentTrack()
	{
		// Narrower than isPlayingFromPlaylist: the player must also be on the track shown here.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack;
	}

	final boolean isCurrentUri(String uri)
	{
		return uri != null && uri.length() > 0 && uri.equals(currentUri());
	}

	final void pausePlayback()
	{
		// Pausing is sent only when the player is on this track. The cache is marked PAUSED before
		// the PAUSE intent goes out.
		if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack) {
			Intent i = new Intent("com.mivorio.dev295341.app292358.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			
			if(audioCacheService != null)
				audioCacheService.setStatus(currentUri(), CacheStatus.PAUSED);

			startService(i);
		}
	}

	final void setStatusText(String text)
	{
		if(statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		
		if(statusText != null)
			statusText.setText(text);
	}

	/**
	 * Returns milliseconds from the seek bar, or 0 when the view is missing.
	 */
	private int getSeekPosition() {
		int startPlayingAt = 0;
		if(getSeekBar() != null)
			startPlayingAt = seekBar.getProgress();
		return startPlayingAt;
	}

	final void updateStatus(String uri)
	{
		if(audioCacheService != null)
			setStatus(audioCacheService.getStatus(uri));
	}

	/**
	 * Returns "" without a playlist, or when currentTrack does not name one of its
	 * items.
	 */
	final String currentUri()
	{
		AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
		return item != null ? item.getUri() : "";
	}

	/**
	 * With a saved position of 0, the seek bar goes back to the start.
	 */
	final void updateProgress(String uri)
	{
		if(audioCacheService != null) {
			int seekTo = audioCacheService.getPosition(uri);
			// Only a positive saved position is restored.
			if(seekTo > 0)
			{
				if(getSeekBar() != null)
				{
					seekBar.setProgress(seekTo);
					setCurrentTimeText(TimeFormatter.formatMillis(seekTo));
				}
			}
			else
			{
				resetProgress();
			}
		}
	}

	/**
	 * The go-to-current-track item is visible while the player holds this playlist and its current
	 * index differs from the track shown. The menu is invalidated only when the visibility
	 * actually changes.
	 */
	final void updateMenuItems()
	{
		if(goToCurrentTrackItem != null) {
			boolean itemShown = goToCurrentTrackItem.isVisible();
			boolean shouldShowItem = audioService != null && currentTrack != -1 && isPlayingFromPlaylist() && (playlist == null || playlist.getCurrentIndex() != currentTrack);
			if(itemShown != shouldShowItem) {
				goToCurrentTrackItem.setVisible(shouldShowItem);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String time) {
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if(totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Updates the download, cancel and delete items. Each one is changed only if its visibility
	 * differs, and the menu is invalidated at most once. Without a bound cache service or a
	 * playlist, all three are hidden.
	 */
	final void updateDownloadMenu()
	{		
		boolean menuChanged = false;
		
		if(audioCacheService != null && playlist != null) {
			String currentUri = currentUri();
			
			AudioItem item = playlist.getItem(currentTrack);
			// True only for a remote item that is not in the cache yet; the download and cancel
			// items depend on it, delete on the cache alone.
			boolean canDownload = item != null && item.isRemote() && !audioCacheService.isCached(currentUri);

			if(downloadItem != null) {
				boolean itemShown = downloadItem.isVisible();
				boolean shouldShowItem = canDownload && canDownload(currentUri);
				if(itemShown != shouldShowItem) {
					downloadItem.setVisible(shouldShowItem);
					menuChanged = true;
				}
			}
			if(cancelDownloadItem != null) {
				boolean itemShown = cancelDownloadItem.isVisible();
				// Unlike onPrepareOptionsMenu, which also counts QUEUED, this shows cancel only
				// while the status is DOWNLOADING.
				boolean shouldShowItem = canDownload && (audioCacheService != null && audioCacheService.getStatus(currentUri) == CacheStatus.DOWNLOADING);
				if(itemShown != shouldShowItem) {
					cancelDownloadItem.setVisible(shouldShowItem);
					menuChanged = true;
				}
			}
			if(deleteItem != null) {
				boolean itemShown = deleteItem.isVisible();
				boolean shouldShowItem = audioCacheService.isCached(currentUri());
				if(itemShown != shouldShowItem) {
					deleteItem.setVisible(shouldShowItem);
					menuChanged = true;
				}
			}				
		} else {
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}
		
		if(menuChanged)
			invalidateOptionsMenu();
	}

	final void setCurrentTimeText(String time) {
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if(currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Shares the seekBar field with getSeekBar, so the view found here is kept as well.
	 */
	final void resetProgress() {
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	/**
	 * Looks the seek bar up again on every call instead of relying on the kept field. If the
	 * player has prepared this track, max, position and total time come from the service, and
	 * while it plays a one-second position poll is started. Otherwise the position saved in the
	 * cache is shown. Either way, the seek listener is reinstalled and the buttons follow the
	 * player.
	 */
	final void syncPlayback() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null) {
				boolean playlistLoaded = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean currentTrackLoaded = playlistLoaded && audioService.getTrackIndex() == currentTrack;
				if(audioService.isPrepared() && currentTrackLoaded) {

					seekBar.setMax(audioService.getDuration());

					int seekTo = audioService.getPosition();
					if(seekTo > 0) {
						seekBar.setProgress(seekTo);
						setCurrentTimeText(TimeFormatter.formatMillis(seekTo));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					if(totalTime > 0)
						setTotalTimeText(TimeFormatter.formatMillis(totalTime));
					else
						setTotalTimeText("0:00");

					if(audioService.isPlaying()) {
						// ProgressRunnable reposts itself every 1000 ms for as long as the player
						// keeps playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					AudioItem item = null;
					if(playlist != null)
						item = playlist.getItem(currentTrack);

					if(audioCacheService != null && item != null) {
						int cacheSeek = audioCacheService.getPosition(item.getUri());
						if(cacheSeek > 0) {
							seekBar.setProgress(cacheSeek);
							setCurrentTimeText(TimeFormatter.formatMillis(cacheSeek));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					else
						seekBar.setProgress(0);
				}
		
				seekBar.setOnSeekBarChangeListener(new SeekListener2(this));

				updateButtons(audioService.isPlaying() && currentTrackLoaded);
			}
		}
	}

	final void startTimeBlink()
	{
		if(progressTimer != null)
			progressTimer.start();
	}

	/**
	 * Does nothing until the elapsed-time view has been found. After stopping the timer, the view
	 * is made visible so the blink cannot leave it hidden.
	 */
	final void stopTimeBlink()
	{
		if(progressTimer != null && currentTimeView != null) {
			progressTimer.stop();
			
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	Runnable progressRunnable = new ProgressRunnable(this);

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		finish();
	}

	/**
	 * The numeric ids are the ones onCreateContextMenu adds: 11 download and play, 12 download, 13
	 * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result;
		switch(item.getItemId()) {

		// Audio menu
		case 12:
			// When the cache service is not bound, the same request is sent as a DOWNLOAD intent.
			// The cache service then starts on its own and handles it.
			if(audioCacheService != null) {
				audioCacheService.download(currentUri(), false, false);
			} else {
				Intent service = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				service.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", currentUri());
				service.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
				startService(service);					
			}

			result = true;
			break;
		case 11:
			if(audioCacheService != null) {
				audioCacheService.download(currentUri(), false, true);
			} else {
				Intent service = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				service.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", currentUri());
				service.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
				startService(service);					
			}

			Analytics.sendEvent("Podcast Episode", "Play", "Podcast17338");
			
			result = true;
			break;
		case 13:
			if(audioCacheService != null)
				audioCacheService.cancelDownload(currentUri());
			
			result = true;
			break;
		// Play uses the preferred mode, while item 14 always streams even if the preference would
		// download first.
		case 15:
			startPlayback(playMode);

			Analytics.sendEvent("Podcast Episode", "Play", "Podcast17338");

			result = true;
			break;
		case 14:
			startPlayback(PlayMode.STREAM);
			Analytics.sendEvent("Podcast Episode", "Play", "Podcast17338");
			result = true;
			break;
		case 16:
			if(isPlayingCurrentTrack()) {
				pausePlayback();
			}
			result = true;
			break;
		case 17:
			if(isPlayingFromPlaylist()) {
				Intent i = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(i);
			}
			result = true;
			break;
		// Rewinds the player and clears the saved position of the playlist's current item. The
		// seek bar is zeroed only when that item is the track on screen.
		case 18:
			if(isPlayingFromPlaylist()) {
				audioService.seekTo(0);
				if(audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if(currentItem != null)
						audioCacheService.setPosition(currentItem.getUri(), 0);
				}

				if(getSeekBar() != null)
				{
					if(isPlayingCurrentTrack() && seekBar != null) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			result = true;
			break;
		case 19:
			if(audioCacheService != null) {
				audioCacheService.delete(currentUri());
			} else {
				Intent service = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				service.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", currentUri());
				startService(service);
			}
			
			result = true;
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast17338);
		Analytics.init(this);
				
		TextView statusText = (TextView)findViewById(R.id.status_text);
		// A color that does not parse is ignored, and the layout's own text color stays.
		if(statusText != null)
			try { statusText.setTextColor(ColorParser.parseColor("#bebebe")); } catch(IllegalArgumentException ex) {}

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the play and pause buttons and the container for context menus makes a
			// long press open the audio menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if(buttonsView == null)
			buttonsView = (View)findViewById(R.id.buttons);
		if(buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if(appIndex == -1)
			appIndex = ActionBarHelper.findActivityIndex(this, "com.mivorio.dev295341.app292358.Podcast17338");

		ActionBar ab = getSupportActionBar();
		if(ab != null)
		{
			ActionBarHelper.setHomeButton(ab, true, resourceLookup.getDrawableId(this, "button_grid"));
			if(appIndex >= 0)
				ActionBarHelper.setTitle(ab, ActionBarHelper.getActivityTitle(this, appIndex));
			else
				ActionBarHelper.setTitle(ab, getString(R.string.app_name));
		}

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if(backgroundImage != null)
		{
			BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17338_background_image);
		}

		View frosting = (View)findViewById(R.id.background_frosting);
		if(frosting != null)
		{
			// ARGB with alpha 0x7F, so the dark gray frosting lets about half of the background
			// image show through.
			frosting.setBackgroundColor(0x7F333333);
		}

		if(savedInstanceState != null) {
			// Only the index is restored here. onStart shows the track after it has fetched the
			// playlist.
			currentTrack = savedInstanceState.getInt(KEY_CURRENT_TRACK);				
			if(playlist != null && currentTrack != -1) {
				showTrack(currentTrack);
			}
		}

		if(playlist != null && currentTrack == -1) {
			Intent launchIntent = getIntent();
			if(launchIntent != null) {
				int trackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast17338_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		
		LifecycleTracker.onCreate(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Builds the long-press audio menu from the cache and player state. A remote item not yet
	 * cached offers download, download and play, cancel, stream, pause and stop as its status
	 * allows. Any other item offers play, pause and stop. Rewind and delete are added in both
	 * cases. Without a cache service or a playlist, only the header title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if(menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if(audioCacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(currentTrack);
				
				boolean canDownload = item != null && item.isRemote() && !audioCacheService.isCached(currentUri());
						
				if(canDownload) {
	
					if(downloadEnabled && canDownload(currentUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);					
					}
	
					if(isQueuedOrDownloading(currentUri()))
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
	
					boolean canStream = false;
					if(audioCacheService != null) {
						CacheStatus status = audioCacheService.getStatus(currentUri());
						// Streaming is offered only when the item is not already streaming,
						// downloading, downloaded, playing or paused.
						canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
					}
					
					if(canStream)
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					
					if(isPlayingCurrentTrack() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if(isPlayingCurrentTrack() && (audioService.isPlaying() || (audioService.isPaused()))) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else {
					if(audioService != null) {
						if(!isPlayingCurrentTrack() || !audioService.isPlaying())
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						if(isPlayingCurrentTrack() && audioService.isPlaying())
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						if(isPlayingCurrentTrack() && (audioService.isPlaying() || (audioService.isPaused()))) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
					else {
						if(!isPlayingCurrentTrack() || !audioService.isPlaying())
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}

				// Rewind is offered only once the seek bar has moved past 0.
				if(seekBar != null && seekBar.getProgress() > 0)
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
								
				if(audioCacheService.isCached(currentUri()))
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case 0:
		{
			dialog = DialogFactory.createDialog(this);
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Keeps references to the menu items so that later calls to updateMenuItems and
	 * updateDownloadMenu can toggle them without a menu argument.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if(shareEnabled) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if(shareAction != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)shareAction.getActionProvider();
				if(shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					
					// The shared text is the title, an optional parenthesised list of artist,
					// album and parsed date, and the URI. Example: title T, artist A, no album and
					// a date D that parses give "T (A, D) U", with U being the URI. Without a
					// playlist, the activity title is shared instead.
					String shareFilename = "";
					String shareTitle = getTitle().toString();

					if(playlist != null) {
						AudioItem item = playlist.getItem(currentTrack);
						if(item != null) {
							shareFilename = item.getTitle();

							String itemAuthor = item.getArtist();
							String itemArtist = item.getAlbum();
							String itemDate = item.getDate();

							boolean hasAuthor = itemAuthor != null && itemAuthor.length() > 0;
							boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
							boolean hasDate = itemDate != null && itemDate.length() > 0;

							if(hasAuthor || hasArtist || hasDate)
							{
								shareFilename += " (";

								boolean authorAppended = false;
								if(hasAuthor) {
									shareFilename += itemAuthor;
									authorAppended = true;
								}

								boolean artistAppended = false;
								if(hasArtist) {
									if(authorAppended)
										shareFilename += ", ";
									shareFilename += itemArtist;

									artistAppended = true;
								}

								if(hasDate) {
									Date date = DateParser.parse(itemDate);
									if(date != null) {
										if(authorAppended || artistAppended)
											shareFilename += ", ";

										shareFilename += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}

								shareFilename += ")";
							}

							shareFilename += " ";

							shareFilename += item.getUri();
						}
					}
					else {
						shareFilename = shareTitle;
					}
					
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,  shareFilename));
									
					shareProvider.setShareIntent(shareIntent);
				}
			}		
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.addCommonMenuItems(inflater, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		if(progressTimer != null) progressTimer.stop();
		
		super.onDestroy();
		
		// Drops the background drawables and the view reference so that they are not held after
		// the activity is destroyed.
		if(backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if(intent != null) {
			setIntent(intent);		
			
			// A null playlist from the manager keeps the current one. An intent without
			// TRACK_INDEX leaves the shown track unchanged.
			Playlist pl = Podcast17338_PlaylistManager.getCurrentPlaylist();
			if(pl != null)
				playlist = pl;

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(trackIndex != -1)
				showTrack(trackIndex);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch(item.getItemId()) {
		case R.id.goto_current_track:
			if(playlist != null) {
				int trackIndex = playlist.getCurrentIndex();
				if(trackIndex != -1)
					showTrack(trackIndex);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			result = true;
			break;
		
		case R.id.download:
			if(audioCacheService != null) {
				audioCacheService.download(currentUri(), false, false);
			} else {
				Intent service = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				service.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", currentUri());
				service.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
				startService(service);					
			}
			result = true;
			break;
		case R.id.cancel_download:
			if(audioCacheService != null)
				audioCacheService.cancelDownload(currentUri());
			result = true;			
			break;
		case R.id.delete:
			if(audioCacheService != null) {
				audioCacheService.delete(currentUri());
			} else {
				Intent service = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				service.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", currentUri());
				startService(service);
			}
			result = true;						
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			result = true;
			break;
		case R.id.rewind:
			if(isPlayingFromPlaylist()) {
				audioService.seekTo(0);
				if(audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if(currentItem != null)
						audioCacheService.setPosition(currentItem.getUri(), 0);
				}

				if(getSeekBar() != null)
				{
					if(isPlayingCurrentTrack() && seekBar != null) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			result = true;
			break;
		case R.id.stop:
			if(isPlayingFromPlaylist()) {
				Intent i = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(i);
			}
			result = true;
			break;
		default:
			// Unhandled ids go to ActionBarHelper first and reach the superclass only when the
			// helper reports false.
			result = ActionBarHelper.handleMenuItem(this, item);
			if(!result)					
				result = super.onOptionsItemSelected(item);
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

		switch (id) {
		case 0:
		{
			DialogFactory.prepareDialog(dialog);
			break;
		}
		}
	}

	/**
	 * Recomputes every menu item's visibility from scratch each time the menu is shown, so the
	 * state is right even after items were toggled elsewhere.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(goToCurrentTrackItem != null) {
			if(playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playingIndex = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(samePlaylist && playingIndex != -1 && playingIndex != currentTrack);
			}
			else
				goToCurrentTrackItem.setVisible(false);
		}
		if(downloadEnabled && audioCacheService != null && playlist != null) {
			String currentUri = currentUri();
			
			AudioItem item = playlist.getItem(currentTrack);
			boolean canDownload = item != null && item.isRemote() && !audioCacheService.isCached(currentUri);
					
			if(downloadItem != null) {
				downloadItem.setVisible(canDownload && canDownload(currentUri));
			}
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentUri));
			}
			if(deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isCached(currentUri()));
			}
		}
		else {
			if(downloadItem != null)
				downloadItem.setVisible(false);
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if(deleteItem != null)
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The track index is the only state saved. The playlist is fetched again in onStart.
		outState.putInt(KEY_CURRENT_TRACK, currentTrack);
	}

	@Override
	protected void onStart() {
		super.onStart();

		LifecycleTracker.onStart(this);

		// The playlist comes from Podcast17338_PlaylistManager only when none is held yet, so a
		// playlist adopted from the service survives a restart.
		if(playlist == null) {
			playlist = Podcast17338_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast17338_PlaylistManager.getCurrentPlaylist();
		}

		if(playlist != null) {
			// A restored or already set track wins over the launch intent's TRACK_INDEX.
			if(currentTrack != -1) {
				showTrack(currentTrack);
			}
			else
			{
				Intent launchIntent = getIntent();
				if(launchIntent != null) {
					int trackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
					if(trackIndex != -1)
						showTrack(trackIndex);
				}
			}
		}
		
		playMode = PodcastPreferences.getPlayMode(this);
		
		// The binding flag stops a second bindService call while the first connection is still
		// pending.
		if(!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent serviceStarter = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceStarter.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);

			bindService(serviceStarter, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if(!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent cacheServiceStarter = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(cacheServiceStarter, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only once per start, because onStop unregisters
		// it and sets it back to null.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast17338_Episode$AudioServiceReceiver(this);
			if(audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if(fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast17338_Episode$FileDownloaderReceiver(this);
			if(fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, filter);
		}

		if(audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast17338_Episode$AudioCacheServiceReceiver(this);
			if(audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, filter);
		}

		// Runs before the services connect: the first call finds no service and does nothing.
		// AudioServiceConnection2 calls it again once the connection arrives.
		syncPlayback();

		Analytics.trackScreen(this, "Podcast Episode");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The cache is saved either directly through the bound service or, when it is not bound,
		// through a SAVE_CACHE intent naming the same file.
		if(audioCacheService != null) {
			audioCacheService.saveCache(CACHE_FILE);
		}
		else {
			Intent service = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			service.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", CACHE_FILE);
			startService(service);
		}
		
		// The flags and the service reference are cleared together, so later null checks skip the
		// service until onStart binds again.
		if(audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		
		if(audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}

		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if(fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if(audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Clearing the kept views makes the lazy lookups find them again after the next start.
		statusText = null;
		seekBar = null;
		
		LifecycleTracker.onStop(this);
		Analytics.endSession(this);
	}
	
	private static ResourceLookup resourceLookup = new ResourceLookup();

    /**
     * The play button and, while stopped, the buttons container use this listener to start
     * playback in the preferred mode.
     */
    public static class PlayClickListener2 implements View.OnClickListener {
        final Podcast17338_Episode episode;

        public PlayClickListener2(Podcast17338_Episode episode) {
            this.episode = episode;
        }

        public void onClick(View view) {
            episode.startPlayback(episode.playMode);
        }
    }

    /**
     * The pause button and, while playing, the buttons container use this listener.
     */
    public static class PauseClickListener2 implements View.OnClickListener {
        final Podcast17338_Episode episode;

        public PauseClickListener2(Podcast17338_Episode episode) {
            this.episode = episode;
        }

        public void onClick(View view) {
            episode.pausePlayback();
        }
    }

    // Blinks the elapsed time while playback is paused.
    public static class TimerCallback implements Runnable {
        final Podcast17338_Episode episode;

        public TimerCallback(Podcast17338_Episode episode) {
            this.episode = episode;
        }

        public void run() {
            if (episode.currentTimeView != null) {
                episode.currentTimeView.setVisibility(episode.currentTimeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    // Moves the seek bar to the service position, again every second while playing.
    public static class ProgressRunnable implements Runnable {
        final Podcast17338_Episode episode;

        public ProgressRunnable(Podcast17338_Episode episode) {
            this.episode = episode;
        }

        /**
         * A paused player gets one last position update but is not rescheduled. Only a playing
         * player reposts the runnable, so the poll ends by itself.
         */
        public void run() {
            if (episode.seekBar != null && episode.audioService != null
                    && (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
                if (episode.isPlayingCurrentTrack()) {
                    int position = episode.audioService.getPosition();
                    if (position > 0) {
                        episode.seekBar.setProgress(position);
                        episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        episode.seekBar.setProgress(0);
                        episode.setCurrentTimeText("0:00");
                    }
                }
                if (episode.audioService.isPlaying()) {
                    episode.seekBar.postDelayed(episode.progressRunnable, 1000);
                }
            }
        }
    }

    // Seeks the player and remembers the position once the user lets go of the seek bar.
    public static class SeekListener2 implements SeekBar.OnSeekBarChangeListener {
        final Podcast17338_Episode episode;

        public SeekListener2(Podcast17338_Episode episode) {
            this.episode = episode;
        }

        /**
         * While dragging, only the time text follows the thumb. The player is not moved until the
         * touch ends.
         */
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser) {
                episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }

        public void onStartTrackingTouch(SeekBar bar) {
        }

        /**
         * The player seeks only if it is on the shown track. The cache position is written in any
         * case, so the chosen point is used by the next playback start.
         */
        public void onStopTrackingTouch(SeekBar bar) {
            int position = bar.getProgress();
            if (episode.isPlayingCurrentTrack()) {
                episode.audioService.seekTo(position);
            }
            if (episode.audioCacheService != null) {
                episode.audioCacheService.setPosition(episode.currentUri(), position);
            }
        }
    }

    public static class AudioServiceConnection2 implements ServiceConnection {
        final Podcast17338_Episode episode;

        public AudioServiceConnection2(Podcast17338_Episode episode) {
            this.episode = episode;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The bound flag is set before syncPlayback, which reads the service to fill in the
            // seek bar and buttons.
            episode.audioService = (AudioService) ((ServiceBinder) service).getService();
            if (episode.audioService != null) {
                episode.audioServiceBound = true;
                episode.syncPlayback();
                // With its own playlist, the screen loads it into an empty service, adopts the same
                // one, and replaces a different one only when that is not preparing, playing or
                // paused.
                if (episode.playlist != null) {
                    Playlist svcPlaylist = episode.audioService.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.refreshPlaylist();
                    } else if (episode.playlist.isSamePlaylist(svcPlaylist)) {
                        episode.playlist = svcPlaylist;
                    } else if (!(svcPlaylist.getPlayerState() == PlayerState.Preparing || svcPlaylist.getPlayerState() == PlayerState.Playing || svcPlaylist.getPlayerState() == PlayerState.Paused)) {
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.refreshPlaylist();
                    }
                    episode.invalidateOptionsMenu();
                    // If the service is paused on this very track, the time blink is restarted so
                    // that the screen shows the pause.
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
                        // The playlist is adopted when its class name equals this activity's class
                        // name, or when its title is contained in that name.
                        String className2 = episode.getClass().getName();
                        if (className2.equals(svcPlaylist.getClassName()) || className2.contains(svcPlaylist.getTitle())) {
                            episode.playlist = svcPlaylist;
                            episode.showTrack(episode.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        /**
         * Clearing the reference makes every later service check skip the player until it connects
         * again.
         */
        public void onServiceDisconnected(ComponentName className) {
            episode.audioServiceBound = false;
            episode.audioService = null;
        }
    }

    // Loads the podcast's cache file, then restores the track's cache status and seek position.
    public static class AudioCacheConnection implements ServiceConnection {
        final Podcast17338_Episode episode;

        public AudioCacheConnection(Podcast17338_Episode episode) {
            this.episode = episode;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            episode.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            episode.audioCacheBound = true;
            if (episode.audioCacheService != null) {
                // Uses the same file name as CACHE_FILE, which onStop saves.
                episode.audioCacheService.requestCache("Podcast17338_cache.dat");
                if (episode.playlist != null) {
                    AudioItem item = episode.playlist.getItem(episode.currentTrack);
                    if (item != null) {
                        episode.updateStatus(item.getUri());
                        // A live position from the service is never overwritten.
                        if (!episode.isPlayingCurrentTrack()) {
                            episode.updateProgress(item.getUri());
                        }
                    }
                    episode.updateDownloadMenu();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clears the cache reference; later download requests fall back to intents.
            episode.audioCacheBound = false;
            episode.audioCacheService = null;
        }
    }
}
