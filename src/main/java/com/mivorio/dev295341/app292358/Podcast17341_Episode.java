/*
 * Activity that shows one episode from the current podcast playlist: title, date, description,
 * artist, cache status, elapsed and total time, and play/pause controls. onStart binds the audio
 * service and the audio cache service and registers three broadcast receivers. onStop saves the
 * cache, unbinds and unregisters, and clears audioService and audioCache, so most methods check
 * those fields for null. loadTrack fills the screen for an index, and the receivers call back into
 * showStatus, syncSeekBar and updateDownloadItems as events arrive. Playback goes out as intents
 * through startAudioService. Downloads and deletes use the cache binder when it is bound and fall
 * back to intents sent to AudioCacheService.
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

public class Podcast17341_Episode extends SherlockActivity {
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of building a share intent
	 * for it.
	 */
	private boolean showShare = false;
	/**
	 * -1 until onCreate looks up the activity index. A negative result makes the action bar show
	 * the app name.
	 */
	int iconIndex = -1;
	/**
	 * The playlist the shown episode comes from. onStart and onNewIntent take it from the playlist
	 * manager.
	 */
	Playlist playlist;
	AudioService audioService;
	
	/**
	 * Set when a bind is requested and cleared in onStop. Together with serviceBound, it stops
	 * onStart from binding twice and tells onStop whether to unbind.
	 */
	private boolean serviceBinding;
	boolean serviceBound;
	boolean seeking;
	AudioCacheService audioCache;
	
	/**
	 * Does for the cache connection what serviceBinding does for the audio connection.
	 */
	private boolean cacheBinding;
	boolean cacheBound;
	private MenuItem goToTrackItem;
	private MenuItem downloadItem, cancelDownloadItem, deleteItem;
	
	private TextView totalTimeView;
	TextView currentTimeView;
	private TextView statusView;
	SeekBar seekBar;
	ProgressBar downloadProgress;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	private ImageView backgroundImage;
	
	/**
	 * Index into the playlist of the episode on screen, with -1 meaning none loaded yet.
	 * onSaveInstanceState stores it under "Track".
	 */
	int currentTrack = -1;
	/**
	 * onStart reloads it from preferences each time. The context menu's play item uses it, while
	 * the stream item always forces STREAM.
	 */
	PlayMode streamMode = PlayMode.STREAM;
	
	private static ResourceLookup resourceLookup = new ResourceLookup();
	/**
	 * Static gate: when false, onPrepareOptionsMenu hides the download items and the context menu
	 * omits the download entries.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Finds the seek bar on first use and keeps the reference. onStop clears it, so the next call
	 * looks it up again.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		return seekBar;		
	}

    /**
     * Tied to the looper of the thread that creates the activity. The cache receiver posts its
     * delayed update through it.
     */
    final Handler handler = new Handler();
    
    private EpisodePlayListener playClickListener = new EpisodePlayListener(this);	   
	private EpisodeClickListener2 pauseClickListener = new EpisodeClickListener2(this);
	
	private ServiceConnection audioConnection = new EpisodeServiceConnection(this);
	private ServiceConnection cacheConnection = new EpisodeCacheConnection2(this);
	
	private Podcast17341_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast17341_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast17341_Episode$AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Runs the blink runnable; startTimeBlink and stopTimeBlink control it.
	 */
	private ProgressTimer progressTicker = new ProgressTimer(new EpisodeBlinkRunnable2(this));
	
	/**
	 * For example, while playing, a cache status of DOWNLOADED is shown as DOWNLOADED. Only NONE,
	 * or having no cache bound, lets the fallback such as PLAYING through.
	 */
	final CacheStatus resolveStatus(String currentUrl, CacheStatus fallbackStatus) {
		CacheStatus ret = (audioCache != null) ? audioCache.getStatus(currentUrl) : CacheStatus.NONE;
		if (ret == CacheStatus.NONE) {
			ret = fallbackStatus;
		}
		
		return ret;
	}
	    
    /**
     * Does nothing without a playlist or an item at the index. currentTrack is changed only after
     * the item is found, so a bad index keeps the previous track.
     */
    void loadTrack(int index) {
    	if (playlist == null)
    		return;
    	
    	AudioItem item = playlist.getItem(index);
    	if (item == null)
    		return;
    	currentTrack = index;
    	
    	String title = item.getTitle();
    	String description = item.getDescription();
    	
    	String date = null;
    	// A parseable date becomes a short relative span at minute resolution. An unparseable one
    	// is shown raw, and a missing one becomes empty, which hides the date view further down.
    	if (item.getDate() != null && item.getDate().length() > 0) {
    		Date d = DateParser.parse(item.getDate());
    		Date now = new Date();
    		if (d != null) {
    			date = DateUtils.getRelativeTimeSpanString(
    					d.getTime(), 
    					now.getTime(), 
    					DateUtils.MINUTE_IN_MILLIS, 
    					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    		} else {
    			date = item.getDate();
    		}
    	} else {
    		date = "";
    	}

		TextView nameView = (TextView)findViewById(R.id.title_text);
		if (nameView != null)
			nameView.setText(title);
    			
    	TextView trackView = (TextView)findViewById(R.id.track_text);
    	if (currentTrack != -1 && playlist != null) {
    		// The label is 1-based. For example, currentTrack 0 in a playlist of 5 gives the
    		// arguments 1 and 5.
    		String trackText = getString(R.string.x_of_y, 
    				currentTrack + 1, playlist.size());
    		if (trackView != null) {
    			trackView.setText(trackText);
    			trackView.setVisibility(View.VISIBLE);
    		}
    	} else if (trackView != null) {
    		trackView.setVisibility(View.GONE);
    	}
    	
    	TextView dateView = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateView != null) {
				dateView.setText(date);
				dateView.setVisibility(View.VISIBLE);
			}
		} else if (dateView != null) {
			dateView.setVisibility(View.GONE);
		}
		
    	TextView descriptionText = (TextView)findViewById(R.id.description_text);
    	if (descriptionText != null) {
    		// A null description shows the no-description string, so the previous episode's text
    		// is not left behind.
    		if (description != null) {
    			descriptionText.setText(description);
    		} else {
    			descriptionText.setText(getString(R.string.no_description));
    		}
    	}
    	
    	TextView label0 = (TextView)findViewById(R.id.artist_heading);
    	View line0 = findViewById(R.id.artist_line);
    	TextView text0 = (TextView)findViewById(R.id.artist_text);
    	String artist = item.getArtist() != null ? item.getArtist() : "";
    	// An empty or null artist hides the heading, divider and text together, so the section
    	// never shows without a value.
    	if (artist.length() > 0) {
    		if (label0 != null)
    			label0.setVisibility(View.VISIBLE);
    		if (line0 != null)
    			line0.setVisibility(View.VISIBLE);
    		if (text0 != null) {
    			text0.setText(artist);
    			text0.setVisibility(View.VISIBLE);
    		}
    	} else {
    		if (label0 != null) {
    			label0.setVisibility(View.GONE);
    		}
    		if (line0 != null) {
    			line0.setVisibility(View.GONE);
    		}
    		if (text0 != null) {
    			text0.setVisibility(View.GONE);
    		}
    	}
    	
    	// The cache status and saved position are shown first. The player-state branch below may
    	// then overwrite both for the active track.
    	showCacheStatus(item.getUri());    	
    	showCachedPosition(item.getUri());
    	
    	// The item duration is in seconds, and the seek bar max is set in milliseconds. For
    	// example, 90 becomes 90000, matching the millisecond positions the service broadcasts. A
    	// duration of zero or less leaves the previous total and max unchanged.
    	if (item.getDuration() > 0) {
    		String totalText = TimeFormatter.formatSeconds(item.getDuration());
    		setTotalTime(totalText);
    		if (getSeekBar() != null)
    			seekBar.setMax(item.getDuration() * 1000);    		
    	}
    	    	
		updateGotoTrackItem();
		updateDownloadItems();
		
		// With a bound service, the controls reflect its current state. A paused state blinks only
		// if this screen shows the service's active track; otherwise the blink is stopped.
		if (audioService != null) {
			setPlayPauseVisible(audioService.isPlaying());
			
			PlayerState playerState = audioService.getPlayerState();
			if (playerState == PlayerState.Playing) {
				syncSeekBar();
				stopTimeBlink();
				    		
				showStatus(resolveStatus(getCurrentUrl(), CacheStatus.PLAYING));
				
			} else if (playerState == PlayerState.Paused) {
				if (isActiveTrack()) {
					startTimeBlink();
					
					showStatus(CacheStatus.PAUSED);
				} else {
					stopTimeBlink();
				}

			} else if (playerState == PlayerState.Stopped) {
				resetProgress();
				stopTimeBlink();
				
				showStatus(resolveStatus(getCurrentUrl(), CacheStatus.STOPPED));

			} else if (playerState == PlayerState.Preparing) {
				stopTimeBlink();
				
				// Show buffering status
				if (playlist != null) {
					// Buffering appears only for a remote item that has not been cached. With no
					// cache bound, every remote item counts as uncached.
					AudioItem currentItem = playlist.getItem(currentTrack);
					if (currentItem != null && currentItem.isRemote() && 
							(audioCache == null || !audioCache.isCached(currentItem.getUri())))
						setStatusText(getString(R.string.buffering));
				}
			}			
		}	
		
		Analytics.sendEvent("Podcast (" + ActionBarHelper.getActivityTitle(this, iconIndex) + ")", "Show Track", title);
    }

    /**
     * startService always runs, so the command is delivered even before binding. Binding with the
     * same intent happens only when not bound yet; otherwise the seek bar is resynced right away.
     */
    void startAudioService(Intent intent) {
    	startService(intent);
    	if (!serviceBound) {
    		serviceBinding = true;
    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	} else {
    		syncSeekBar();
    	}    	
	}
    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		// Dialog 0 is built by DialogFactory in onCreateDialog and refreshed here each time it is
		// shown.
		case 0:
			DialogFactory.prepareDialog(dialog);
			break;
		}	
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				// Goto-track is shown only when the service plays this playlist at a known index
				// other than the shown one. For example, service index 2 with screen track 4 shows
				// it.
				boolean canGoToTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				goToTrackItem.setVisible(canGoToTrack && 
						currentTrack != -1 && currentTrack != this.currentTrack);
			} else {
				goToTrackItem.setVisible(false);
			}
		}
		if (downloadsEnabled && audioCache != null && playlist != null) {
			String currentUrl = getCurrentUrl();
			AudioItem currentItem = playlist.getItem(currentTrack);
			// Downloadable means a remote item that is not yet cached. The download item
			// additionally needs a status that isDownloadable accepts, and cancel needs QUEUED or
			// DOWNLOADING.
			boolean downloadable = (currentItem != null && currentItem.isRemote() && !audioCache.isCached(currentUrl));
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(currentUrl));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentUrl));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCache.isCached(getCurrentUrl()));
			}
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

    /**
     * Recomputes goto-track visibility and rebuilds the menu only when the visibility actually
     * changed, so frequent state broadcasts do not keep invalidating it.
     */
    final void updateGotoTrackItem() {
    	boolean changed = false;
    	
		if (goToTrackItem != null) {
			boolean visible = goToTrackItem.isVisible();
			
			boolean showGotoTrack = (audioService != null && currentTrack != -1 && 
					isActivePlaylist() && 
					!(playlist != null && playlist.getCurrentIndex() == currentTrack));
			if (visible != showGotoTrack) {
				goToTrackItem.setVisible(showGotoTrack);
				changed = true;
			}
		}
		
		if (changed)
			invalidateOptionsMenu();
    }
    
    /**
     * Keeps the download, cancel and delete items in step with the cache. Here cancel is shown
     * only for DOWNLOADING, unlike onPrepareOptionsMenu, which also accepts QUEUED. The menu is
     * invalidated only if some visibility flipped.
     */
    final void updateDownloadItems() {
    	boolean changed = false;
		if (audioCache != null && playlist != null) {
			String currentUrl = getCurrentUrl();
			AudioItem currentItem = playlist.getItem(currentTrack);
			boolean downloadable = (currentItem != null && currentItem.isRemote() && !audioCache.isCached(currentUrl));
			
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();					

				boolean showDownload = downloadable && isDownloadable(currentUrl);
				if (visible != showDownload) {
					downloadItem.setVisible(showDownload);
					changed = true;
				}
			}
	    	
	    	if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				
				boolean showCancel = downloadable && (audioCache != null && 
						audioCache.getStatus(currentUrl) == CacheStatus.DOWNLOADING);
				if (visible != showCancel) {
					cancelDownloadItem.setVisible(showCancel);
					changed = true;
				}
	    	}
	    	
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				
				// Delete depends only on whether the URL is cached, not on whether the item is
				// remote.
				boolean showDelete = audioCache.isCached(getCurrentUrl());
				if (visible != showDelete) {
					deleteItem.setVisible(showDelete);
					changed = true;
				}
			}		
		} else {
			// Without a cache or playlist, each item that is still visible is hidden, and only
			// those count as a change.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}	
		}
		
		if (changed)
			invalidateOptionsMenu();    	
    }
    
	/**
	 * Skips ids already present in the menu, so building it again does not add duplicate entries.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, titleId);
	}

	/**
	 * Builds the long-press menu for the play, pause and buttons views. Ids 11 to 19 map to the
	 * cases in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Add generic menu items
		if (audioCache != null && playlist != null) {
			AudioItem currentItem = playlist.getItem(currentTrack);
			boolean downloadable = (currentItem != null && currentItem.isRemote() && !audioCache.isCached(getCurrentUrl()));
			if (downloadable) {			
				if (downloadsEnabled && isDownloadable(getCurrentUrl())) {
					addMenuItem(menu, 11, 
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, 
							R.string.audio_context_menu_download);
				}
		    	
		    	if (isQueuedOrDownloading(getCurrentUrl())) {
		    		addMenuItem(menu, 13, 
		    				R.string.audio_context_menu_cancel_download);
		    	}
			
		    	String url = getCurrentUrl();
		    	CacheStatus status = CacheStatus.NONE;
				// The status is assigned inside the condition. Stream is offered for any status
				// other than STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or PAUSED, for example
				// NONE or QUEUED.
				boolean streamable = audioCache != null && ((status = audioCache.getStatus(url)) != CacheStatus.STREAMING) && 
				status != CacheStatus.DOWNLOADING && 
				status != CacheStatus.DOWNLOADED && 
				status != CacheStatus.PLAYING && 
				status != CacheStatus.PAUSED;
				if (streamable) {
					addMenuItem(menu, 14, 
							R.string.audio_context_menu_stream);
				}
		    	
		    	// isActiveTrack is true only with a bound service, so the short-circuit keeps
		    	// audioService non-null in these calls.
		    	if (isActiveTrack() && audioService.isPlaying())
		    		addMenuItem(menu, 16, 
		    				R.string.audio_context_menu_pause);
		    	
		    	if (isActiveTrack() && (audioService.isPlaying() || audioService.isPaused())) {		    		
		    		addMenuItem(menu, 17, 
		    				R.string.audio_context_menu_stop);
		    	}
			} else if (audioService != null) {
				if (!isActiveTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, 
							R.string.audio_context_menu_play);
				}
				if (isActiveTrack() && audioService.isPlaying())
		    		addMenuItem(menu, 16, 
		    				R.string.audio_context_menu_pause);
		    	if (isActiveTrack() && (audioService.isPlaying() || audioService.isPaused()))
		    		addMenuItem(menu, 17, 
		    				R.string.audio_context_menu_stop);				
			} else if (!isActiveTrack() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, 
						R.string.audio_context_menu_play);
			}

			// This uses the seekBar field directly, so rewind is offered only after the bar has
			// been found and moved past zero.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, 
						R.string.audio_context_menu_rewind);
			}
	    	
			if (audioCache.isCached(getCurrentUrl())) {
				addMenuItem(menu, 19, 
						R.string.audio_context_menu_delete);
			}				
		}				
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean ret = true;
		
        switch (item.getItemId()) {
        case 15: // play
        	// Play follows the preferred mode from preferences, while case 14 always streams.
        	playTrack(streamMode);
        	
			Analytics.sendEvent("Podcast Episode", "Play", "Podcast17341");    	
        	break;
        	
        case 12: // download
        	if (audioCache != null) {
        		// Downloads through the binder when bound; otherwise the same request goes as an
        		// intent. AUTOPLAY false means the cache receiver only marks the item DOWNLOADED
        		// when it finishes.
        		audioCache.download(getCurrentUrl(), false, false);
        	} else {
        		Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", 
        				null, 
        				getApplicationContext(), 
        				AudioCacheService.class);
        		intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", 
        				getCurrentUrl());
        		intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", 
        				false);
        		startService(intent);	
        	}
        	break;
        	
        case 11: // download and play
        	if (audioCache != null) {
        		// The download-and-play variant. In the intent fallback, AUTOPLAY true makes the
        		// cache receiver start playback once the file arrives.
        		audioCache.download(getCurrentUrl(), false, true);	
        	} else {
        		Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", 
        				null, 
        				getApplicationContext(), 
        				AudioCacheService.class);
        		intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", 
        				getCurrentUrl());
        		intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", 
        				true);
        		startService(intent);	
        	}
        	
			Analytics.sendEvent("Podcast Episode", "Play", "Podcast17341");    	
        	break;
        	
        case 13: // cancel download
        	if (audioCache != null) {
        		// Cancel needs a bound cache; there is no intent fallback, so nothing happens when
        		// unbound.
        		audioCache.cancelDownload(getCurrentUrl());
        	}
        	break;
        	
        case 19: // delete
        	if (audioCache != null) {
        		audioCache.delete(getCurrentUrl());
        	} else {
	        	Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", 
	    				null, 			
	    				getApplicationContext(), 
	    				AudioCacheService.class);
	    		intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", 
	    				getCurrentUrl());
	    		startService(intent);
        	}
        	break;
        	
        case 14: // stream
        	playTrack(PlayMode.STREAM);
        	
			Analytics.sendEvent("Podcast Episode", "Play", "Podcast17341");    	
        	break;
        	
        case 16: // pause
        	if (isActiveTrack()) {
        		pausePlayback();
        	}
        	break;
        	
    	case 17: // stop
    		// Stop is sent only when the service's playlist is this one, so it does not stop
    		// another playlist.
    		if (isActivePlaylist()) {
    			Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", 
        				null, 			
        				getApplicationContext(), 
        				AudioService.class);
	    		startService(intent);
    		}
    		break;
    		
    	case 18: // rewind
    		if (isActivePlaylist()) {
    			// isActivePlaylist ensures audioService is non-null here. The stored position is
    			// reset for the playlist's current item, which can differ from the shown track,
    			// and the bar is reset only when the shown track is the active one.
    			audioService.seekTo(0);
    			
    			if (audioCache != null && playlist != null) {
    				AudioItem playlistItem = playlist.getCurrentItem();
    				if (playlistItem != null)
    					audioCache.setPosition(playlistItem.getUri(), 0);
    			}
    			
    			if (getSeekBar() != null && isActiveTrack()) {		
    				seekBar.setProgress(0);
    				setCurrentTime("0:00");
    			}
    		}
    		break;
        	
        default:
           	ret = super.onContextItemSelected(item);
        }
        
        return ret;
	}

	/**
	 * Inflates the menu and keeps the four item references the update methods change later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
        
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        // Recreate the Share provider with latest data
        if (showShare) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	        	ShareActionProvider provider = 
	        		(ShareActionProvider)shareItem.getActionProvider();
	        	if (provider != null) {
	        		provider.setShareHistoryFileName("share_history.xml");
	        		
	        		// For example, title T with artist A, album B and a parseable date gives "T
	        		// (A, B, date) uri". With only a date it gives "T (date) uri". A date that
	        		// cannot be parsed adds nothing. If the playlist has no item at currentTrack,
	        		// the subject stays empty.
	        		String subject = "";
	        		String title = getTitle().toString();
	        		if (playlist != null) {
	        			AudioItem item = playlist.getItem(currentTrack);
	        			if (item != null) {
	        				String itemName = item.getTitle();
	        				String artistName = item.getArtist();
	        				String albumName = item.getAlbum();
	        				String releaseDate = item.getDate();
	        				
		        			boolean hasArtist = (artistName != null && artistName.length() > 0);
		        			boolean hasAlbum = (albumName != null && albumName.length() > 0);
		        			boolean hasReleaseDate = (releaseDate != null && releaseDate.length() > 0);
	        				if (hasArtist || hasAlbum || hasReleaseDate) {
	        					itemName += " ("; 
	        					if (hasArtist) {
	        						itemName += artistName;
	        						if (hasAlbum) {
	        							itemName += ", " + albumName;
	        						}
	        						if (hasReleaseDate) {
	        							Date d = DateParser.parse(releaseDate);
	        							if (d != null) {
		        							itemName += ", " + DateUtils.formatDateTime(this, 
		        									d.getTime(), 
		        									DateUtils.FORMAT_SHOW_DATE | 
		        									DateUtils.FORMAT_ABBREV_ALL);	        								
	        							}
	        						}
	        					} else if (hasAlbum) {
	        						itemName += albumName;
	        						if (hasReleaseDate) {
	        							Date d = DateParser.parse(releaseDate);
	        							if (d != null) {
		        							itemName += ", " + DateUtils.formatDateTime(this, 
		        									d.getTime(), 
		        									DateUtils.FORMAT_SHOW_DATE | 
		        									DateUtils.FORMAT_ABBREV_ALL);	        								
	        							}
	        						}
	        					} else if (hasReleaseDate) {
    								Date d = DateParser.parse(releaseDate);
    								if (d != null) {
	        							itemName += DateUtils.formatDateTime(this, 
	        									d.getTime(), 
            									DateUtils.FORMAT_SHOW_DATE | 
            									DateUtils.FORMAT_ABBREV_ALL);    							
    								}
    							}
	        					itemName += ")";
	        				}
	        				itemName += " ";
	        				itemName += item.getUri();
	        				subject = itemName;	        				
	        			}
	        		} else {
	        			subject = title;
	        		}
	        		
	        		Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
					provider.setShareIntent(shareIntent);
	        	}
	        }
        } else {
        	menu.removeItem(R.id.share);
        }
        
        ActionBarHelper.addCommonMenuItems(inflater, menu);
        
        return super.onCreateOptionsMenu(menu);
	}

    /**
     * True when the service is bound and plays the same playlist, whatever track it is on.
     */
    private boolean isActivePlaylist() {
		return (audioService != null && 
				playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Returns 0 when the seek bar view is missing, so play intents then start from the beginning.
     */
    private int getSeekPosition() {
    	return (getSeekBar() != null)
    	? seekBar.getProgress()
    	: 0;
    }

    /**
     * Helper method to play the current track.
     */
    void playTrack(PlayMode mode) {
        // Nothing happens without a playlist or a valid index. Assets and local files play
        // directly. Remote items that are not live streams need the cache: cached ones play,
        // STREAM mode streams, and otherwise a downloadable item is downloaded with autoplay.
        // Other items send nothing here.
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
        	if (audioService != null) {
        		// When the service is bound, it is given this playlist, refreshed and made active
        		// before the play intent arrives.
        		audioService.setPlaylist(playlist);
        		audioService.refreshPlaylist();
        		audioService.setActive(true);
        	}
        	
	    	AudioItem item = playlist.getItem(currentTrack);
	    	if (item != null) {	    		
	    		if (!item.isAsset() && !item.isLocalFile()) {
	    			if (!item.isLiveStream() && item.isRemote()) {
		    			if (audioCache != null) {
		    				if (audioCache.isCached(item.getUri())) {
				    			// File is in the cache so just play it
			    				Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", 
			    						null, 			
			    						getApplicationContext(), 
			    						AudioService.class);
			    				intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
			    				intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
			    				// The seek bar position becomes the starting point and is also
			    				// stored in the cache for the item.
			    				int seekTo = getSeekPosition();
			    				intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekTo);
			    				audioCache.setPosition(item.getUri(), seekTo);
	        					// A cached file is still labelled STREAMING if the service is
	        					// already streaming this same track; otherwise it is labelled
	        					// PLAYING.
	        					if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
	        						showStatus(CacheStatus.STREAMING);
	        					} else {
	        						showStatus(CacheStatus.PLAYING);
	        					}
								startAudioService(intent);
		    					
			    			} else if (mode == PlayMode.STREAM) {
			    				// Stream the file
			    				Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", 
			    						null, 			
			    						getApplicationContext(), 
			    						AudioService.class);
			    				intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
			    				intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
			    				int seekTo = getSeekPosition();
			    				intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekTo);
			    				audioCache.setPosition(item.getUri(), seekTo);
	        					// The mirror of the cached case: it shows PLAYING if the service
	        					// already plays this track from a local file, and STREAMING
	        					// otherwise.
	        					if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) {
	        						showStatus(CacheStatus.PLAYING);
	        					} else {
	        						showStatus(CacheStatus.STREAMING);
	        					}
								startAudioService(intent);
							} else if (isDownloadable(item.getUri())) {
								// Download
					    		String fromUri = item.getUri();	
								if (fromUri != null && fromUri.length() > 0) {
						    		// Downloading needs external storage; without it a toast is
						    		// shown and nothing starts. The seek position is stored first
						    		// so it is kept for the item.
						    		if (StorageChecker.isExternalStorageAvailable()) {
						    			audioCache.setPosition(item.getUri(), getSeekPosition());
						    			
						    			// download with true asks for playback after the download.
						    			// A false result means it could not start, and the user is
						    			// told.
						    			boolean result = audioCache.download(fromUri, false, true);
					    				if (!result) {
					    					Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					    				}        		
						    		} else {
						    			Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						    		}
					    		}	    				
			    			}
		    			} else {
		    				// A remote item cannot be played, streamed or downloaded without a
		    				// bound cache, so only an error toast is shown.
		    				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		    			}
	    			}
	    		} else {
	    			// Play the file directly
	    			Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", 
	    					null, 			
	    					getApplicationContext(), 
	    					AudioService.class);
    				intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
    				intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
    				// Asset and local-file plays also pass the seek position. The cache write is
    				// skipped when it is unbound, because playback does not need it here.
    				int seekTo = getSeekPosition();
    				intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekTo);
    				if (audioCache != null)
    					audioCache.setPosition(item.getUri(), seekTo);
					showStatus(CacheStatus.PLAYING);
		    		startAudioService(intent);	    			
	    		}
    		}
        }
    } 
    
	/**
	 * Passing true shows the pause button, hides play and routes taps on the buttons area to the
	 * pause listener; false does the reverse. Callers pass whether playback is running.
	 */
	void setPlayPauseVisible(boolean paused) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = (View)findViewById(R.id.buttons);
		
		if (buttonsView != null)
			buttonsView.setOnClickListener((paused) ? pauseClickListener : playClickListener);
		if (playButton != null) {
			playButton.setVisibility((paused) ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) { 
			pauseButton.setVisibility((paused) ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * False whenever no cache is bound. Otherwise it is true for every status except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING; for example, ERROR or CANCELLED allow a new download.
	 */
	private boolean isDownloadable(String uri) {
		boolean ret = false;
		
		if (audioCache != null) {
			CacheStatus result = audioCache.getStatus(uri);
			if (result != CacheStatus.QUEUED && 
					result != CacheStatus.DOWNLOADING &&
					result != CacheStatus.DOWNLOADED &&
					result != CacheStatus.PLAYING) {
				ret = true;
			}
		}
		
		return ret;
	}
    
	/**
	 * True only for QUEUED or DOWNLOADING, and false when no cache is bound.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean ret = false;
		
		if (audioCache != null) {
			CacheStatus result = audioCache.getStatus(uri);
			if (result == CacheStatus.QUEUED || 
					result == CacheStatus.DOWNLOADING) {
				ret = true;
			}
		}
		
		return ret;
	}    	
    
	/**
	 * Requires a bound service playing this playlist at exactly the shown index. Pause, stop and
	 * blink decisions depend on it.
	 */
	private boolean isActiveTrack() {
		return (audioService != null && 
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.getTrackIndex() == currentTrack);
	}
    
	/**
	 * Null and empty URIs never match, even when no track is loaded.
	 */
	final boolean isCurrentTrack(String fileUri) {
		return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUrl()));
	}
	
    final void pausePlayback() {
    	// Send the pause command    
    	if (isActiveTrack()) {
    		// The cache is marked PAUSED before the pause intent is sent, so the stored status
    		// changes even if no broadcast follows.
    		if (audioCache != null)
    			audioCache.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
    		
	    	Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PAUSE", 
					null, 			
					getApplicationContext(), 
					AudioService.class);
			startService(intent);	
    	}    	
    }
    
    final void showCacheStatus(String fileUri) {
    	// Without a bound cache the status text is left as it was.
    	if (audioCache != null) {
    		final CacheStatus cacheStatus = audioCache.getStatus(fileUri);
    		showStatus(cacheStatus);
    	}    	
    }
    
    final String getCurrentUrl() {
    	AudioItem item = (playlist != null) ? playlist.getItem(currentTrack) : null;
    	return (item != null) ? item.getUri() : "";
    }

    /**
     * A stored position of 0 puts the seek bar and time text back at the start.
     */
    final void showCachedPosition(String fileUri) {
    	if (audioCache != null) {
    		int seekPosition = audioCache.getPosition(fileUri);
    		// A missing seek bar also resets, and resetProgress still sets the time text. Without
    		// a bound cache nothing changes.
    		if (seekPosition > 0 && getSeekBar() != null) {
    			seekBar.setProgress(seekPosition);
				String currentText = TimeFormatter.formatMillis(seekPosition);
				setCurrentTime(currentText);
    		} else {
    			resetProgress();
    		}    		
    	}
    }
    
    private void setTotalTime(String text) {
    	if (totalTimeView == null)
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	if (totalTimeView != null) {
    		totalTimeView.setText(text);
    	}    	
    }

    final void setCurrentTime(String text) {
    	if (currentTimeView == null)
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	if (currentTimeView != null) {
    		currentTimeView.setText(text);
    	}
    }

    /**
     * Zeroes out the current display time and seekbar.
     */
    final void resetProgress() {
    	if (seekBar == null)
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	
    	if (seekBar != null)
	    	seekBar.setProgress(0);		
    	setCurrentTime("0:00");
    }

    /**
     * Syncs the seekbar and the time display with the audio service.
     */
    final void syncSeekBar() {    	
        // The seek bar is always looked up again here, unlike getSeekBar, so the reference is
        // refreshed after onStop clears it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
    	
    	if (seekBar == null || audioService == null)
    		return;
    	
    	// The same test as isActiveTrack: this playlist in the service, at the shown index.
    	boolean hasTrackSelected = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.getTrackIndex() == currentTrack);    	
    	
		// Only a prepared player on the shown track supplies live values. The duration becomes
		// both the bar max and the total time, and the position becomes the progress, all in
		// milliseconds.
		if (audioService.isPrepared() && hasTrackSelected) {
			seekBar.setMax(audioService.getDuration());
			
			int currentPosition = audioService.getPosition();
			if (currentPosition > 0) {
				seekBar.setProgress(currentPosition);
				String currentText = TimeFormatter.formatMillis(currentPosition);
				setCurrentTime(currentText);
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int totalSeconds = audioService.getDuration();
			if (totalSeconds > 0) {
				String totalText = TimeFormatter.formatMillis(totalSeconds);
				setTotalTime(totalText);
			} else {
				setTotalTime("0:00");
			}	    				
	
			// Start the progress updater
			if (audioService.isPlaying()) {
				// While playing, seekUpdater is posted once after one second.
				seekBar.postDelayed(seekUpdater, 1000);
			}
		} else {
			// Otherwise the bar shows the position saved in the cache for the shown track. With no
			// cache or item, it is set to zero but the time text is left unchanged.
			AudioItem playlistItem = (playlist != null)
			? playlist.getItem(currentTrack)
			: null;
			if (audioCache != null && playlistItem != null) {
				int currentPosition = audioCache.getPosition(playlistItem.getUri());
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					String currentText = TimeFormatter.formatMillis(currentPosition);
					setCurrentTime(currentText);
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}
		
		// A new listener is attached on every sync, replacing the previous one.
		seekBar.setOnSeekBarChangeListener(new EpisodeSeekListener(this));
		
		// The pause button shows only when the service is playing this exact track.
		setPlayPauseVisible((audioService.isPlaying() && hasTrackSelected));
    }

    final void startTimeBlink() {
    	if (progressTicker != null)
    		progressTicker.start();
    }
    
    /**
     * The ticker is stopped even before the time view has been found. The time is then forced
     * visible so a blink cannot leave it hidden.
     */
    final void stopTimeBlink() {
		if (progressTicker != null)
        	progressTicker.stop();
		if (currentTimeView != null)
        	currentTimeView.setVisibility(View.VISIBLE);
    }
    
    final void setStatusText(String text) {
    	if (statusView == null)
    		statusView = (TextView)findViewById(R.id.status_text);
    	
    	if (statusView != null) {
    		statusView.setText(text);
    	}    	
    }
    
    /**
     * STOPPED and READY clear the text instead of showing a label. Every other status shows its
     * label.
     */
    final void showStatus(CacheStatus status) {
    	if (statusView == null)
    		statusView = (TextView)findViewById(R.id.status_text);
    	
    	if (statusView != null) {
    		// Hide status when stopped or ready
    		if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
    			statusView.setText("");
    		} else {
    			statusView.setText(status.getLabel(this));
    		}
    	}
    }
    
    @Override
	public void onBackPressed() {
        // The tracker is told before finish, so it sees the back press while the activity is still
        // running.
        LifecycleTracker.onBackPressed(this);
        
        finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	
    	switch (id) {
    	case 0:
    		// Dialog 0 is built by DialogFactory; any other id goes to the superclass.
    		dialog = DialogFactory.createDialog(this);
    		break;
    	default:
    		dialog = super.onCreateDialog(id);
    	}
    	    	
    	return dialog;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets the layout and wires the controls once. Binding, receivers and playlist loading
        // happen in onStart, because onStop undoes them on every stop.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast17341);
        Analytics.init(this);
        
		TextView statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null) {
			// A parse failure is ignored, and the status text keeps its default color.
			try {
				statusView.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException e) {}            		
		}    	
        
		// Play, pause and the buttons area all open the same context menu on a long press. The
		// click listeners chosen here are later swapped by setPlayPauseVisible.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);	
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = (View)findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
    	
    	if (iconIndex == -1) {
    		// The activity index is looked up once per instance and used for the action bar title
    		// and the analytics labels.
    		iconIndex = ActionBarHelper.findActivityIndex(this, "com.mivorio.dev295341.app292358.Podcast17341");
    	}
    	ActionBar ab = getSupportActionBar();
        if (ab != null) {
        	ActionBarHelper.setHomeButton(ab, true, 
        			resourceLookup.getDrawableId(this, "button_grid"));
        	if (iconIndex >= 0) {
        		ActionBarHelper.setTitle(ab, ActionBarHelper.getActivityTitle(this, iconIndex));
        	} else {
        		ActionBarHelper.setTitle(ab, getString(R.string.app_name));
        	}
        }

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
        	BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17341_background_image);
        }
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
	        backgroundFrosting.setBackgroundColor(2134061875);
        }
        
        // The saved track index is restored under the same "Track" key that onSaveInstanceState
        // writes.
        if (savedInstanceState != null) {
        	currentTrack = savedInstanceState.getInt("Track");
        	if (playlist != null && currentTrack != -1) {
        		loadTrack(currentTrack);
        	}
        }
        
        // Try and load a track from the Intent
        if (playlist != null && currentTrack == -1) {
        	Intent i = getIntent();
        	if (i != null) {
        		int track = i.getIntExtra("TRACK_INDEX", -1);
        		playlist = Podcast17341_PlaylistManager.getCurrentPlaylist();
        		loadTrack(track);
        	}
        }
        
        LifecycleTracker.onCreate(this);
        
        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
    @Override
    protected void onDestroy() {
    	LifecycleTracker.onDestroy(this);
    	
    	// The blink ticker is stopped so it does not keep running after the activity is gone.
    	stopTimeBlink();
    	
    	super.onDestroy();
    	
		// Both drawables are dropped after destruction so the image view no longer holds the
		// background bitmap.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);			
			backgroundImage = null;
		}
    }

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes later getIntent calls, such as in onStart, see the new request.
			setIntent(intent);
			
			Playlist playlist = Podcast17341_PlaylistManager.getCurrentPlaylist();
			// The playlist is replaced only when the manager has one, and a track is loaded only
			// when TRACK_INDEX is present.
			if (playlist != null)
				this.playlist = playlist;
	    	
	    	int track = intent.getIntExtra("TRACK_INDEX", -1);
	    	if (track != -1) {
	    		loadTrack(track);
	    	}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
        case R.id.stop:
    		if (isActivePlaylist()) {
    			Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", 
        				null, 			
        				getApplicationContext(), 
        				AudioService.class);
	    		startService(intent);
    		}
			break;
			
        case R.id.preferences: 
        	startActivity(new Intent(this, PodcastPreferences.class));
        	break;

        case R.id.download:        	
        	if (audioCache != null) {
        		audioCache.download(getCurrentUrl(), false, false);
        	} else {
        		Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", 
        				null, 
        				getApplicationContext(), 
        				AudioCacheService.class);
        		intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", 
        				getCurrentUrl());
        		intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", 
        				false);
        		startService(intent);	
        	}
        	break;
        	
        case R.id.cancel_download:
        	if (audioCache != null) {
        		audioCache.cancelDownload(getCurrentUrl());
        	}
        	break;
        	
        case R.id.goto_current_track:
    		if (playlist != null) {
    			// The shown episode jumps to the playlist's current index, or a toast explains why
    			// it cannot.
    			int newTrack = playlist.getCurrentIndex();
    			if (newTrack != -1) {
    	    		loadTrack(newTrack);
    			} else {
    				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    			}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}	
    		break;
    		
        case R.id.rewind:    		
    		if (isActivePlaylist()) {
    			// The same rewind as context item 18: the service seeks to 0 and the cached
    			// position resets, and the bar clears only for the active track.
    			audioService.seekTo(0);
    			
    			if (audioCache != null && playlist != null) {
    				AudioItem playlistItem = playlist.getCurrentItem();
    				if (playlistItem != null)
    					audioCache.setPosition(playlistItem.getUri(), 0);
    			}
    			
    			if (getSeekBar() != null && isActiveTrack()) {		
    				seekBar.setProgress(0);
    				setCurrentTime("0:00");
    			}
    		}
    		break;
    		
    	case R.id.delete:
           	if (audioCache != null) {
        		audioCache.delete(getCurrentUrl());
        	} else {
	        	Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", 
	    				null, 			
	    				getApplicationContext(), 
	    				AudioCacheService.class);
	    		intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", 
	    				getCurrentUrl());
	    		startService(intent);
        	}
           	break;
            
        default:
	        // The shared action bar items are tried first. Only unhandled items reach the
	        // superclass.
	        ret = ActionBarHelper.handleMenuItem(this, item);
	        if (!ret)
	        	ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}    

    @Override
    protected void onPause() {
    	LifecycleTracker.onPause(this);    	
    	
    	super.onPause();
    }

	@Override
	protected void onRestoreInstanceState(Bundle state) {		
		super.onRestoreInstanceState(state);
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
		// The track index lets a recreated activity reload the same episode.
		outState.putInt("Track", currentTrack);
	}

	@Override
	protected void onStart() {
        // Order matters: the playlist is loaded and the track shown first, then the services are
        // bound and the receivers registered, and finally the seek bar is synced with whatever
        // service is already bound.
        super.onStart();
                            
        LifecycleTracker.onStart(this);
        
        if (playlist == null) {
        	playlist = Podcast17341_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast17341_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
        	// A track already chosen, from an earlier load or saved state, wins over the intent's
        	// TRACK_INDEX.
        	if (currentTrack != -1) {
        		loadTrack(currentTrack);
        	} else {
        		Intent intent = getIntent();
        		if (intent != null) {
        	    	int track = intent.getIntExtra("TRACK_INDEX", -1);
        	    	if (track != -1)
        	    		loadTrack(track);
        		}
        	}
        }
        
    	// The play mode is read on every start, so preference changes apply when returning to the
    	// screen.
    	streamMode = PodcastPreferences.getPlayMode(this);        
        
    	// Bind service if necessary
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService, so a repeated onStart before the connection
            // arrives does not bind a second time.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", 
            		null, 
            		getApplicationContext(), 
            		AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", 
            		null, 
            		getApplicationContext(), 
            		AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for state changes for the audio service
        if (audioServiceReceiver == null) {
	        // Each receiver is registered only while its field is null. onStop unregisters it and
	        // nulls the field, so every start registers it exactly once.
	        IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new Podcast17341_Episode$AudioServiceReceiver(this);
	        if (audioServiceReceiver != null) {
	        	registerReceiver(audioServiceReceiver, filter);
	        }
        }

        // Listen for events from the file download service			
        if (fileDownloaderReceiver == null) {
        	// The downloader filter includes DOWNLOADED, which the downloader receiver does not
        	// handle.
        	IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.FileDownloader.broadcast.DOWNLOADED");
        	filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS");
        	filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	fileDownloaderReceiver = new Podcast17341_Episode$FileDownloaderReceiver(this);
        	if (fileDownloaderReceiver != null) {
        		registerReceiver(fileDownloaderReceiver, filter);
        	}
        }
        
        // Listen for events from the audio cache service			
        if (cacheReceiver == null) {
        	// The cache filter lists exactly the eight actions that the cache receiver handles.
        	IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
        	filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
        	filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING");
        	filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
        	filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
        	filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
        	filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	cacheReceiver = new Podcast17341_Episode$AudioCacheServiceReceiver(this);
        	if (cacheReceiver != null) {
        		registerReceiver(cacheReceiver, filter);
        	}        	
        }
        
        // Synch with audioService
        syncSeekBar();
	    
		Analytics.trackScreen(this, "Podcast Episode");
    }

	@Override
	protected void onStop() {
    	// Cleanup runs in the reverse order of onStart: save, unbind, unregister, then drop cached
    	// views.
    	super.onStop();

        // Persist the cache
        if (audioCache != null) {
        	// The cache is saved under the same file name that the cache receiver's LOADED check
        	// looks for. With no bound cache, the save is sent as an intent.
        	audioCache.saveCache("Podcast17341_cache.dat");
        } else {
        	Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.SAVE_CACHE", 
    				null, 			
    				getApplicationContext(), 
    				AudioCacheService.class);
    		intent.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", "Podcast17341_cache.dat");
    		startService(intent);	
        }
    	
    	// A pending bind also gets unbound, and both flags and the reference are cleared so the
    	// next onStart binds again.
    	if (serviceBound || serviceBinding) {
    		unbindService(audioConnection);
    		serviceBound = false;
    		serviceBinding = false;
            audioService = null;
    	}
    	if (cacheBound || cacheBinding) {
    		unbindService(cacheConnection);
    		cacheBound = false;
    		cacheBinding = false;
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
    	
    	// Cleared so the next lookup finds the views again. syncSeekBar looks up the seek bar each
    	// time anyway.
    	statusView = null;
    	seekBar = null;

    	LifecycleTracker.onStop(this);
    	
		Analytics.endSession(this);
    }
	
	/**
	 * Posted by syncSeekBar one second after a sync while the service is playing.
	 */
	Runnable seekUpdater = new EpisodeProgressUpdater(this);

}
