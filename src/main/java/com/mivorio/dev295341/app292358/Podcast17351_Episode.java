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

/**
 * Episode screen for one playlist track. It shows the track's details, controls playback through
 * AudioService, and handles downloads and saved seek positions through AudioCacheService. Both
 * services are bound in onStart and released in onStop, so their fields are null while stopped and
 * every use must tolerate that.
 */
public class Podcast17351_Episode extends SherlockActivity {

	/**
	 * Shared by all instances of this screen.
	 */
	private static ResourceLookup themeResolver = new ResourceLookup();

    private static boolean cacheEnabled = true;

	/**
	 * -1 means the menu index has not been looked up yet; onCreate resolves it.
	 */
	int themeIndex = -1;
	/**
	 * -1 means no track is shown yet. Only showTrack sets this, and only after the playlist
	 * returned an item for the index.
	 */
	int trackIndex = -1;
	
	private boolean shareEnabled = false;
	
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	Playlist playlist;
	
	private TextView statusText;
	ProgressBar downloadProgress;

	SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	private ImageView backgroundImage;
	
    final Handler handler = new Handler();
	
    /**
     * Boolean flag indicating that we have successfully bound to the audio service.
     */
    boolean audioBound;
    
    /**
     * Boolean flag used to indicate that we are in the process of binding to the audio service
     * so we don't try to resubmit the bindService request.
     */
    private boolean audioBinding;
    
    /**
     * Reference to the audio service that we use to control audio playback.
     */
    AudioService audioService;
    
    private Podcast17351_Episode$AudioServiceReceiver audioReceiver;
    
    private Podcast17351_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    
    /**
     * Replaced from preferences on every onStart; only the context menu's plain Play uses it.
     */
    PlayMode playbackMode = PlayMode.STREAM;
    
    /**
     * Bound and binding flags go together: onStop clears both so the next onStart binds again.
     */
    boolean cacheServiceBound;
    private boolean cacheBinding;
    AudioCacheService audioCacheService;
    private Podcast17351_Episode$AudioCacheServiceReceiver cacheReceiver;
    
    TextView timeCurrent;
    private TextView timeTotal;
    
    /**
     * updatePlayPauseButtons swaps these two on the buttons area depending on whether audio is
     * playing.
     */
    private PlayClickListener   playClickListener = new PlayClickListener(this, (byte) 0);
    private PauseClickListener  pauseClickListener = new PauseClickListener(this, (byte) 0);
    
    /**
     * Both connections are passed to bindService in onStart and to unbindService in onStop, so the
     * same instances must be kept for the activity's lifetime.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection(this);
    
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

	private ProgressTimer progressTimer = new ProgressTimer(new ProgressListener(this));
	
	Runnable progressRunnable = new ProgressRunnable(this);
	
	/**
	 * The cached view is dropped in onStop and looked up again here. Callers use the seekBar field
	 * directly after a non-null result.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * Gets the status of a media file from the cache service.  If the cache service is not available or knows 
	 * nothing about the file, the <code>defaultState</code> value is returned.  Otherwise, the state value
	 * returned by the cache service is returned.
	 * 
	 * @param pathWithoutFilePrefix	The absolute filesystem path to the media file.
	 * @param defaultState	The default state to return if the cache service knows nothing about the file.
	 * @return	The cached state of the media file.
	 */
	final CacheStatus resolveStatus(final String pathWithoutFilePrefix, final CacheStatus defaultState) {
		// NONE counts as unknown, so both a missing cache service and a NONE answer produce
		// defaultState.
		CacheStatus state = CacheStatus.NONE;
		if (audioCacheService != null)
			state = audioCacheService.getStatus(pathWithoutFilePrefix);
		if (state == CacheStatus.NONE)
			return defaultState;
		return state;
	}
	
