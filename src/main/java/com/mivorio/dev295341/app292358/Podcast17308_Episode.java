/*
 * Shows one podcast episode from the shared playlist and lets the user play, pause, seek,
 * download, cancel and delete it. onStart binds the audio player and audio cache services and
 * registers three broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers, so the service fields are null outside that window and most methods
 * check them. loadTrack fills the views for an index and sets currentTrack, which other methods
 * turn into the cache key through getCurrentFile. Playback goes through intents to AudioService,
 * while status, seek bar and menus are redrawn from cache status and player state, both here and
 * from the receivers.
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

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast17308_Episode extends SherlockActivity 
{
	/**
	 * Package-visible so the receivers and seek handling can move it; onStop sets it to null and
	 * code re-finds it lazily, mostly through getSeekBar.
	 */
	SeekBar seekBar;
	/**
	 * Download bar, looked up by the receivers on first use; it stays null if the layout has none.
	 */
	ProgressBar downloadProgress;
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	/**
	 * These four items are captured in onCreateOptionsMenu and are null before that, so
	 * updateMenuItems and updateGotoMenuItem do nothing until the menu exists.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it only
	 * when null, and onStop unregisters it and sets it back to null, which prevents a double
	 * registration.
	 */
	private Podcast17308_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast17308_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast17308_Episode$AudioCacheServiceReceiver cacheReceiver;
	
	
	/**
	 * Intent extra key for the track to show, read in onCreate, onStart and onNewIntent; saved
	 * instance state uses the separate key "Track".
	 */
	private static final String TRACK_INDEX = "TRACK_INDEX";
    
    /**
     * -1 means not yet looked up; onCreate resolves it, and a negative result makes the action bar
     * title fall back to the app name.
     */
    int themeIndex = -1;
    /**
     * Index into playlist of the track on screen, -1 before any load; loadTrack changes it only
     * when the playlist has an item at the requested index.
     */
    int currentTrack = -1;    
    
	private static ResourceLookup styleHelper = new ResourceLookup();
    
    private boolean showShareAction = false;

	/**
	 * Default until onStart reads the preference; decides whether tapping play on an uncached
	 * remote item streams it or downloads it.
	 */
	PlayMode playerMode = PlayMode.STREAM;
	/**
	 * Gates the download entries of the context menu and the download, cancel and delete options
	 * items in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Created when the activity object is built on the main thread; the cache receiver uses it for
	 * delayed posts.
	 */
	final Handler handler = new Handler();

	Playlist playlist;
	AudioService audioService;
	/**
	 * serviceBound and serviceBindPending together prevent a second bindService call; pending is
	 * set as soon as a bind is requested, and onStop unbinds if either flag is set.
	 */
	boolean serviceBound;
	private boolean serviceBindPending;

	/**
	 * Bound cache service, or null; reads of the cache check for null, and download, delete and
	 * save fall back to startService intents when it is null.
	 */
	AudioCacheService audioCache;
	boolean cacheServiceBound;
	private boolean cacheBindPending;
	
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	private ServiceConnection audioServiceConnection = new EpisodePlaybackConnection(this);
	private ServiceConnection cacheServiceConnection = new EpisodeCacheConnection(this);
	
	/**
	 * Runs TimeBlinkRunnable while playback is paused; it is stopped by stopTimeBlink and in
	 * onDestroy.
	 */
	private ProgressTimer blinkTimer = new ProgressTimer(new TimeBlinkRunnable());
	
    /**
     * Posted on the seek bar one second out by refreshSeekBar, and only while the player is
     * playing.
     */
    Runnable progressUpdater = new EpisodeProgressRunnable(this);
    
	/**
	 * Returns the stored bar, finding it on first use or after onStop cleared it; returns null if
	 * the layout has no seek bar.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Returns the cache's status for the file when it has one, otherwise the given default. For
	 * example, a file the cache reports as DOWNLOADED yields DOWNLOADED even when PLAYING is
	 * passed, while an unbound cache always yields the default.
	 */
	final CacheStatus resolveStatus(String currentFile, CacheStatus defaultStatus) {
		CacheStatus cacheStatus = CacheStatus.NONE;
		if (audioCache != null) {
			cacheStatus = audioCache.getStatus(currentFile);
		}
		if (cacheStatus == CacheStatus.NONE) {
			cacheStatus = defaultStatus;
		}
		return cacheStatus;
	}

	/**
	 * Plays with the preference-driven playerMode, so the same tap may stream or download
	 * depending on the setting.
	 */
	private class PlayClickListener implements View.OnClickListener 
	{
		public void onClick(View view) 
		{
			playTrack(playerMode);
		}
	}
	
	/**
	 * Pauses only when the player's track is this screen's track; see pausePlayback.
	 */
	private class PauseClickListener implements View.OnClickListener 
	{
		public void onClick(View view) 
		{
			pausePlayback();
    	}
	}

	// Blinks the elapsed time while playback is paused
	private class TimeBlinkRunnable implements Runnable 
	{
        /**
         * Toggles visibility on each tick, so the blink rate is the ProgressTimer period.
         * stopTimeBlink restores VISIBLE in case it stops mid-blink.
         */
        public void run() {
            if (currentTimeText != null) {
            	currentTimeText.setVisibility(currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }
	}

	// Seeks the player and remembers the position once the user lets go of the seek bar
	class SeekListener implements SeekBar.OnSeekBarChangeListener 
	{
		/**
		 * Only user drags update the time text; code that calls setProgress sets the text itself.
		 */
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			if (fromUser) {
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}

		public void onStartTrackingTouch(SeekBar bar) {
		}

		/**
		 * The player seeks only when it holds this playlist at this track, but the cache write
		 * does not depend on that, so dragging the bar on a track that is not playing sets its
		 * resume point.
		 */
		public void onStopTrackingTouch(SeekBar bar) {
			int position = bar.getProgress();
			if (isCurrentTrackActive()) {
				audioService.seekTo(position);
			}
			if (audioCache != null) {
				audioCache.setPosition(getCurrentFile(), position);
			}
		}
	}

	/**
	 * Does nothing for a null playlist or an index with no item, leaving currentTrack unchanged;
	 * otherwise currentTrack is set first, because the cache, status and menu helpers called later
	 * read it through getCurrentFile.
	 */
	void loadTrack(int trackIndex) {
		if (playlist != null) {
	    	AudioItem item = playlist.getItem(trackIndex);
	    	if (item != null) {
	        	currentTrack = trackIndex;
	        	
	        	String title = item.getTitle();
	        	String description = item.getDescription();
         	        	
	        	// A date DateParser can read is shown relative to now, abbreviated, for example "3
	        	// days ago"; an unreadable date is shown as stored, and a missing one hides the
	        	// view.
	        	String dateText = "";
	        	if (item.getDate() != null && item.getDate().length() > 0) {
	        		Date itemDate = DateParser.parse(item.getDate());
	        		Date today = new Date();
	        		
	        		if (itemDate != null) {
	        			dateText = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
	        		}
	        		else {
	        			dateText = item.getDate();
	        		}
	        	}
	        	
	            TextView trackTitle = (TextView)findViewById(R.id.title_text);
                if (trackTitle != null) {
                    trackTitle.setText(title);
                }
                
	            TextView trackIndexText = (TextView)findViewById(R.id.track_text);
	            if (currentTrack != -1 && playlist != null) {
	                // Shown 1-based; for example, index 0 in a five-item playlist passes 1 and 5
	                // to the x_of_y string.
	                String trackText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
	                if (trackIndexText != null) {
	                	trackIndexText.setText(trackText);
	                	trackIndexText.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	            	if (trackIndexText != null) {
	                	trackIndexText.setVisibility(View.GONE);
	            	}
	            }
	            
	            TextView dateTextView = (TextView)findViewById(R.id.date_text);
	            if (dateText != null && dateText.length() > 0) {
	            	if (dateTextView != null) {
	                    dateTextView.setText(dateText);
	                    dateTextView.setVisibility(View.VISIBLE);
	            	}
	            }
	            else {
	            	if (dateTextView != null) {
		            	dateTextView.setVisibility(View.GONE);
	            	}
	            }

	            TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
                if (descriptionTextView != null) {
		            if (description != null) {
		            	descriptionTextView.setText(description);
		            }
		            else {
		            	descriptionTextView.setText(getString(R.string.no_description));
		            }
		        }
                
                // A null artist becomes empty, so the single length check below hides the heading,
                // divider and text together.
                String artist = item.getArtist() != null ? item.getArtist() : "";
                
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View divider = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);
                if (artist.length() > 0) {
		            if (artistHeading != null) {
		            	artistHeading.setVisibility(View.VISIBLE);
		            }
		            if (divider != null) {
		            	divider.setVisibility(View.VISIBLE);
		            }
		            if (artistTextView != null) {
		            	artistTextView.setText(artist);
		            	artistTextView.setVisibility(View.VISIBLE);
		            }
                }
                else {
		            if (artistHeading != null) {
		            	artistHeading.setVisibility(View.GONE);
		            }
		            if (divider != null) {
		            	divider.setVisibility(View.GONE);
		            }
		            if (artistTextView != null) {
		            	artistTextView.setVisibility(View.GONE);
		            }
                }

            	// Status and saved position come from the cache; then only a positive duration, in
            	// seconds, sets the total text and the bar's max in milliseconds, so 90 seconds
            	// gives a max of 90000.
            	setStatusFromCacheFor(item.getUri());
	
            	updateSeekFromCache(item.getUri());
            	
	        	if (item.getDuration() > 0) {
		        	setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
		        	if (getSeekBar() != null) {
		            	seekBar.setMax(item.getDuration() * 1000);
		        	}
	        	}
            	
            	// The menus are re-evaluated only after currentTrack and the cache status are in
            	// place.
            	updateGotoMenuItem();
                updateMenuItems();
                
                // With the player bound, the screen takes on the player's current state, using the
                // same handling as the service receiver's state branch.
                if (audioService != null) {
	                updatePlayButtons(audioService.isPlaying());
	                
	                PlayerState state = audioService.getPlayerState();
	                if (state == PlayerState.Playing) {
		    			refreshSeekBar();
		                stopTimeBlink();
		                
		                String currentFile = getCurrentFile();
		                setStatus(resolveStatus(currentFile, CacheStatus.PLAYING));
	                }
	    			else if (state == PlayerState.Paused) {
		    			startTimeBlink();
		                setStatus(CacheStatus.PAUSED);
	    			}
	    			else if (state == PlayerState.Stopped) {
		    			resetProgress();
		                stopTimeBlink();
		                
		                String currentFile = getCurrentFile();
		                setStatus(resolveStatus(currentFile, CacheStatus.STOPPED));
	    			}
	    			else if (state == PlayerState.Preparing) {
	    				// Buffering text is shown only for a remote item that the cache does not
	    				// already hold.
	    				boolean fileComplete = false;
	    				
		    			stopTimeBlink();
		    			
	    				if (playlist != null) {
		        			AudioItem currentItem = playlist.getItem(currentTrack);
		        			if (currentItem != null && currentItem.isRemote()) {
		        				if (currentItem.isRemote() && audioCache != null && audioCache.isCached(currentItem.getUri())) {
		        					fileComplete = true;
		        				}
		        				
			        			if (!fileComplete) {
			    	            	setStatusText(getString(R.string.buffering));
			        			}
		        			}
	        			}
	    			}
                }
                
                // Every successful load sends a Show Track analytics event with the screen title
                // and the track title.
                Analytics.sendEvent("Podcast (" + ActionBarHelper.getActivityTitle(this, themeIndex) + ")", "Show Track", title);
	    	}
		}
	}
	
	/**
	 * Always starts the service with the intent. If the service is not bound, the method marks a
	 * bind as pending and binds with the same intent; if it is already bound, the seek bar is
	 * redrawn at once instead.
	 */
	void startAudioService(Intent playIntent) {
    	startService(playIntent);
    	if (!serviceBound) {
    		serviceBindPending = true;
    		bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	}
    	else {
			refreshSeekBar();
    	}
	}

	/**
	 * Skips ids already in the menu, so adding the same id again leaves one entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringResourceId) {
		android.view.MenuItem existingItem = menu.findItem(itemId);
		if (existingItem == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, stringResourceId);
		}
	}

	/**
	 * STOPPED and READY show empty text and every other status shows its label; the view is found
	 * lazily because onStop clears the field.
	 */
	void setStatus(CacheStatus status) {
	    if (statusText == null) {
	        statusText = (TextView)findViewById(R.id.status_text);
	    }
	    if (statusText != null) {
		    if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
		    	statusText.setText("");
		    }
		    else {
		    	statusText.setText(status.getLabel(this));
		    }
	    }
	}

	/**
	 * Needs a valid currentTrack. A bound player first receives this playlist and is activated, so
	 * the index in the play intent refers to it. Asset and local files always play. Remote items
	 * play from the cache when cached, stream in STREAM mode, and otherwise start a download; all
	 * of these need a bound cache. Live streams, and items of none of these kinds, do nothing
	 * here.
	 */
	private void playTrack(PlayMode playerMode) {
		if (playlist != null && playlist.isValidIndex(currentTrack)) {
	    	if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				
				audioService.setActive(true);
	    	}
			
			AudioItem trackItem = playlist.getItem(currentTrack);
			if (trackItem != null) {
				if (trackItem.isAsset() || trackItem.isLocalFile()) {
	            	Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	            	
	        		playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
	        		playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
	        		
	        		// Playback starts from the seek bar position, which is also stored as the
	        		// cache's resume point before the service starts.
	        		int pos = getSeekPosition();
	        		playIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", pos);
	        		
	        		if (audioCache != null) {
	        			audioCache.setPosition(trackItem.getUri(), pos);
	        		}
	                
                    setStatus(CacheStatus.PLAYING);
	
	        		startAudioService(playIntent);
				}
	    		else if (!trackItem.isLiveStream()) {
	        		if (trackItem.isRemote()) {
	        			if (audioCache != null) {
		        			if (audioCache.isCached(trackItem.getUri())) {
			            		Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			            		
			            		playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
			            		playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
			            		
			            		int pos = getSeekPosition();
			            		playIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", pos);
			            		
			            		audioCache.setPosition(trackItem.getUri(), pos);
					            
			                	// The label is STREAMING when the player is already streaming this
			                	// same file; otherwise it is PLAYING.
			                	if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
			                        setStatus(CacheStatus.STREAMING);
			                	}
			                	else {
			                        setStatus(CacheStatus.PLAYING);
			                	}
			            		
			            		startAudioService(playIntent);
			        		}
			            	else if (playerMode == PlayMode.STREAM) {
		                    	Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

		                    	playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
		                    	playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
		                		
		                		int pos = getSeekPosition();
		                		playIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", pos);
		                		
		                		audioCache.setPosition(trackItem.getUri(), pos);
		                		
		                    	// For an uncached item played in STREAM mode, the label is
		                    	// STREAMING unless the player is already playing this same file
		                    	// from local storage.
		                    	if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) {
			                		setStatus(CacheStatus.PLAYING);
		                    	}
		                    	else {
			                		setStatus(CacheStatus.STREAMING);
		                    	}

		                    	startAudioService(playIntent);
			            	}
			            	else {
			            		// Download mode does nothing when the file is queued, downloading,
			            		// downloaded or playing; otherwise it saves the seek position and
			            		// starts a download, with a toast if storage is unavailable or the
			            		// download cannot start.
			            		if (isDownloadable(trackItem.getUri())) {
			            			String url = trackItem.getUri();
			            			if (url != null && url.length() > 0) {
			            				if (StorageChecker.isExternalStorageAvailable()) {
					            			audioCache.setPosition(trackItem.getUri(), getSeekPosition());
	
					            			if (!audioCache.download(url, false, true)) {
					            				Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					            			}
			            				}
			            				else {
			            					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			            				}
			            			}
			            		}	
			        		}
			        	}
			        	else {
				        	// Without a bound cache, a remote item can be neither played nor
				        	// downloaded here, so the user gets a toast instead.
				        	Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			        	}
	        		}
	    		}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible, and the buttons container's click action is the
	 * opposite of the current state; for example, while playing, a tap on the container pauses.
	 */
	void updatePlayButtons(boolean isPlaying) {
	    if (playButton == null) {
	        playButton = (ImageButton)findViewById(R.id.play);
	    }
	    if (pauseButton == null) {
	        pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
	    if (buttonsView == null) {
	    	buttonsView = findViewById(R.id.buttons);
	    }

	    if (buttonsView != null) {
	    	buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
	    }
	    if (playButton != null) {
	        playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
	    }
	    if (pauseButton != null) {
	        pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	    }
	}

	/**
	 * False while the cache is unbound and for QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; every
	 * other status, NONE included, allows a download.
	 */
	private boolean isDownloadable(String fileName) {
		boolean downloadable = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(fileName);
        	downloadable = status != CacheStatus.QUEUED 
        			&& status != CacheStatus.DOWNLOADING 
        			&& status != CacheStatus.DOWNLOADED 
        			&& status != CacheStatus.PLAYING;			
		}
		return downloadable;
	}

	/**
	 * Checks only that the bound player holds the same playlist; it tests neither the track index
	 * nor whether audio is playing, while isCurrentTrackActive adds the index check.
	 */
	private boolean isCurrentTrackPlaying() {
	    return audioService != null 
	    		&& playlist != null 
	    		&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * QUEUED counts as downloading, so the cancel entry is also offered for a file waiting to
	 * start.
	 */
	private boolean isDownloading(String fileName) {
		boolean downloading = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(fileName);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				downloading = true;
			}
		}
		return downloading;
	}
	
	private boolean isCurrentTrackActive() {
	    return audioService != null 
	    		&& playlist != null 
	    		&& playlist.isSamePlaylist(audioService.getPlaylist())
	    		&& audioService.getTrackIndex() == currentTrack;
	}

	/**
	 * Null and empty names never match, so with no track loaded nothing counts as current.
	 */
	final boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	/**
	 * Writes PAUSED to the cache before sending the pause intent, and does neither unless the
	 * player's track is this one, so playback of another episode is not paused from here.
	 */
	final void pausePlayback() {
	    if (isCurrentTrackActive()) {
	        if (audioCache != null) {
	        	audioCache.setStatus(getCurrentFile(), CacheStatus.PAUSED);
	        }
	        
	        Intent pauseIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
	        this.startService(pauseIntent);
	    }
	}

	final void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Returns 0 without a seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int pos = 0;
		if (getSeekBar() != null) {
			pos = seekBar.getProgress();
		}
		return pos;
	}
	
	/**
	 * Leaves the status text unchanged while the cache is unbound.
	 */
	final void setStatusFromCacheFor(String file) {
		if (audioCache != null) {
			setStatus(audioCache.getStatus(file));
		}
	}

	/**
	 * Returns the current item's URI, or an empty string without a playlist or item; comparisons
	 * against it check for empty first.
	 */
	final String getCurrentFile() {
		String currentFile = "";
		
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(currentTrack);
			if (currentItem != null) {
				currentFile = currentItem.getUri();
			}
		}
		
		return currentFile;
	}
	
	
	/**
	 * A saved position of 0 or less puts the seek bar and time text back at the start.
	 */
	final void updateSeekFromCache(String file) {
    	if (audioCache != null) {
            int wherePlayedTo = audioCache.getPosition(file);
            if (wherePlayedTo > 0) {
            	if (getSeekBar() != null) {
            		seekBar.setProgress(wherePlayedTo);
            		setCurrentTime(TimeFormatter.formatMillis(wherePlayedTo));
            	}
            } else {
            	resetProgress();
            }
    	}
	}
	
	/**
	 * The goto entry shows when the player holds this playlist, a track is on screen and the
	 * playlist's current index differs from it; for example, the screen on track 2 while the
	 * playlist is at 4 shows it. The menu is invalidated only on a change.
	 */
	final void updateGotoMenuItem() {
		if (gotoCurrentItem != null) {
	    	boolean currentCurrentItem = gotoCurrentItem.isVisible();
	    	boolean newCurrentItem = audioService != null && currentTrack != -1 && isCurrentTrackPlaying(); 

	    	newCurrentItem = newCurrentItem && (playlist == null || playlist.getCurrentIndex() != currentTrack);

	    	if (currentCurrentItem != newCurrentItem) {
	        	gotoCurrentItem.setVisible(newCurrentItem);
	        	invalidateOptionsMenu();
	        }
	    }
	}	

	/**
	 * Lazily finds the total-time view; the text is dropped if the layout has none.
	 */
	private void setTotalTime(String timeText) {
	    if (totalTimeText == null) {
	        totalTimeText = (TextView)findViewById(R.id.time_total);
	    }
	    if (totalTimeText != null) {
	        totalTimeText.setText(timeText);
	    }
	}
	
	/**
	 * Download and cancel apply only to remote items not yet in the cache; delete to cached ones.
	 * Each one is touched, and the menu invalidated, only when its visibility changes.
	 */
	final void updateMenuItems() {
		boolean needInvalidate = false;
		
	    if (audioCache != null && playlist != null) {
	    	String currentFile = getCurrentFile();
	    	
	    	AudioItem item = playlist.getItem(currentTrack);
	    	boolean downloadEligible = item != null && item.isRemote() && !audioCache.isCached(currentFile);
	    			
	    	if (downloadItem != null) {
	        	boolean currentIsVisible = downloadItem.isVisible();
	        	boolean newIsVisible = downloadEligible && isDownloadable(currentFile);
	        	if (currentIsVisible != newIsVisible) {
		        	downloadItem.setVisible(newIsVisible);
		        	needInvalidate = true;
	        	}
	    	}
	    	
	    	if (cancelDownloadItem != null) {
	        	boolean currentIsVisible = cancelDownloadItem.isVisible();
	        	boolean newIsVisible = downloadEligible && audioCache.getStatus(currentFile) == CacheStatus.DOWNLOADING;
	        	if (currentIsVisible != newIsVisible) {
		        	cancelDownloadItem.setVisible(newIsVisible);
		        	needInvalidate = true;
	        	}
	    	}

	    	if (deleteItem != null) {
	    		boolean currentIsVisible = deleteItem.isVisible();
	        	boolean newIsVisible = audioCache.isCached(getCurrentFile());
	        	if (currentIsVisible != newIsVisible) {
		        	deleteItem.setVisible(newIsVisible);
		        	needInvalidate = true;
		        }
	    	}
	    }
	    else {
	    	if (downloadItem != null && downloadItem.isVisible()) {
	        	downloadItem.setVisible(false);
	        	needInvalidate = true;
	    	}
	    	if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
	        	cancelDownloadItem.setVisible(false);
	        	needInvalidate = true;
	    	}
	    	if (deleteItem != null && deleteItem.isVisible()) {
	        	deleteItem.setVisible(false);
	        	needInvalidate = true;
	        }
	    }

    	if (needInvalidate) {
        	invalidateOptionsMenu();
        }
	}

	/**
	 * Lazily finds the elapsed-time view; the blink timer toggles that same view.
	 */
	final void setCurrentTime(String timeText) {
	    if (currentTimeText == null) {
	        currentTimeText = (TextView)findViewById(R.id.time_current);
	    }
	    if (currentTimeText != null) {
	        currentTimeText.setText(timeText);
	    }
	}

	/**
	 * The bar is re-found here because onStop clears the field; zero progress and "0:00" are
	 * applied together.
	 */
	final void resetProgress() {
	    if (seekBar == null) {
	        seekBar = (SeekBar)findViewById(R.id.seekbar);
	    }
	    if (seekBar != null) {
	        seekBar.setProgress(0);
	    }
	    setCurrentTime("0:00");
	}

	/**
	 * Always re-finds the seek bar and does nothing while the player is unbound. With a prepared
	 * player on this track, max, position and total come from the player in milliseconds;
	 * otherwise the cache's saved position is shown.
	 */
	final void refreshSeekBar() {
	    seekBar = (SeekBar)findViewById(R.id.seekbar);
	    if (seekBar != null && audioService != null) {
	    	// Same test as isCurrentTrackActive: same playlist and same track index in the player.
	    	boolean currentTrackPlaying = playlist != null 
	    			&& playlist.isSamePlaylist(audioService.getPlaylist())
	    			&& audioService.getTrackIndex() == currentTrack;
	
	    	if (audioService.isPrepared() && currentTrackPlaying) {
	        	seekBar.setMax(audioService.getDuration());
	            
	            int position = audioService.getPosition();
	            if (position > 0) {
		            seekBar.setProgress(position);
		            setCurrentTime(TimeFormatter.formatMillis(position));
	            }
	            else {
	            	seekBar.setProgress(0);
	            	setCurrentTime("0:00");
	            }
	            
	            int duration = audioService.getDuration();
	            if (duration > 0) {
	            	setTotalTime(TimeFormatter.formatMillis(duration));
	            }
	            else {
	            	setTotalTime("0:00");
	            }
	
	            if (audioService.isPlaying()) {
	            	// The first refresh is scheduled one second out, and only while audio is
	            	// playing.
	            	seekBar.postDelayed(progressUpdater, 1000);
	            }
	    	}
	        else {
	        	// Without a prepared player on this track, the bar shows the cache's resume point;
	        	// with no cache or item the bar is zeroed, but the time text is left as it was.
	        	AudioItem currentItem = playlist != null ? playlist.getItem(currentTrack) : null;
	        	if (audioCache != null && currentItem != null) {
	            	int wherePlayedTo = audioCache.getPosition(currentItem.getUri());
	            	if (wherePlayedTo > 0) {
	            		seekBar.setProgress(wherePlayedTo);
	            		setCurrentTime(TimeFormatter.formatMillis(wherePlayedTo));
	            	}
	            	else {
	            		seekBar.setProgress(0);
	            		setCurrentTime("0:00");
	            	}
	        	}
	        	else {
	        		seekBar.setProgress(0);
	        	}
	        }
	
	        // A new SeekListener replaces the previous one on every refresh.
	        seekBar.setOnSeekBarChangeListener(new SeekListener());
	        
	        boolean isPlaying = false;
	    	if (audioService.isPlaying() && currentTrackPlaying) {
	    		isPlaying = true;
	    	}
            updatePlayButtons(isPlaying);
	    }
	}

	/**
	 * Starts the timer whose ticks toggle the elapsed-time view between visible and invisible.
	 */
	final void startTimeBlink() {
	    if (blinkTimer != null) {
	        blinkTimer.start();
	    }
	}

	final void stopTimeBlink() {
	    if (blinkTimer != null && currentTimeText != null) {
	        blinkTimer.stop();
	        currentTimeText.setVisibility(View.VISIBLE);
	    }
	}

    /**
     * Finishes the activity right after notifying the lifecycle tracker, instead of calling the
     * superclass.
     */
    @Override
    public void onBackPressed() {
    	LifecycleTracker.onBackPressed(this);
    	finish();
    }
    
	/**
	 * Ids 11 to 19 match the entries added in onCreateContextMenu. 14 streams whatever the mode
	 * preference, 15 plays by the preference, 11 and 12 download with and without play, 13
	 * cancels, 19 deletes, and 16 to 18 pause, stop and rewind. Handled ids return true; unknown
	 * ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
	    switch (item.getItemId()) {
	    	case 14:
	    		playTrack(PlayMode.STREAM);
	            Analytics.sendEvent("Podcast Episode", "Play", "Podcast17308");
	            break;
	    	case 15:
	    		playTrack(playerMode);
	            Analytics.sendEvent("Podcast Episode", "Play", "Podcast17308");
	            break;
	    	case 16:
	    		if (isCurrentTrackActive()) {
	    			pausePlayback();
	    		}
	            break;
	    	case 17:
	    		if (isCurrentTrackPlaying()) {
	                Intent stopIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	                this.startService(stopIntent);
	    		}
	            break;
	    	// Rewind seeks the player to 0 and clears the saved position of the playlist's current
	    	// item, which may differ from the track on screen; the bar resets only when the
	    	// screen's track is the active one.
	    	case 18:
	    		if (isCurrentTrackPlaying()) {
	    			audioService.seekTo(0);
	                    
	            	if (audioCache != null && playlist != null) {
	    				AudioItem trackInfo = playlist.getCurrentItem();
	    	            if (trackInfo != null) {
	    	            	audioCache.setPosition(trackInfo.getUri(), 0);
	    	            }
	            	}
	            	
	    	        if (getSeekBar() != null && isCurrentTrackActive()) {
	    	            seekBar.setProgress(0);
	    	            setCurrentTime("0:00");
	    	        }
	    		}
	            break;
	    	// Without a bound cache, the download is requested by intent; its AUTOPLAY extra is
	    	// the key the cache receiver reads on completion to decide whether to start playback.
	    	case 11:
	    		if (audioCache != null) {
	    			audioCache.download(getCurrentFile(), false, true);
	        	}
	    		else {
		        	Intent downloadIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    			
		        	downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
	    			
	    			downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
	    			startService(downloadIntent);
	    		}
	            Analytics.sendEvent("Podcast Episode", "Play", "Podcast17308");
	            break;
	    	case 12:
	    		if (audioCache != null) {
	    			audioCache.download(getCurrentFile(), false, false);
	        	}
	    		else {
		        	Intent downloadIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    			
		        	downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
	    			
	    			downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
	    			startService(downloadIntent);
	    		}
	            break;
	    	case 13:
	    		if (audioCache != null) {
	    			audioCache.cancelDownload(getCurrentFile());
	        	}
	            break;
	    	case 19:
	    		if (audioCache != null) {
	    			audioCache.delete(getCurrentFile());
	        	}
	    		else {
		        	Intent downloadIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    			
		        	downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
	    			startService(downloadIntent);
	    		}
	            break;
	        default:
                return super.onContextItemSelected(item);
	    }
	
	    return true;
	}

    /**
     * Sets up views, click and context-menu registration and the action bar; service binding,
     * receivers and most track loading happen in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.podcast_episode_podcast17308);

       Analytics.init(this);

       TextView statusText = (TextView)findViewById(R.id.status_text);
       if (statusText != null) {
	       try {
	    	   // A parse failure is ignored, so the text keeps the layout's own color.
	    	   statusText.setTextColor(ColorParser.parseColor("#bebebe"));
	       }
	       catch (IllegalArgumentException ex) {
	       }
       }

       if (playButton == null) {
		   playButton = (ImageButton)findViewById(R.id.play);
       }
       if (playButton != null) {
		   playButton.setOnClickListener(playClickListener);
		   // Play, pause and the buttons container all open the same context menu built in
		   // onCreateContextMenu.
		   registerForContextMenu(playButton);
       }
	       
       if (pauseButton == null) {
		   pauseButton = (ImageButton)findViewById(R.id.pause);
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
    	
       if (themeIndex == -1) {
    	   themeIndex = ActionBarHelper.findActivityIndex(this, "com.mivorio.dev295341.app292358.Podcast17308");
       }
       ActionBar actionBar = this.getSupportActionBar();
       if (actionBar != null) {
	       ActionBarHelper.setHomeButton(actionBar, true, styleHelper.getDrawableId(this, "button_grid"));
	       if (themeIndex >= 0) {
	           ActionBarHelper.setTitle(actionBar, ActionBarHelper.getActivityTitle(this, themeIndex));
	       }
	       else {
	           ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
	       }
       }

       backgroundImage = (ImageView)findViewById(R.id.background_image);
       if (backgroundImage != null) {
    	   BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17308_background_image);
       }

       View frosting = findViewById(R.id.background_frosting);
       if (frosting != null) {
           // ARGB color with alpha 0x7f, a roughly half-transparent dark grey laid over the
           // background image.
           frosting.setBackgroundColor(0x7f333333);
       }

       if (savedInstanceState != null) {
           // Restores the saved "Track" index; onStart then loads it because currentTrack is no
           // longer -1.
           currentTrack = savedInstanceState.getInt("Track");
           if (playlist != null && currentTrack != -1) {
               loadTrack(currentTrack);
           }
       }
       if (playlist != null && currentTrack == -1) {
           Intent intent = getIntent();
           if (intent != null) {
               int trackIndex = intent.getIntExtra(TRACK_INDEX, -1);
               playlist = Podcast17308_PlaylistManager.getCurrentPlaylist();
               loadTrack(trackIndex);
           }
       }

       LifecycleTracker.onCreate(this);

	   // Makes the hardware volume keys adjust the music stream while this screen is in front.
	   setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

   
	/**
	 * Entries depend on cache and player state, and are added only when both the cache and the
	 * playlist are present; otherwise only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, view, menuInfo);
	
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
		    if (audioCache != null && playlist != null) {
		    	AudioItem item = playlist.getItem(currentTrack);
				boolean downloadEligible = item != null && item.isRemote() && !audioCache.isCached(getCurrentFile());				

				// A remote, uncached item gets download entries when allowed and not already in
				// progress, cancel while queued or downloading, and stream unless its cache status
				// is streaming, downloading, downloaded, playing or paused.
				if (downloadEligible) {
				    if (downloadEnabled && isDownloadable(getCurrentFile())) {
			                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
			                addMenuItem(menu, 12, R.string.audio_context_menu_download);
		            }
				
					if (isDownloading(getCurrentFile())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					
	                boolean isDownloaded = false;
	                if (audioCache != null) {
	                	String url = getCurrentFile();
	                	CacheStatus status = audioCache.getStatus(url);
	                	isDownloaded = status == CacheStatus.STREAMING
	                			|| status == CacheStatus.DOWNLOADING 
	                			|| status == CacheStatus.DOWNLOADED 
	                			|| status == CacheStatus.PLAYING
	                			|| status == CacheStatus.PAUSED;
	                }
	                if (!isDownloaded) {
	                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
	                }
	                
				    if (isCurrentTrackActive() && audioService.isPlaying()) {
				        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				    }
				    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				    }
				}
				else {
					// A local or cached item gets play unless this track is already playing, plus
					// pause and stop as the player's state allows.
					if (audioService != null) {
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
					else {
					    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					        addMenuItem(menu, 15, R.string.audio_context_menu_play);
					    }
					}
				}
			    
			    // Rewind is offered only when the stored seek bar exists and is past 0.
			    if (seekBar != null) {
		            if (seekBar.getProgress() > 0) {
		                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		            }
			    }
					
			    // Delete is offered for any cached file, remote or not.
			    if (audioCache.isCached(getCurrentFile())) {
			        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			    }
		    }
		}
	}

    /**
     * Dialog id 0 is built by DialogFactory and prepared again in onPrepareDialog; other ids go to
     * the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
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

	/**
	 * Keeps references to the four items whose visibility changes later, then sets up sharing only
	 * when showShareAction is on; otherwise the share item is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
    	gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem = menu.findItem(R.id.delete);


		if (showShareAction) {
		    MenuItem shareItem = (MenuItem)menu.findItem(R.id.share);
		    if (shareItem != null) {
		        ShareActionProvider sap = (ShareActionProvider)shareItem.getActionProvider();
		        if (sap != null) {
		        	sap.setShareHistoryFileName("share_history.xml");
		
		            // Builds "title (artist, album, date) uri" and leaves out absent parts; for
		            // example, a title T with only a date gives "T (date) uri", and with none of
		            // the three gives "T uri".
		            String extraTextContent = "";
					String text = "";
					if (playlist != null) {
			        	AudioItem currentItem = playlist.getItem(currentTrack);
			        	if (currentItem != null) {
							text = currentItem.getTitle();
							
							String artist = currentItem.getArtist();
							String album = currentItem.getAlbum();
							String date = currentItem.getDate();
							
							boolean hasArtist = artist != null && artist.length() > 0;
							boolean hasAlbum = album != null && album.length() > 0;
							boolean hasDate = date != null && date.length() > 0;
							if (hasArtist || hasAlbum || hasDate) {
								text += " (";
								if (hasArtist) {
									text += artist;
									if (hasAlbum) {
										text += ", " + album;
									}
									if (hasDate) {
										Date itemDate = DateParser.parse(date);
										if (itemDate != null) {
											text += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								else if (hasAlbum) {
									text += album;
									if (hasDate) {
										Date itemDate = DateParser.parse(date);
										if (itemDate != null) {
											text += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								else if (hasDate) {
									Date itemDate = DateParser.parse(date);
									if (itemDate != null) {
										text += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								text += ")";
							}
							text += " ";
							text += currentItem.getUri();
			        	}
					}
					else {
						// Without a playlist, the activity title is shared instead.
						text = getTitle().toString();
					}
		            
		        	Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		        	shareIntent.setType("text/plain");
		        	// The listening_to format string wraps the built text.
		        	extraTextContent = getString(R.string.listening_to, text);
		        	
		            shareIntent.putExtra(Intent.EXTRA_TEXT, extraTextContent);
	            	sap.setShareIntent(shareIntent);
		        }
		    }
		}
		else {
			menu.removeItem(R.id.share);
		}
		
	    ActionBarHelper.addCommonMenuItems(inflater, menu);
		return super.onCreateOptionsMenu(menu);
	}

    /**
     * Stops the blink timer and releases the background image drawables when the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();

        if (blinkTimer != null) {
        	blinkTimer.stop();
        }

        if (backgroundImage != null) {
        	backgroundImage.setImageDrawable(null);
        	backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Switches to the playlist manager's current playlist, if there is one, and loads the
     * requested track; an intent without a track index only replaces the stored intent and the
     * playlist.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            
            Playlist list = Podcast17308_PlaylistManager.getCurrentPlaylist();
            if (list != null) {
            	playlist = list;
            }
            
            int trackIndex = intent.getIntExtra(TRACK_INDEX, -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

	/**
	 * rewind, stop, download, cancel and delete behave like the matching context-menu entries,
	 * except that download here never autoplays.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) {
        	case R.id.preferences:
        		Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
        		startActivity(preferencesIntent);
        		break;
	    	case R.id.rewind:
	    		if (isCurrentTrackPlaying()) {
	    			audioService.seekTo(0);
	                    
	            	if (audioCache != null && playlist != null) {
	    				AudioItem trackInfo = playlist.getCurrentItem();
	    	            if (trackInfo != null) {
	    	            	audioCache.setPosition(trackInfo.getUri(), 0);
	    	            }
	            	}
	            	
	    	        if (getSeekBar() != null && isCurrentTrackActive()) {
	    	            seekBar.setProgress(0);
	    	            setCurrentTime("0:00");
	    	        }
	    		}
	            break;
	    	case R.id.stop:
	    		if (isCurrentTrackPlaying()) {
	                Intent stopIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	                this.startService(stopIntent);
	    		}
	            break;
	    	case R.id.download:
	    		if (audioCache != null) {
	    			audioCache.download(getCurrentFile(), false, false);
	        	}
	    		else {
		        	Intent downloadIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    			
		        	downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
	    			
	    			downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
	    			startService(downloadIntent);
	    		}
	            break;
	    	case R.id.cancel_download:
	    		if (audioCache != null) {
	    			audioCache.cancelDownload(getCurrentFile());
	        	}
	            break;
	    	case R.id.delete:
	    		if (audioCache != null) {
	    			audioCache.delete(getCurrentFile());
	        	}
	    		else {
		        	Intent downloadIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    			
		        	downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentFile());
	    			startService(downloadIntent);
	    		}
	            break;
	        case R.id.goto_current_track:
	        	if (playlist != null) {
		        	// This local currentTrack shadows the field; loadTrack is what updates the
		        	// field.
		        	int currentTrack = playlist.getCurrentIndex();
    	        	if (currentTrack != -1) {
    	        		loadTrack(currentTrack);
    	        	}
    	        	else {
    	        		Toast.makeText(Podcast17308_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    	        	}
	        	}
	        	else {
	        		Toast.makeText(Podcast17308_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
		        break;
	        default:
	        	// Common items added by ActionBarHelper are offered to it first.
	        	if (ActionBarHelper.handleMenuItem(this, item)) {
	        		return true;
	        	}
                return super.onOptionsItemSelected(item);
	    }
	
	    return true;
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
        default:
            break;
        }
    }

	/**
	 * Recomputes every visibility each time the menu is shown. Unlike updateMenuItems, cancel here
	 * is visible for QUEUED as well as DOWNLOADING, and all three download items hide when
	 * downloadEnabled is off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    if (gotoCurrentItem != null) {
	    	if (playlist != null && audioService != null) {
		    	boolean isCurrentPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		    	int currentCurrentTrack = playlist.getCurrentIndex();
		    	// goto shows when the player holds this playlist, and the playlist's current index
		    	// is set and differs from the screen's track.
		    	gotoCurrentItem.setVisible(isCurrentPlaying && currentCurrentTrack != -1 && currentCurrentTrack != currentTrack);
	    	}
	    	else {
		    	gotoCurrentItem.setVisible(false);
	    	}
	    }
	    
	    if (downloadEnabled && audioCache != null && playlist != null) {
	    	String currentFile = getCurrentFile();
	    	AudioItem item = playlist.getItem(currentTrack);
	    	boolean downloadEligible = item != null && item.isRemote() && !audioCache.isCached(currentFile);
	    			
	    	if (downloadItem != null) {
	    		downloadItem.setVisible(downloadEligible && isDownloadable(currentFile));
	    	}
	    	if (cancelDownloadItem != null) {
	    		cancelDownloadItem.setVisible(downloadEligible && isDownloading(currentFile));
	    	}
	    	if (deleteItem != null) {
	        	deleteItem.setVisible(audioCache.isCached(getCurrentFile()));
	    	}
	    }
	    else {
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
	protected void onResume() 
	{
		super.onResume();
        LifecycleTracker.onResume(this);
	}
	
    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
	    super.onSaveInstanceState(savedInstanceState);
	    // Saves currentTrack under "Track", which onCreate reads back.
	    savedInstanceState.putInt("Track", currentTrack);
	}

    /**
     * Loads the playlist and track first, then binds both services and registers the receivers.
     * refreshSeekBar runs last and does nothing while audioService is still null.
     */
    @Override
	protected void onStart() 
	{
		super.onStart();
        LifecycleTracker.onStart(this);

		if (playlist == null) {
            playlist = Podcast17308_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast17308_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
            // A kept or restored currentTrack takes precedence over the launching intent's track
            // index.
            if (currentTrack != -1) {
                loadTrack(currentTrack);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra(TRACK_INDEX, -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
		}

        // The mode preference is read again on every start, so a change made in preferences
        // applies on return.
        playerMode = PodcastPreferences.getPlayMode(this);
        // The pending flag is set before bindService, so a later onStart before the connection is
        // established cannot bind twice.
        if (!serviceBound && !serviceBindPending) {
    		serviceBindPending = true;
			Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, getApplicationContext(), AudioService.class);
    	    playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
    	    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindPending) {
    		cacheBindPending = true;
        	Intent cacheIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registers for player state, now-playing text, position, track and error broadcasts; the
        // receiver handles each of these actions except now-playing text, which it ignores.
        if (audioServiceReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
    		filter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
    		filter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
    		filter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
    	    
    	    audioServiceReceiver = new Podcast17308_Episode$AudioServiceReceiver(this);
    	    if (audioServiceReceiver != null) {
   	    		registerReceiver(audioServiceReceiver, filter);
    	    }
        }
        
        if (fileDownloaderReceiver == null) {
	        IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev295341.app292358.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR");
	    	fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	fileDownloaderReceiver = new Podcast17308_Episode$FileDownloaderReceiver(this);
	    	if (fileDownloaderReceiver != null) {
		    	registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
	    	}
        }

        // The cache receiver needs LOADED, DOWNLOADING, STATUS_CHANGE and the completion,
        // deletion, cancel and error actions to keep status and menus current.
        if (cacheReceiver == null) {
	        IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
	        cacheFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
	        cacheFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING");
	        cacheFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
	        cacheFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
	        cacheFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
	        cacheFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
	        cacheFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
	    	cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
	    	cacheReceiver = new Podcast17308_Episode$AudioCacheServiceReceiver(this);
	    	if (cacheReceiver != null) {
		    	registerReceiver(cacheReceiver, cacheFilter);
	    	}
        }
        
        refreshSeekBar();

        Analytics.trackScreen(this, "Podcast Episode");
	}

    /**
     * Saves the cache under the same file name that the cache receiver matches on LOADED, directly
     * when bound and by intent otherwise. Then unbinds both services, unregisters all three
     * receivers and clears view fields that are re-found lazily.
     */
    @Override
	protected void onStop() 
	{
		super.onStop();
        
        if (audioCache != null) {
        	audioCache.saveCache("Podcast17308_cache.dat");
        }
        else {
            Intent saveCacheIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            saveCacheIntent.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", "Podcast17308_cache.dat");
            startService(saveCacheIntent);
        }
        
		if (serviceBound || serviceBindPending) {
	        // A pending bind is also unbound, since bindService has already registered the
	        // connection.
	        unbindService(audioServiceConnection);
	        serviceBound = false;
	        serviceBindPending = false;
	        audioService = null;
		}

		if (cacheServiceBound || cacheBindPending) {
	        unbindService(cacheServiceConnection);
	        cacheServiceBound = false;
	        cacheBindPending = false;
	        audioCache = null;
		}
        
    	if (audioServiceReceiver != null) {
    		unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}
    	if (fileDownloaderReceiver != null) {
	    	unregisterReceiver(fileDownloaderReceiver);
	    	fileDownloaderReceiver = null;
    	}
    	if (cacheReceiver != null) {
	    	unregisterReceiver(cacheReceiver);
	    	cacheReceiver = null;
    	}

		statusText = null;
		seekBar = null;
        
    	LifecycleTracker.onStop(this);
    	Analytics.endSession(this);
	}
}