	/**
	 * Displays information about the specified track, ensuring that the current track index is set correctly.  Note 
	 * that invalid track indexes are ignored.
	 * 
	 * @param index	The index of the track to display.
	 */
	void showTrack(int index) {
		// Returns without changes when there is no playlist or the index has no item; trackIndex
		// keeps its old value.
		if (playlist == null)
			return;
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		// Assigned before any view work because the helpers below, such as getCurrentFile and the
		// menu updates, read trackIndex.
		trackIndex = index;
		String title = item.getTitle();
    	String description = item.getDescription();
    	String dateString = "";
    	// Parsed dates show as a span relative to now at minute resolution. Text DateParser cannot
    	// parse is shown as it stands.
    	if (item.getDate() != null && item.getDate().length() > 0) {
        	Date itemDate = DateParser.parse(item.getDate());
        	
        	Date now = new Date();
        	
        	if (itemDate != null)
        		dateString = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
        	else
        		dateString = item.getDate();
    	}

    	TextView view = (TextView)findViewById(R.id.title_text);
    	if (view != null)
    		view.setText(title);
    	
    	view = (TextView)findViewById(R.id.track_text);
    	if (trackIndex != -1 && playlist != null) {
        	// The position is 1-based: index 0 in a 12-item playlist passes 1 and 12 to the x_of_y
        	// string.
        	String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
        	if (view != null) {
            	view.setText(trackText);
            	view.setVisibility(View.VISIBLE);
        	}
    	} else {
        	if (view != null)
        		view.setVisibility(View.GONE);
    	}
    	
    	view = (TextView)findViewById(R.id.date_text);
    	// An empty date string hides the date row rather than showing a blank line.
    	if (dateString != null && dateString.length() > 0) {
    		if (view != null) {
    			view.setText(dateString);
        		view.setVisibility(View.VISIBLE);
    		}
    	} else {
    		if (view != null)
    			view.setVisibility(View.GONE);
    	}
    	
    	view = (TextView)findViewById(R.id.description_text);
    	if (view != null) {
        	if (description != null)
        		view.setText(description);
        	else
        		view.setText(getString(R.string.no_description));
    	}
    	
    	TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
    	View artistLine = findViewById(R.id.artist_line);
    	view = (TextView)findViewById(R.id.artist_text);
    	String artistName = item.getArtist() != null ? item.getArtist() : "";
    	if (artistName.length() > 0) {
        	if (artistHeading != null)
        		artistHeading.setVisibility(View.VISIBLE);
        	if (artistLine != null)
        		artistLine.setVisibility(View.VISIBLE);
    		if (view != null) {
    			view.setText(artistName);
    			view.setVisibility(View.VISIBLE);
    		}
    	} else {
        	if (artistHeading != null)
        		artistHeading.setVisibility(View.GONE);
        	if (artistLine != null)
        		artistLine.setVisibility(View.GONE);
    		if (view != null)
    			view.setVisibility(View.GONE);
    	}
    	
    	// Status comes from the cache service's stored state for this file and is overridden below
    	// if the audio service reports a live state.
    	updateStatusFor(item.getUri());
    	
    	// Get the saved seek position for this item so we can update the display.
    	restoreCachedProgress(item.getUri());

    	// Item duration is in seconds but the seek bar works in milliseconds, so 90 s gives a max
    	// of 90000. Items without a duration keep the previous max and total text.
    	if (item.getDuration() > 0) {
    		setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
    		if (getSeekBar() != null)
    			seekBar.setMax(item.getDuration() * 1000);
    	}
    	
    	updateGotoItem();
    	updateDownloadItems();
    	
    	// Mirrors the STATE_CHANGED handling in AudioServiceReceiver, so the controls are right on
    	// first display without waiting for a broadcast.
    	if (audioService != null) {
    		updatePlayPauseButtons(audioService.isPlaying());
    		
    		// Update the seek bar position
        	PlayerState state = audioService.getPlayerState();
    		if (state == PlayerState.Playing) {
    			// Update the seek bar and stop the blinking.
    			updateSeekBar();
    			stopTimeBlink();
    			
    			setStatus(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
    		} else if (state == PlayerState.Paused) {
    			startTimeBlink();
    			setStatus(CacheStatus.PAUSED);
    		} else if (state == PlayerState.Stopped) {
    			resetProgress();
    			stopTimeBlink();
    			
    			setStatus(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
    		} else if (state == PlayerState.Preparing) {
    			stopTimeBlink();
				
    			if (playlist != null) {
    				AudioItem currentItem = playlist.getItem(trackIndex);
    				// Buffering is shown only for remote items not yet in the cache; local and
    				// cached files start without a network wait.
    				if (currentItem != null && currentItem.isRemote() && 
    						(audioCacheService == null || !audioCacheService.isCached(currentItem.getUri())))
    					setStatusText(getString(R.string.buffering));
    			}
    		}
    	}
    	
    	Analytics.sendEvent("Podcast (" + ActionBarHelper.getActivityTitle(this, themeIndex) + ")", "Show Track", title);
    	
    	return;
	}
	
	/**
	 * Starts the audio service with the single specified intent, binding to it if not already bound.
	 * 
	 * @param intent	The new intent to be delivered to the audio service.
	 */
	void startAudioService(Intent intent) {
    	// startService comes first so the service keeps running after onStop unbinds from it.
    	startService(intent);
    	
		// audioBinding marks the bind request as pending so onStart does not submit a second one.
		// If already bound, only the seek bar needs refreshing.
		if (!audioBound) {
			audioBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else
			updateSeekBar();
    }
    
	/**
	 * Adds the specified menu item to the supplied context menu but only if the specified context menu does not 
	 * already have the specified item to show.
	 * 
	 * @param menu	The menu to check for the existence of the specified item and, if not present, to add it.
	 * @param id	The id value of the item to add to the menu.
	 * @param textId	The string resource ID defining the text to display for the item.
	 */
    private static void addMenuItem(ContextMenu menu, int id, int textId) {
    	// Keeps each id in the menu at most once. All items use group 0 and order 0, so they
    	// appear in insertion order.
    	if (menu.findItem(id) == null)
    		menu.add(0, id, 0, textId);
    }
    
	/**
	 * Changes the text displayed in the status bar to a description that represents the specified state of the 
	 * media file that's being displayed.
	 * 
	 * @param state	The state of the media file.
	 */
	void setStatus(CacheStatus state) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText == null)
			return;
		// STOPPED and READY clear the status line instead of showing a description.
		if (state == CacheStatus.STOPPED || state == CacheStatus.READY) {
			statusText.setText("");
		} else {
			String msg = state.getLabel(this);
			statusText.setText(msg);
		}
	}

	/**
	 * Starts the audio service to play the current audio item using the preferred playback mode specified by the
	 * mode parameter.
	 * 
	 * @param mode	The preferred playback mode.
	 */
	private void startPlayback(PlayMode mode) {
		// Ensure that we have a selected audio item.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		// Done before the PLAY intent is built so its TRACK_INDEX extra refers into this playlist.
		if (audioService != null) {
			// Ensure that the audio service is using the correct playlist.
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setActive(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
		// Three routes: stream or local items play directly; remote items already cached play from
		// the file; uncached remote items either stream (STREAM mode) or only start a download.
		// Skipped remote items do nothing.
		if (item.isAsset() || item.isLocalFile()) {
			// For streaming items, we can just play directly.
			Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
			// Player type 2 is the only type whose STATE_CHANGED broadcasts AudioServiceReceiver
			// applies to this screen.
			intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
			// The seek bar position in milliseconds is sent as the start point and also stored
			// with the cache service, so a later start resumes there.
			int seekPos = getSeekProgress();
			intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPos);
			if (audioCacheService != null)
				audioCacheService.setPosition(item.getUri(), seekPos);
        	setStatus(CacheStatus.PLAYING);
			startAudioService(intent);
		} else if (!item.isLiveStream() && item.isRemote()) {
			if (audioCacheService != null) {
				if (audioCacheService.isCached(item.getUri())) {
					// File has already been downloaded.
					Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
					int seekPos = getSeekProgress();
					intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPos);
		        	audioCacheService.setPosition(item.getUri(), seekPos);
		        	// If the service is already streaming this very track, the label stays
		        	// STREAMING even though a cached copy now exists.
		        	if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming())
		        		setStatus(CacheStatus.STREAMING);	
		        	else
		        		setStatus(CacheStatus.PLAYING);							
					startAudioService(intent);
				} else { 
					if (mode == PlayMode.STREAM) {
						// Stream and cache.
						Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
						int seekPos = getSeekProgress();
						intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPos);
			        	audioCacheService.setPosition(item.getUri(), seekPos);
			        	// Conversely, if the service already plays a cached file for this track,
			        	// the label is PLAYING rather than STREAMING.
			        	if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile())
			        		setStatus(CacheStatus.PLAYING);	
			        	else
			        		setStatus(CacheStatus.STREAMING);							
						startAudioService(intent);
					} else { // Local playback and download.
						// This route does not start playback itself. The last download argument
						// matches the AUTOPLAY flag that the intent fallbacks send for
						// download-and-play.
						if (isDownloadable(item.getUri())) {
							String uri = item.getUri();
		    				if (uri == null || uri.length() == 0)
		    					return;
		    				
		    				if (StorageChecker.isExternalStorageAvailable()) {
			    				// The position is saved before the download starts so playback
			    				// after the download resumes from it.
			    				audioCacheService.setPosition(item.getUri(), getSeekProgress());
			    				if (!audioCacheService.download(uri, false, true))
			    					Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
		    				} else
			    				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Changes which play/pause button in the play/pause view is visible.
	 * 
	 * @param playing	 If <code>true</code>, the pause button.  Otherwise, the play button.
	 */
	void updatePlayPauseButtons(final boolean playing) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
    	// Tapping anywhere in the buttons area acts as the visible button. Exactly one of play and
    	// pause is visible at a time.
    	if (buttonsView != null)
    		buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		
    	if (playButton != null)
    		playButton.setVisibility(playing ?  View.GONE : View.VISIBLE);
    	if (pauseButton != null)
    		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Determines if the specified file is something that can be downloaded.
	 * 
	 * @param fileName	The filesystem path of the file to check.
	 * @return	<code>true</code> if the file can be downloaded.
	 */
	private boolean isDownloadable(String fileName) {
		if (audioCacheService != null) {
			CacheStatus state = audioCacheService.getStatus(fileName);
			// No new download while the file is queued, downloading, downloaded or playing.
			// Without a cache service nothing counts as downloadable.
			return state != CacheStatus.QUEUED
			&& state != CacheStatus.DOWNLOADING
			&& state != CacheStatus.DOWNLOADED
			&& state != CacheStatus.PLAYING;
		}
		return false;
	}
	
	/**
	 * Indicates whether the audio service is currently running this playlist.
	 * 
	 * @return	<code>true</code> if the audio service is playing from the displayed playlist.
	 */
	private boolean isPlayingFromPlaylist() {
		// Compares playlists only, not tracks; the service may be on a different track of this
		// playlist.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Indicates whether the specified file is currently downloading.
	 * 
	 * @param fileName	The filesystem path of the file to check.
	 * @return	<code>true</code> if the file is currently being downloaded.
	 */
	private boolean isDownloading(String fileName) {
		if (audioCacheService != null) {
			CacheStatus state = audioCacheService.getStatus(fileName);
			// Only QUEUED and DOWNLOADING count as downloading; without a cache service the answer
			// is false.
			return (state == CacheStatus.QUEUED || state == CacheStatus.DOWNLOADING);
		}
		return false;
	}
	
	/**
	 * Indicates whether the currently displayed track is running in the audio service.
	 * 
	 * @return	<code>true</code> if the currently displayed item is the current item in the audio service.
	 */
	private boolean isCurrentTrackPlaying() {
		// Also true while the track is paused or stopped: only playlist identity and track index
		// are compared, not the player state.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex);
	}

	/**
	 * Checks if the specified file is the file of the currently displayed track.
	 * 
	 * @param id	The path to the media file.
	 * @return	<code>true</code> if the specified file is the current media file that the app knows about.
	 */
	final boolean isCurrentTrack(final String id) {
		// Null or empty ids never match, even when the current file is also empty.
		if (id == null || id.length() == 0)
			return false;
		String currentId = getCurrentFile();
		return id.equals(currentId);
	}
	
	/**
	 * Pauses playback of the current track if it is currently running in the audio service.
	 */
	final void pausePlayback() {
		// Same test as isCurrentTrackPlaying. PAUSED is recorded with the cache service before the
		// PAUSE intent is sent.
		boolean isCurrent = ((audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex));
		if (isCurrent) {
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			
			Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}}

	/**
	 * Changes the value of the status text view in the control bar.
	 * 
	 * @param text	The text to display.
	 */
	final void setStatusText(String text) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);		
		if (statusText != null)
			statusText.setText(text);
	}
	
	/**
	 * Gets the seek position from the seekbar control.
	 * 
	 * @return	The current seek position or <code>0<code> if the seek bar control is not available.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}
	
	/**
	 * Updates the displayed status to match the state value returned by the cache service for the specified file.
	 * 
	 * @param fileName	The filesystem name of the file to show the cached state of.
	 */
	final void updateStatusFor(String fileName) {
		if (audioCacheService != null)
			setStatus(audioCacheService.getStatus(fileName));
	}
	
	/**
	 * Returns an empty string when there is no playlist.
	 */
	final String getCurrentFile() {
    	AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
    	return (item != null ? item.getUri() : "");
	}
	
	/**
	 * Restores the playback position in the seek bar using the seek position cached by the cache service.
	 * If the seek position stored for the specified item is <code>0</code> the bar goes back to the start.
	 * 
	 * @param fileName	The filesystem path to the item to restore the progress bar position for.
	 */ 
	final void restoreCachedProgress(final String fileName) {
		if (audioCacheService != null) {
	       	int seekPos = audioCacheService.getPosition(fileName);
	       	if (seekPos > 0 && getSeekBar() != null) {
	       		seekBar.setProgress(seekPos);
	       		setCurrentTime(TimeFormatter.formatMillis(seekPos));
	       	} else {
	       		resetProgress();
	       	}
		}
	}
	
	/**
	 * Updates the visibility of the *Now Playing* menu item. The item is
	 * only shown if the audio service is playing from this playlist and its
	 * current track is not the currently visible item.
	 */
	final void updateGotoItem() {
		if (gotoTrackItem == null)
			return;
		boolean enabled = false;
		boolean visible = gotoTrackItem.isVisible();
		if (audioService != null && trackIndex != -1) {
			if (isPlayingFromPlaylist()) {
				// The item offers to jump to the service's current track only when that track is
				// not already on screen.
				enabled = (playlist == null || playlist.getCurrentIndex() != trackIndex);
			}
		}
		// The menu is touched and invalidated only when visibility actually flips, so frequent
		// calls do not rebuild the menu each time.
		if (visible != enabled) {
			gotoTrackItem.setVisible(enabled);
			invalidateOptionsMenu();
		}
	}

	private void setTotalTime(String text) {
		if (timeTotal == null)
			timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setText(text);
	}
	
	/**
	 * Updates the caching related menu items for the currently displayed item.
	 */
	final void updateDownloadItems() {
		// Records whether any item changed so the menu is invalidated at most once per call.
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
    		String uri = getCurrentFile();
    		AudioItem item = playlist.getItem(trackIndex);
    		// The download and cancel items apply only to remote items that are not yet
    		// cached; delete applies to cached ones.
    		boolean downloadable = (item != null && item.isRemote() && !audioCacheService.isCached(uri));
        	if (downloadItem != null) {
        		boolean visible = downloadItem.isVisible();
        		boolean canDownload = (downloadable && isDownloadable(uri));
        		if (visible != canDownload) {
        			downloadItem.setVisible(canDownload);
        			changed = true;
        		}
        	}
        	if (cancelDownloadItem != null) {
        		boolean visible = cancelDownloadItem.isVisible();
        		boolean canDownload = (downloadable && audioCacheService != null && audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING);
        		if (visible != canDownload) {
        			cancelDownloadItem.setVisible(canDownload);
        			changed = true;
        		}
        	}
        	if (deleteItem != null) {
        		boolean visible = deleteItem.isVisible();
        		boolean canDelete = (audioCacheService.isCached(getCurrentFile()));
        		if (visible != canDelete) {
        			deleteItem.setVisible(canDelete);
        			changed = true;
        		}
        	}		
        } else {
        	if (downloadItem != null) {
        		if (downloadItem.isVisible()) {
        			downloadItem.setVisible(false);
        			changed = true;
        		}
        	}
        	if (cancelDownloadItem != null) {
        		if (cancelDownloadItem.isVisible()) {
        			cancelDownloadItem.setVisible(false);
        			changed = true;
        		}
        	}
        	if (deleteItem != null) {
        		if (deleteItem.isVisible()) {
        			deleteItem.setVisible(false);
        			changed = true;
        		}
        	}
        }
		if (changed)
			invalidateOptionsMenu();
	}
	
	final void setCurrentTime(String text) {
		if (timeCurrent == null)
			timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setText(text);
	}

	final void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		// Writing the text here also caches timeCurrent, which stopTimeBlink needs.
		setCurrentTime("0:00");
	}
	
	final void updateSeekBar() {
		// Looked up every time instead of lazily, which also restores the field after onStop
		// cleared it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
    		boolean isCurrent = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex));
    		// Live values are used only once the service has prepared this exact track; otherwise
    		// the position saved in the cache service is shown.
    		if (audioService.isPrepared() && isCurrent) {
    			// The service's duration is in milliseconds, matching the seek position units used
    			// everywhere else.
    			seekBar.setMax(audioService.getDuration());
            	int position = audioService.getPosition();
            	if (position > 0) {
            		seekBar.setProgress(position);
            		setCurrentTime(TimeFormatter.formatMillis(position));
            	} else {
            		seekBar.setProgress(0);
            		setCurrentTime("0:00");
            	}
            	int duration = audioService.getDuration();
        		if (duration > 0)
        			setTotalTime(TimeFormatter.formatMillis(duration));
        		else
        			setTotalTime("0:00");
        	
        		if (audioService.isPlaying())
        			seekBar.postDelayed(progressRunnable, 1000);
        	} else {
        		// Restore the playback position from the cache service.
        		AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
        		if (audioCacheService != null && item != null) {
				    int seekPos = audioCacheService.getPosition(item.getUri());
				    if (seekPos > 0) {
				    	seekBar.setProgress(seekPos);
				 		setCurrentTime(TimeFormatter.formatMillis(seekPos));
				    } else {
			       		seekBar.setProgress(0);
			       		setCurrentTime("0:00");
				    }
        		} else
        			seekBar.setProgress(0);
        	}
			// A new listener is attached on every refresh, so only the latest one is active.
			seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

			// Shows pause only when the service is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrent);
		}
	}

	/**
	 * Paused: starts the timer that blinks the current playback time.
	 */
	final void startTimeBlink() {
		if (progressTimer != null)
			progressTimer.start();
	}

	/**
	 * Stops the blinking and shows the current playback time.
	 */
	final void stopTimeBlink() {
		// Does nothing until timeCurrent has been looked up, which happens the first time
		// setCurrentTime runs.
		if (progressTimer != null && timeCurrent != null) {
			progressTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		// Closes this screen directly after notifying the lifecycle tracker.
		finish();
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Ids 11 to 19 are the ones onCreateContextMenu adds.
		switch (item.getItemId()) {
			case 11:
				// Without a bound cache service, the request is sent as an intent so it still
				// takes effect.
				if (audioCacheService != null)
					audioCacheService.download(getCurrentFile(), false, true);
				else {
					Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
					startService(intent);
				}
				
			    Analytics.sendEvent("Podcast Episode", "Play", "Podcast17351");
				return true;
				
			case 12:
	        	if (audioCacheService != null)
	        		audioCacheService.download(getCurrentFile(), false, false);
	        	else {
					Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
					startService(intent);
	        	}
	        	return true;
	        	
			case 13:
	        	if (audioCacheService != null)
	        		audioCacheService.cancelDownload(getCurrentFile());
	        	return true;
	        	
			case 19:
	        	if (audioCacheService != null)
	        		audioCacheService.delete(getCurrentFile());
	        	else {
					Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
					startService(intent);
	        	}
	        	return true;
	        	
			case 14:
				startPlayback(PlayMode.STREAM);
				
			    Analytics.sendEvent("Podcast Episode", "Play", "Podcast17351");
				return true;
				
			case 15:
				startPlayback(playbackMode);
				
			    Analytics.sendEvent("Podcast Episode", "Play", "Podcast17351");
				return true;
				
			case 16:
				if (isCurrentTrackPlaying())
					pausePlayback();
				return true;
				
			case 17:
				if (isPlayingFromPlaylist()) {
					Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
	        	
			case 18:
				// Move playback and the cached position of the current item back to the beginning.
				if (isPlayingFromPlaylist()) {
					audioService.seekTo(0); // Move the audio player to the beginning.
					if (audioCacheService != null && playlist != null) {
						// The rewind clears the saved position of the playlist's current item,
						// which may differ from the displayed track. The seek bar is zeroed only
						// when the displayed track is the one in the service.
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setPosition(currentItem.getUri(), 0);
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);			
						setCurrentTime("0:00");
					}
				}
				return true;
				
	        default:
	            return super.onContextItemSelected(item);
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast17351);
		
		Analytics.init(this);

		TextView stxt = (TextView)findViewById(R.id.status_text);
		if (stxt != null) {
			try {
				// A color the parser rejects is ignored and the layout's default text color stays.
				stxt.setTextColor(ColorParser.parseColor("#" + "bebebe"));	
			} catch (IllegalArgumentException iae) { }
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or the buttons area opens the same playback context menu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		
		if (themeIndex == -1)
			themeIndex = ActionBarHelper.findActivityIndex(this, "com.mivorio.dev295341.app292358.Podcast17351");
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeButton(actionBar, true, themeResolver.getDrawableId(this, "button_grid"));
			// A negative index means no menu entry was found, so the app name is used as the
			// title.
			if (themeIndex >= 0)
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getActivityTitle(this, themeIndex));
			else
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
		}
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
    	    BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17351_background_image);
			
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
			frosting.setBackgroundColor(0x7f333333);
	
		// Restore saved state.
		if (savedInstanceState != null) {
			// Restores the index saved under "Track" in onSaveInstanceState.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		if (playlist != null && trackIndex == -1) {
	        Intent intent = getIntent();
	        if (intent != null) {
	        	// A missing TRACK_INDEX extra gives -1; showTrack ignores indexes the playlist has
	        	// no item for.
	        	int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
	        	playlist = Podcast17351_PlaylistManager.getPlaylist();
		        showTrack(selectedIndex);
	        }
		}
	    LifecycleTracker.onCreate(this);

		// Makes the volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, android.view.View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	// Without a cache service or playlist the menu has only its header.
    	if (audioCacheService != null && playlist != null) {
	    	AudioItem item = playlist.getItem(trackIndex);
	    	// Uncached remote items get download and stream choices; anything else gets the plain
	    	// Play choice that follows the preferred mode.
	    	boolean downloadable = (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFile()));
	    	if (downloadable) {
	    		if (cacheEnabled && isDownloadable(getCurrentFile())) {
		    		addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
		    		addMenuItem(menu, 12, R.string.audio_context_menu_download);
	    		}
	    		if (isDownloading(getCurrentFile()))
	    			addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
	    		String id = getCurrentFile();
	    		boolean canStream = false;
	    		if (audioCacheService != null) {
	    			CacheStatus state = audioCacheService.getStatus(id);
	    			// Streaming is offered only when the file is not already streaming,
	    			// downloading, downloaded, playing or paused.
	    			canStream = state != CacheStatus.STREAMING
	    			&& state != CacheStatus.DOWNLOADING
	    			&& state != CacheStatus.DOWNLOADED
	    			&& state != CacheStatus.PLAYING
	    			&& state != CacheStatus.PAUSED;
	    		}
	    		if (canStream)
	    			addMenuItem(menu, 14, R.string.audio_context_menu_stream);
	    		if (isCurrentTrackPlaying() && audioService.isPlaying())
	    			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) 
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
	    	} else {
		    	if (audioService != null) {
		    		if (!isCurrentTrackPlaying() || !audioService.isPlaying())
		    			addMenuItem(menu, 15, R.string.audio_context_menu_play);
		    		if (isCurrentTrackPlaying() && audioService.isPlaying())
		    			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) 
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);    			
		    	} else {
		    		// With no audio service, isCurrentTrackPlaying is false, so Play is always
		    		// offered here.
		    		if (!isCurrentTrackPlaying() || !audioService.isPlaying())
		    			addMenuItem(menu, 15, R.string.audio_context_menu_play);
		    	}
    		}
		    // Rewind appears only when the seek bar shows a position past 0.
		    if (seekBar != null && seekBar.getProgress() > 0)
	    		addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
	    	if (audioCacheService.isCached(getCurrentFile()))
	    		addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    	}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		// Dialog id 0 is built and refreshed by DialogFactory; see onPrepareDialog.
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
	   	MenuInflater inflater = getSupportMenuInflater();
	   	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	   	
    	// References kept so updateGotoItem, updateDownloadItems and onPrepareOptionsMenu can
    	// change visibility later.
    	gotoTrackItem = menu.findItem(R.id.goto_current_track);
    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem = menu.findItem(R.id.delete);
    	
		if (shareEnabled) {
	    	MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
		    	if (shareProvider != null) {
				    shareProvider.setShareHistoryFileName("share_history.xml");
				    String text = "";
					String titleText = getTitle().toString();
			    	if (playlist != null) {
				    	AudioItem item = playlist.getItem(trackIndex);
				    	if (item != null) {
					    	String title = item.getTitle();
					    	String track = item.getArtist();
					    	String artist = item.getAlbum();
					    	String date = item.getDate();
					    	
					    	boolean haveTrack = (track != null && track.length() > 0);
					    	boolean haveArtist = (artist != null && artist.length() > 0);
					    	boolean haveDate = (date != null && date.length() > 0);

					    	// Details are appended in brackets. For example, title "Ep" with track
					    	// "5" and no artist or date gives "Ep (5)". An unparsable date is left
					    	// out.
					    	if (haveTrack || haveArtist || haveDate) {
					    		title += " (";
					    		if (haveTrack) {
						    		title += track;
						    		if (haveArtist)
						    			title += ", " + artist;
						    		if (haveDate) {
						    			Date itemDate = DateParser.parse(date);
						    			if (itemDate != null)
						    				title += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						    		}
					    		} else if (haveArtist) {
					    			title += artist;
						    		if (haveDate) {
						    			Date itemDate = DateParser.parse(date);
						    			if (itemDate != null)
						    				title += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						    		}
					    		} else if (haveDate) {
					    			Date itemDate = DateParser.parse(date);
					    			if (itemDate != null)
					    				title += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					    		}
				    			title += ")";
					    	}	
			    			text = title + " " + item.getUri();
				    	}
			    	} else
			    		text = titleText;
			    	
				    Intent intent = new Intent(Intent.ACTION_SEND);
			        intent.setType("text/plain");
			        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
			        
			        shareProvider.setShareIntent(intent);
		    	}
	    	}
		} else
			menu.removeItem(R.id.share);
		
		// Common items are added after the episode items, so they appear after them.
		ActionBarHelper.addCommonMenuItems(inflater, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);

	    super.onDestroy();
	    if (progressTimer != null)
	    	progressTimer.stop();
	    
	    // Drops the image references so the background drawable is not held after destruction.
	    if (backgroundImage != null) {
	    	backgroundImage.setImageDrawable(null);
 	    	backgroundImage.setBackgroundDrawable(null);
	    	backgroundImage = null;
	    }
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes later getIntent calls, such as the one in onStart, see the new
			// extras.
			setIntent(intent);
			
			// Refresh the playlist if it's updated.
			Playlist otherList = Podcast17351_PlaylistManager.getPlaylist();
			// The current playlist is kept if the manager has none.
			if (otherList != null)
				playlist = otherList;
			
        	int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
        	if (selectedIndex != -1)
		        showTrack(selectedIndex);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = true;
		switch (id) {
		case R.id.stop:
			if (isPlayingFromPlaylist()) {
				Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
			
		case R.id.rewind:
			// Move playback and the cached position of the current item back to the beginning.
			if (isPlayingFromPlaylist()) {
				audioService.seekTo(0); // Move the audio player to the beginning.
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCacheService.setPosition(currentItem.getUri(), 0);
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);			
					setCurrentTime("0:00");
				}
			}
			break;
			
		case R.id.preferences:
        	startActivity(new Intent(this, PodcastPreferences.class));
			break;
			
		case R.id.download:
        	if (audioCacheService != null)
        		audioCacheService.download(getCurrentFile(), false, false);
        	else {
				Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
				startService(intent);
        	}
        	break;
        	
		case R.id.cancel_download:
        	if (audioCacheService != null)
        		audioCacheService.cancelDownload(getCurrentFile());
        	break;
        	
		case R.id.delete:
        	if (audioCacheService != null)
        		audioCacheService.delete(getCurrentFile());
        	else {
				Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
				startService(intent);
        	}
        	break;
        	
		case R.id.goto_current_track:
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1)
					showTrack(index);
				else
	        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} else
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			break;
			
		default:
			// Reports unhandled only when neither the common items nor the superclass took the
			// item.
			if (!ActionBarHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item))
				handled = false;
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

		switch(id) {
		case 0:
			DialogFactory.prepareDialog(dialog);
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visibility is recomputed from scratch whenever the menu is prepared; the update methods
		// only trigger this through invalidateOptionsMenu.
		if (gotoTrackItem != null) {
	    	if (playlist != null && audioService != null) {
	        	boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
	    		int currentIndex = playlist.getCurrentIndex();
	    		// Shown only when the service plays this playlist, has a current index, and that
	    		// index is not the displayed track.
	    		gotoTrackItem.setVisible(isPlaying && currentIndex != -1 && currentIndex != trackIndex);
	    	} else
	    		gotoTrackItem.setVisible(false);
		}
		
		// Same rules as updateDownloadItems, but also gated on cacheEnabled.
		if (cacheEnabled && audioCacheService != null && playlist != null) {
    		String uri = getCurrentFile();
    		AudioItem item = playlist.getItem(trackIndex);
    		boolean downloadable = (item != null && item.isRemote() && !audioCacheService.isCached(uri));
        	if (downloadItem != null)
        		downloadItem.setVisible(downloadable && isDownloadable(uri));
        	if (cancelDownloadItem != null)
        		cancelDownloadItem.setVisible(downloadable && isDownloading(uri));
        	if (deleteItem != null)
        		deleteItem.setVisible(audioCacheService.isCached(getCurrentFile()));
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same key in onCreate.
		outState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		
		if (playlist == null) {
		    playlist = Podcast17351_PlaylistManager.getPlaylist();
		    playlist = Podcast17351_PlaylistManager.getPlaylist();
		}
		if (playlist != null) {
			// A known track is shown again because playback or cache state may have changed while
			// stopped. Otherwise the intent's TRACK_INDEX is used.
			if (trackIndex != -1)
				showTrack(trackIndex);
			else {
		        Intent intent = getIntent();
		        if (intent != null) {
		        	int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
		        	if (selectedIndex != -1)
				        showTrack(selectedIndex);
		        }
			}
		}
		
		// Read on every start so preference changes take effect when returning to this screen.
		playbackMode = PodcastPreferences.getPlayMode(this);
		
		// Bind to the audio service to enable playing audio.
		if (!audioBound && !audioBinding) {
	        // Set before binding; onStop clears it together with audioBound.
	        audioBinding = true;
			Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2, the same type startPlayback sends.
			intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
			
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service in order to record the current
		// playback position.
		if (!cacheServiceBound && !cacheBinding) {
	        // The same flag pattern as the audio binding above.
	        cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
        // Register a receiver to process broadcast messages from the audio service.
        if (audioReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new Podcast17351_Episode$AudioServiceReceiver(this);
	        // Each receiver is registered once per start. onStop unregisters it and nulls the
	        // field so the next start registers again.
	        if (audioReceiver != null)
	        	registerReceiver(audioReceiver, filter);
        }
        
        // Register to process file download messages.
        if (fileDownloaderReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS");
	        filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        fileDownloaderReceiver = new Podcast17351_Episode$FileDownloaderReceiver(this);
	        if (fileDownloaderReceiver != null)
	        	registerReceiver(fileDownloaderReceiver, filter);
        }
        
        // Register to process audio caching messages.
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
	        cacheReceiver = new Podcast17351_Episode$AudioCacheServiceReceiver(this);
	        if (cacheReceiver != null)
	        	registerReceiver(cacheReceiver, filter);
        }
        
        // audioService is usually still null here, because the service connection is delivered
        // later. In that case this does nothing until the service is connected.
        updateSeekBar();
	    
	    Analytics.trackScreen(this, "Podcast Episode");
	}
	
	@Override
	protected void onStop() {
		// Saving first lets the bound service write the cache before it is unbound below; without
		// a binding, the save is sent as an intent.
		super.onStop();
		
		// Ensure the cache service has saved all queued playback positions.
		if (audioCacheService != null)
			audioCacheService.saveCache("Podcast17351_cache.dat");
		else {
			Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", "Podcast17351_cache.dat");
			startService(intent);
		}
	
		// Unbinds after a successful or pending bind. Both flags are reset so the next onStart
		// binds again.
		if (audioBound || audioBinding) {
	        unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}
		
		if (cacheServiceBound || cacheBinding) {
	        unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
	
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
	
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
	
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Cached views are dropped and looked up again lazily on next use.
		statusText = null;
	    seekBar = null;
	    
	    LifecycleTracker.onStop(this);

        Analytics.endSession(this);
	}

	static final class PlayClickListener implements View.OnClickListener {
		final Podcast17351_Episode episode;

		PlayClickListener(Podcast17351_Episode episode) {
			this.episode = episode;
		}

		PlayClickListener(Podcast17351_Episode episode, byte unused) {
			this(episode);
		}

		@Override
		public void onClick(View view) {
			episode.startPlayback(episode.playbackMode);
			Analytics.sendEvent("Podcast Episode", "Play", "Podcast17351");
		}
	}

	static final class PauseClickListener implements View.OnClickListener {
		final Podcast17351_Episode episode;

		PauseClickListener(Podcast17351_Episode episode) {
			this.episode = episode;
		}

		PauseClickListener(Podcast17351_Episode episode, byte unused) {
			this(episode);
		}

		@Override
		public void onClick(View view) {
			episode.pausePlayback();
		}
	}

	static final class AudioServiceConnection implements ServiceConnection {
		final Podcast17351_Episode episode;

		AudioServiceConnection(Podcast17351_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			episode.audioService = (AudioService) ((ServiceBinder) service).getService();
			if (episode.audioService != null) {
				episode.audioBound = true;
				episode.audioBinding = false;
				episode.updateSeekBar();
				if (episode.playlist != null) {
					Playlist playlist = episode.audioService.getPlaylist();
					if (playlist == null || playlist.size() == 0) {
						episode.audioService.setPlaylist(episode.playlist);
						episode.audioService.refreshPlaylist();
					} else if (episode.playlist.isSamePlaylist(playlist)) {
						episode.playlist = playlist;
					} else {
						// A playlist that is preparing, playing or paused keeps the service.
						PlayerState state = playlist.getPlayerState();
						if (state != PlayerState.Preparing && state != PlayerState.Playing && state != PlayerState.Paused) {
							episode.audioService.setPlaylist(episode.playlist);
							episode.audioService.refreshPlaylist();
						}
					}
					episode.invalidateOptionsMenu();
					// Paused on the item this screen shows: the elapsed time blinks.
					if (episode.playlist.getCurrentIndex() == episode.trackIndex && episode.audioService.getPlayerState() == PlayerState.Paused) {
						AudioItem current = episode.playlist.getCurrentItem();
						if (current != null && current.isSameAs(episode.audioService.getCurrentItem())) {
							episode.startTimeBlink();
						}
					}
				} else {
					// Without a playlist of its own the screen adopts the service's one if it names this class.
					Playlist playlist = episode.audioService.getPlaylist();
					if (playlist != null && playlist.size() > 0 && episode.audioService.getPlayerType() == 2) {
						String className = episode.getClass().getName();
						if (className.equals(playlist.getClassName()) || className.contains(playlist.getTitle())) {
							episode.playlist = playlist;
							episode.showTrack(episode.playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioBound = false;
			episode.audioBinding = false;
			episode.audioService = null;
		}
	}

	static final class CacheServiceConnection implements ServiceConnection {
		final Podcast17351_Episode episode;

		CacheServiceConnection(Podcast17351_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			episode.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			episode.cacheServiceBound = true;
			episode.cacheBinding = false;
			if (episode.audioCacheService != null) {
				episode.audioCacheService.requestCache("Podcast17351_cache.dat");
				if (episode.playlist != null) {
					AudioItem item = episode.playlist.getItem(episode.trackIndex);
					if (item != null) {
						episode.updateStatusFor(item.getUri());
						// The saved position is shown unless the service plays this track.
						if (episode.audioService == null || !(episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.trackIndex)) {
							episode.restoreCachedProgress(item.getUri());
						}
					}
					episode.updateDownloadItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.cacheServiceBound = false;
			episode.cacheBinding = false;
			episode.audioCacheService = null;
		}
	}

	// Blinks the elapsed time while playback is paused.
	static final class ProgressListener implements Runnable {
		final Podcast17351_Episode episode;

		ProgressListener(Podcast17351_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			if (episode.timeCurrent != null) {
				episode.timeCurrent.setVisibility(episode.timeCurrent.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	// Moves the seek bar to the service position, again every second while playing.
	static final class ProgressRunnable implements Runnable {
		final Podcast17351_Episode episode;

		ProgressRunnable(Podcast17351_Episode episode) {
			this.episode = episode;
		}

		@Override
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
				if (episode.audioService.isPlaying()) {
					episode.seekBar.postDelayed(episode.progressRunnable, 1000);
				}
			}
		}
	}

	static final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		final Podcast17351_Episode episode;

		SeekBarListener(Podcast17351_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser && episode.audioService != null) {
				// The player seeks only when it plays this track; the time and saved position follow the drag.
				if (episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.trackIndex) {
					episode.audioService.seekTo(progress);
				}
				episode.setCurrentTime(TimeFormatter.formatMillis(progress));
				if (episode.audioCacheService != null) {
					episode.audioCacheService.setPosition(episode.getCurrentFile(), progress);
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
