/*
 * Screen for one episode of the podcast's current playlist: it shows the item's title, date,
 * description and artist, play and pause buttons, a seek bar, and a status line fed by the cache
 * and player services. onStart picks up the playlist, binds AudioService and AudioCacheService and
 * registers the three receivers. onStop saves the cache file, unbinds and unregisters, so services
 * and receivers are live only between those calls. Service callbacks, receivers and nested
 * listeners all work on the same package-visible fields (playlist, trackIndex, audioService,
 * cacheService, seekBar). Playback starts either by sending PLAY to AudioService or by asking the
 * cache service to download with autoplay, after which the cache receiver starts playing.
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

public class Podcast17335_Episode extends SherlockActivity {
	
	private ImageView backgroundImage;
	/**
	 * This podcast screen's index among the app's activities, used for the action-bar title and
	 * analytics labels; -1 until onCreate looks it up, and a negative result makes the title fall
	 * back to app_name.
	 */
	int titleResId = -1;
	/**
	 * Playlist index of the shown episode, where -1 means none. showTrack sets it once the item
	 * exists, and onCreate restores it from the "Track" entry.
	 */
	int trackIndex = -1;
	private TextView statusText;
	/**
	 * Static, so it holds for every instance. When false, onPrepareOptionsMenu hides the download,
	 * cancel and delete items, and the context menu leaves out the download choices.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = false;
	
	/**
	 * Playlist that trackIndex refers to; null until it comes from the playlist manager or is
	 * adopted from the audio service.
	 */
	Playlist playlist;
	
	/**
	 * Options-menu items kept from onCreateOptionsMenu so their visibility can change later
	 * without a Menu; each is null before the menu is first created, and every user checks for
	 * that.
	 */
	private MenuItem gotoTrackItem;
	
	private MenuItem downloadItem;
	
	private MenuItem cancelDownloadItem;
	
	private MenuItem deleteItem;
	
	/**
	 * Decides how the play button starts remote episodes; STREAM until onStart reads the
	 * preference.
	 */
	PlayMode playMode = PlayMode.STREAM;
	
	private static ResourceLookup resourceHelper = new ResourceLookup();
	
	/**
	 * Created with the activity and used by the cache receiver for the delayed status reset after
	 * a delete.
	 */
	final Handler handler = new Handler();
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView totalTimeText;
	SeekBar seekBar;
	TextView currentTimeText;
	
	AudioService audioService;
	/**
	 * The bound flag is set by the connection callback and the binding flag when bindService is
	 * called; onStop checks both, so a bind that is still pending is released too.
	 */
	boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	
	AudioCacheService cacheService;
	boolean cacheServiceBound = false;
	/**
	 * Same pair of flags for the cache service, cleared together in onStop.
	 */
	private boolean cacheServiceBinding = false;
	boolean seeking;

	/**
	 * Download progress bar, looked up on first use by the receivers that share it.
	 */
	ProgressBar downloadProgress;
	
	/**
	 * The byte argument is ignored by both listener constructors.
	 */
	private PlayClickListener3 playClickListener = new PlayClickListener3(this, (byte) 0);
	private PauseClickListener2 pauseClickListener = new PauseClickListener2(this, (byte) 0);
	
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new AudioConnection(this);
    /**
     * Each connection is a single object reused across starts, so the unbindService call in onStop
     * gets the same instance that bindService got.
     */
    private ServiceConnection cacheConnection = new CacheConnection(this);
    
    /**
     * Built around ProgressCallback, which toggles the elapsed-time visibility; startTimeBlink
     * starts it on pause, and stopTimeBlink and onDestroy stop it.
     */
    private ProgressTimer progressAnimator = new ProgressTimer(new ProgressCallback(this));
    /**
     * Posted on the seek bar 1000 ms ahead by updateSeekBar, and by itself while the player keeps
     * playing.
     */
    Runnable progressUpdater = new ProgressTask(this);
    
    /*
     * Intent receivers.
     */
    private Podcast17335_Episode$AudioCacheServiceReceiver cacheReceiver;
    /**
     * Receivers are created and registered in onStart only while null, and unregistered and set to
     * null in onStop, so each is registered at most once per start.
     */
    private Podcast17335_Episode$AudioServiceReceiver audioReceiver;
    private Podcast17335_Episode$FileDownloaderReceiver downloaderReceiver;
	
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LifecycleTracker.onResume(this);
	}
	
    /**
     * Called when the activity is first created. This is where you should do all of your normal static
     * set up: create views, bind data to lists, and so on. This method is passed a Bundle object
     * containing the activity's previous state, if that state was captured. Always followed by onStart().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below.
        setContentView(R.layout.podcast_episode_podcast17335);
    	Analytics.init(this);
        
    	TextView textView;
    	textView = (TextView) findViewById(R.id.status_text);
    	if (textView != null) {
    		int color;
    		try {
    			// A parse failure is caught and leaves the status text in its layout color.
    			color = ColorParser.parseColor("#bebebe");
    			textView.setTextColor(color);
        	} catch (IllegalArgumentException e) {
        	}
    	}

        // Each button is wired once and registered for a context menu, so a long press on play,
        // pause or the button area opens the menu built in onCreateContextMenu.
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(playClickListener);
        	registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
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
        if (titleResId == -1) {
            // Found by this podcast's activity class name.
            titleResId = ActionBarHelper.findActivityIndex(this, "com.mivorio.dev295341.app292358.Podcast17335");
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	ActionBarHelper.setHomeButton(actionBar, true, resourceHelper.getDrawableId(this, "button_grid"));

        	if (titleResId >= 0) {
                ActionBarHelper.setTitle(actionBar, ActionBarHelper.getActivityTitle(this, titleResId));
        	}
        	else {
        		ActionBarHelper.setTitle(actionBar, this.getString(R.string.app_name));
        	}
        }

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
    	    BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17335_background_image);
        }
        
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
        	frostingView.setBackgroundColor(2134061875);
        }
        
    	// The restored index is kept in trackIndex, and onStart shows it once the playlist is
    	// loaded.
    	if (savedInstanceState != null) {
        	trackIndex = savedInstanceState.getInt("Track");

        	if (playlist != null && trackIndex != -1) {
        		showTrack(trackIndex);
        	}
    	}

    	if (playlist != null) {
    		if (trackIndex == -1) {
		    	Intent intent = getIntent();
		    	if (intent != null) {
		    		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		    		
				    playlist = Podcast17335_PlaylistManager.getCurrentPlaylist();
				    showTrack(trackIndex);
			    }
    		}
    	}
        LifecycleTracker.onCreate(this);
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
    /**
     * Indicates that the activity was previously stopped from being visible to the user, but is now become
     * visible. Always followed by onResume(). 
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);

        // The playlist manager supplies the playlist only while the field is null; one set by
        // onNewIntent or by the audio connection is kept.
        if (playlist == null) {
		    playlist = Podcast17335_PlaylistManager.getCurrentPlaylist();
	        playlist = Podcast17335_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
        	// A known index, restored or set earlier, wins over the TRACK_INDEX extra of the
        	// launching intent.
        	if (trackIndex != -1) {
        		showTrack(trackIndex);
        	} else {
		    	Intent intent = getIntent();
		    	if (intent != null) {
		    		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

		    		if (trackIndex != -1) {
		    			showTrack(trackIndex);
		    		}
			    }
        	}
        }

        // Read on every start, so a change made on the preferences screen applies when the user
        // comes back.
        playMode = PodcastPreferences.getPlayMode(this);

        // The binding flag stops a second bindService while the first connection is still pending.
        if (!audioServiceBound && !audioServiceBinding) {
    		audioServiceBinding = true;

    		// BIND_AUTO_CREATE creates the service if it is not running; the START action carries
    		// player type 2.
    		Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, this.getApplicationContext(), AudioService.class);
    		intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
        	cacheServiceBinding = true;
        	
        	Intent cacheIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Podcast17335_Episode$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				this.registerReceiver(audioReceiver, audioIntentFilter);
			}
		}
        if (downloaderReceiver == null) {
			IntentFilter downloaderIntentFilter = new IntentFilter("com.mivorio.dev295341.app292358.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    downloaderReceiver = new Podcast17335_Episode$FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				this.registerReceiver(downloaderReceiver, downloaderIntentFilter);
			}
		}
        if (cacheReceiver == null) {
			IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING");
			cacheIntentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        cacheReceiver = new Podcast17335_Episode$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				this.registerReceiver(cacheReceiver, cacheIntentFilter);
			}
		}

        // Syncs the seek bar with a player that is already bound. On the first start audioService
        // is still null, so only the bar lookup happens, and the audio connection calls
        // updateSeekBar again once it connects.
        updateSeekBar();
		
        Analytics.trackScreen(this, "Podcast Episode");
    }
    
	/**
	 * Indicates that the activity is about to be destroyed and removed from memory.
	 * Always preceded by onStop(). 
	 */
	@Override
	protected void onDestroy() {
   		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		if (progressAnimator != null) {
			// Stops the blink timer that startTimeBlink may have started.
			progressAnimator.stop();
		}
		
		if (backgroundImage != null) {
			// Drops the image and background drawables from the view before dropping the view
			// itself.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Indicates that the activity is no longer visible to the user. This occurs
	 * if the activity is being destroyed, another activity is being resumed,
	 * or an existing activity is being brought back into the foreground.
	 * Always followed by either onStart() (which brings the activity back to
	 * life) or onDestroy() (if the activity is never resumed).
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// The cache is saved to the same file name that the cache connection requests. When the
		// service is unbound, a SAVE_CACHE intent with that name is sent instead, which starts the
		// service if needed.
		if (cacheService != null) {
			cacheService.saveCache("Podcast17335_cache.dat");
		} else {
			Intent cacheIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
			cacheIntent.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", "Podcast17335_cache.dat");
			startService(cacheIntent);
		}

		// Unbinding also covers a bind that is still pending, since bindService was already
		// called; flags and references are cleared so onStart binds again.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioConnection);
			
			audioServiceBound = false;
	        audioServiceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			
			cacheServiceBound = false;
	        cacheServiceBinding = false;
			cacheService = null;
		}
        // Receivers are unregistered here to match their registration in onStart, so broadcasts no
        // longer reach a stopped screen.
        if (audioReceiver != null) {
        	unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        if (downloaderReceiver != null) {
        	unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
        	unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
        }
        
		// Dropped view references are found again on next use by setStatusText, showStatus,
		// getSeekBar and updateSeekBar.
		statusText = null;
		seekBar = null;
        LifecycleTracker.onStop(this);
    	Analytics.endSession(this);
	}

	@Override
	public void onBackPressed() {
   		LifecycleTracker.onBackPressed(this);
   		finish();
	}
	
	/**
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
        // Play uses the preferred play mode; Stream forces streaming even when the preference is
        // to download.
        case ID_CONTEXT_MENU_PLAY:
        {
    		startPlayback(playMode);
        	Analytics.sendEvent("Podcast Episode", "Play", "Podcast17335");
        	break;
        }
        case ID_CONTEXT_MENU_STREAM:
        {
    		startPlayback(PlayMode.STREAM);
        	Analytics.sendEvent("Podcast Episode", "Play", "Podcast17335");
        	break;
        }
        case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
        {
    		// Bound or not, the request names the current track URI. Because AUTOPLAY is true, the
    		// cache receiver starts playback once the download or an existing cached copy is
    		// reported.
    		if (cacheService != null) {
    			cacheService.download(getCurrentUri(), false, true);
    		} else {
	        	Intent cacheIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	        	cacheIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUri());
	        	cacheIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
	        	startService(cacheIntent);
    		}
        	Analytics.sendEvent("Podcast Episode", "Play", "Podcast17335");
        	break;
        }
        case ID_CONTEXT_MENU_DOWNLOAD:
        {
    		if (cacheService != null) {
    			cacheService.download(getCurrentUri(), false, false);
    		} else {
	        	Intent cacheIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	        	cacheIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUri());
	        	cacheIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
	        	startService(cacheIntent);
    		}
        	break;
        }
        case ID_CONTEXT_MENU_DELETE_FROM_CACHE:
        {
    		if (cacheService != null) {
    			cacheService.delete(getCurrentUri());
    		} else {
	        	Intent cacheIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
	        	cacheIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUri());
	        	startService(cacheIntent);
    		}
        	break;
        }
        case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
        {
    		// Unlike download and delete, cancel goes only through the bound service.
    		if (cacheService != null) {
    			cacheService.cancelDownload(getCurrentUri());
    		}
        	break;
        }
        case ID_CONTEXT_MENU_PAUSE:
        {
        	// Pause acts only when the player is on this screen's playlist at this track.
        	if (isCurrentTrackActive()) {
        		pausePlayback();
        	}
        	break;
        }
        case ID_CONTEXT_MENU_STOP:
        {
        	// Stop and rewind only need the player to hold this playlist, whatever track it is on.
        	if (isPlaylistActive()) {
        		Intent stopIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
        		startService(stopIntent);
        	}
        	break;
        }
        case ID_CONTEXT_MENU_REWIND:
        {
        	if (isPlaylistActive()) {
        		// isPlaylistActive makes sure audioService is non-null here. The stored position
        		// is reset for the playlist's current item, which may differ from the shown track.
        		audioService.seekTo(0);

        		if (this.cacheService != null && this.playlist != null) {
        			AudioItem currentItem = playlist.getCurrentItem();
        			if (currentItem != null) {
        				this.cacheService.setPosition(currentItem.getUri(), 0);
        			}
            	}

        		// The visible bar is zeroed only when it shows the track that is playing.
        		if (getSeekBar() != null && isCurrentTrackActive()) {
        			seekBar.setProgress(0);
                	setCurrentTimeText("0:00");
        		}
        	}
        	break;
        }
        default:
        {
        	// Unknown ids go to the base class, whose result is returned.
        	return super.onContextItemSelected(item);
        }
        }
		return true;
	}

	/**
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Only the header is added until both the cache service and the playlist are available.
		if (cacheService != null && playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			// Downloadable here means a remote item that is not yet in the cache; local and cached
			// items take the plain play branch.
			boolean isDownloadable = (currentItem != null) && currentItem.isRemote() && !cacheService.isCached(getCurrentUri());

			if (isDownloadable) {
				// isDownloadable(uri) further rules out tracks that are queued, downloading,
				// downloaded or playing.
				if (downloadEnabled && isDownloadable(getCurrentUri())) {
					addMenuItem(menu, ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, ID_CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, ID_CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				
				String fromUri = getCurrentUri();
				boolean canStream = false;
				if (cacheService != null) {
					CacheStatus status = cacheService.getStatus(fromUri);
					// Streaming is offered only when the cache status is none of STREAMING,
					// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED; for example QUEUED or NONE still
					// offer it.
					canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
				}
				if (canStream) {
    				addMenuItem(menu, ID_CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
				}
				
	        	// isCurrentTrackActive is evaluated first, so audioService is non-null whenever
	        	// its methods are called here.
	        	if (isCurrentTrackActive() && audioService.isPlaying()) {
		            addMenuItem(menu, ID_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
	        	}
	        	if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
		            addMenuItem(menu, ID_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
	        	}
			} else {
	        	if (audioService != null) {
		        	if (!isCurrentTrackActive() || !audioService.isPlaying()) {
		                addMenuItem(menu, ID_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
		        	}
		        	if (isCurrentTrackActive() && audioService.isPlaying()) {
			            addMenuItem(menu, ID_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
		        	}
		        	if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
			            addMenuItem(menu, ID_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
		        	}
	        	} else {
		        	// With no player bound, isCurrentTrackActive is false, so the test
		        	// short-circuits and Play is added without touching audioService.
		        	if (!isCurrentTrackActive() || !audioService.isPlaying()) {
		                addMenuItem(menu, ID_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
		        	}
	        	}
			}
        	// Rewind appears only when the bar is past the start.
        	if (seekBar != null && seekBar.getProgress() > 0) {
        		addMenuItem(menu, ID_CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
        	}	        	
        	// Delete is offered for cached tracks whichever branch ran above.
        	if (cacheService.isCached(getCurrentUri())) {
        		addMenuItem(menu, ID_CONTEXT_MENU_DELETE_FROM_CACHE, R.string.audio_context_menu_delete);
        	}
		}
	}
	
	/**
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
	    switch(id) {
	    // DIALOG_ABOUT builds the about dialog here, and onPrepareDialog prepares it again each
	    // time it is shown.
	    case DIALOG_ABOUT:
	        dialog = DialogFactory.createDialog(this);
	        break;
	    default:
	        dialog = super.onCreateDialog(id);
	    }
	    return dialog;
	}

	/**
	 * Initialize the contents of the Activity's standard options menu.
	 * You should place your menu items in to <var>menu</var>.
	 * 
	 * <p>This is only called once, the first time the options menu is
	 * displayed.  To update the menu every time it is displayed, see
	 * {@link #onPrepareOptionsMenu}.
	 * 
	 * <p>The default implementation populates the menu with standard system
	 * menu items.  These are placed in the {@link Menu#CATEGORY_SYSTEM} group so that
	 * they will be correctly ordered with application-defined menu items.
	 * Deriving classes should always call through to the base implementation.
	 * 
	 * <p>You can safely hold on to <var>menu</var> (and any items created
	 * from it), making modifications to it as desired, until the next
	 * time onCreateOptionsMenu() is called.
	 * 
	 * <p>When you add items to the menu, you can implement the Activity's
	 * {@link #onOptionsItemSelected} method to handle them there.
	 * 
	 * @param menu The options menu in which you place your items.
	 * 
	 * @return You must return true for the menu to be displayed;
	 *         if you return false it will not be shown.
	 * 
	 * @see #onPrepareOptionsMenu
	 * @see #onOptionsItemSelected
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The items are kept so that updateMenuItems and onPrepareOptionsMenu can change their
		// visibility later.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

	    MenuItem item;
		if (shareEnabled) {
	    	item = menu.findItem(R.id.share);
	    	if (item != null) {
	    		ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
	            if (shareProvider != null) {
	                shareProvider.setShareHistoryFileName("share_history.xml");

	                // The shared text is built from the shown track: its title, then artist, album
	                // and date in parentheses when present, then the URI. Example: title T, artist
	                // A, no album and a readable date D give "T (A, formatted D) uri".
	                String nowPlaying = "";
	            	String currentText = getTitle().toString();
	                if (this.playlist != null) {
	        			AudioItem currentItem = playlist.getItem(trackIndex);
	        			if (currentItem != null) {
			    			String title = currentItem.getTitle();
			    			String artist = currentItem.getArtist();
			    			String album = currentItem.getAlbum();
			    			String date = currentItem.getDate();
			    			
			    			boolean hasArtist = artist != null && artist.length() > 0;
			    			boolean hasAlbum = album != null && album.length() > 0;
			    			boolean hasDate =  date != null && date.length() > 0;
			    			
			    			if (hasArtist || hasAlbum || hasDate) {
			    				title += " (";
			    				if (hasArtist) {
			    					title += artist;
			    					if (hasAlbum) {
			    						title += ", " + album;
			    					}
			    					if (hasDate) {
			    						Date d = DateParser.parse(date);
			    						if (d != null) {
			    							title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			    						}
			    					}
			    				} else if (hasAlbum) {
			    					title += album;
			    					if (hasDate) {
			    						Date d = DateParser.parse(date);
			    						if (d != null) {
			    							title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			    						}
			    					}
			    				}
			    				// A date with no artist or album goes in without a leading comma;
			    				// a date DateParser cannot read is left out.
			    				if (hasDate && !hasArtist && !hasAlbum) {
			    					Date d = DateParser.parse(date);
			    					if (d != null) {
			    						title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			    					}
			    				}
			    				title += ")";
			    			}
		    				title += " ";
		    				title += currentItem.getUri();
		    				nowPlaying = title;
			    		}
	                } else {
	                	// Without a playlist the activity title is shared; with a playlist but no
	                	// item at trackIndex the text stays empty.
	                	nowPlaying = currentText;
	                }
	                
	                Intent shareIntent = new Intent(Intent.ACTION_SEND);
	                shareIntent.setType("text/plain");
	                // The text is wrapped in the listening_to string and sent as plain text.
	                String shareSubject = this.getString(R.string.listening_to, nowPlaying);
	                shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
	                shareProvider.setShareIntent(shareIntent);
	            }
	    	}
		} else {
	    	menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.addCommonMenuItems(inflater, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * This hook is called whenever a new intent is delivered to an activity already launched.
	 * Callers of startActivity(Intent) that wish to have the current instance of a particular
	 * activity re-used should make sure the activity's launch mode is "singleTop" and that the
	 * desired activity be passed to startActivity within a new Intent constructed with the
	 * FLAG_ACTIVITY_SINGLE_TOP option.
	 *  
	 * @param intent The new intent that was started for a specific activity.
	 */
	@Override
	protected void onNewIntent(Intent intent) {		

		if (intent != null) {
			// setIntent makes getIntent in onStart return this newer intent.
			setIntent(intent);

			// A null playlist from the manager keeps the current one.
			Playlist newPlaylist = Podcast17335_PlaylistManager.getCurrentPlaylist();
	    	if (newPlaylist != null) {
    			playlist = newPlaylist;
	    	}
			
    		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    		// A missing extra gives -1 and leaves the shown track unchanged.
    		if (trackIndex != -1) {
    			showTrack(trackIndex);
    		}
		}
	}

	/**
	 * This hook is called whenever an item in the options menu is selected. The default
	 * implementation simply returns false to have the normal processing happen (calling the
	 * item's Runnable or sending a message to its Handler as appropriate).
	 * 
	 * <p>Derived classes should call through to the base class for it to perform the
	 * default menu handling.
	 * 
	 * @param item The menu item that was selected.
	 * 
	 * @return boolean Return false to allow normal menu processing to proceed,
	 *         true to consume it here.
	 * 
	 * @see #onCreateOptionsMenu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.stop:
        {
        	if (isPlaylistActive()) {
        		Intent stopIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
        		startService(stopIntent);
        	}
            break;
        }
        case R.id.preferences:
        {
    		Intent intent = new Intent(this, PodcastPreferences.class);
    		startActivity(intent);
            break;
        }
        case R.id.download:
        {
    		if (cacheService != null) {
    			cacheService.download(getCurrentUri(), false, false);
    		} else {
	        	Intent cacheIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	        	cacheIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUri());
	        	cacheIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
	        	startService(cacheIntent);
    		}
        	break;
        }
        case R.id.delete:
        {
    		if (cacheService != null) {
    			cacheService.delete(getCurrentUri());
    		} else {
	        	Intent cacheIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
	        	cacheIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUri());
	        	startService(cacheIntent);
    		}
        	break;
        }
        case R.id.cancel_download:
        {
    		if (cacheService != null) {
    			cacheService.cancelDownload(getCurrentUri());
    		}
        	break;
        }
        case R.id.goto_current_track:
        {
        	// Jumps to the track the playlist marks as current; -1 means there is none, and only a
        	// toast is shown.
        	if (this.playlist != null) {
        		int currentTrack = playlist.getCurrentIndex();
        		if (currentTrack != -1) {
        			showTrack(currentTrack);
        		} else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		}
        	} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
            break;
        }
        case R.id.rewind:
        {
        	if (isPlaylistActive()) {
        		// Same rewind steps as the context menu: the player seeks to 0, the current item's
        		// stored position is reset, and the bar is zeroed only for the active track.
        		audioService.seekTo(0);
        		
        		if (this.cacheService != null && this.playlist != null) {
        			AudioItem currentItem = playlist.getCurrentItem();
        			if (currentItem != null) {
        				this.cacheService.setPosition(currentItem.getUri(), 0);
        			}
            	}

        		if (getSeekBar() != null && isCurrentTrackActive()) {
        			seekBar.setProgress(0);
                	setCurrentTimeText("0:00");
        		}
        	}
        	break;
        }
        default:
        {
        	// Unhandled items go to ActionBarHelper, then to the base class; false is returned
        	// only when neither handles them.
        	if (!ActionBarHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
        		return false;
        	}
        }
        }
        return true;
    }

	/**
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_ABOUT:
			DialogFactory.prepareDialog(dialog);
			break;
		}
	}
	
	 // Prepare the Screen's standard options menu to be displayed.  This is
    // called right before the menu is shown, every time it is shown.  You can
    // use this method to efficiently enable/disable items or otherwise
    // dynamically modify the contents.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (this.playlist != null && audioService != null) {
				// Go-to-current-track shows only when the player holds this playlist, the playlist
				// has a current track, and that track is not the shown one; without a playlist or
				// player it is hidden.
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
				
				int currentTrack = playlist.getCurrentIndex();
	    		gotoTrackItem.setVisible(isActive && (currentTrack != -1) && (currentTrack != trackIndex));
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		if (downloadEnabled && cacheService != null && playlist != null) {
			String fromUri = getCurrentUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			// Same rules as the context menu: download needs a remote, uncached item whose status
			// allows it; cancel needs it queued or downloading; delete needs it cached.
			boolean isDownloadable = (currentItem != null) && currentItem.isRemote() && !cacheService.isCached(fromUri);
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && isDownloadable(fromUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fromUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.isCached(getCurrentUri()));
			}
		} else {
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
	
	/**
	 * Called to retrieve per-instance state from an activity before being killed
	 * so that the state can be restored in onCreate(Bundle) or
	 * onRestoreInstanceState(Bundle) (the Bundle populated by this method
	 * will be passed to both). 
	 * 
	 * @param savedInstanceState Bundle in which to place your saved state.
	 * 
	 * @see #onCreate
	 * @see #onRestoreInstanceState
	 * @see #onPause
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    // Save UI state changes to the savedInstanceState.
	    // This bundle will be passed to onCreate if the process is
	    // killed and restarted.
		super.onSaveInstanceState(savedInstanceState);
		
    	// Only the track index is saved, and onCreate reads it back under the same key.
    	savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
	/**
	 * Returns the cache status for the URI, or defaultValue when the cache service is unbound or
	 * reports NONE. Example: a downloaded track gives DOWNLOADED, while an unknown one with
	 * default STOPPED gives STOPPED.
	 */
	final CacheStatus statusOrDefault(String fromUri, CacheStatus defaultValue) {
		CacheStatus status = CacheStatus.NONE;
		if (this.cacheService != null) {
			status = cacheService.getStatus(fromUri);
		}
		if (status == CacheStatus.NONE) {
			status = defaultValue;
		}
		return status;
	}
	
	/**
	 * The item is visible when the player is bound, a track is shown, the player holds this
	 * playlist and the playlist's current index is another track. The menu is invalidated only
	 * when visibility actually changes, so repeated state broadcasts don't rebuild it.
	 */
	final void updateGotoMenuItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean enabled = (this.audioService != null) && (trackIndex != -1) && isPlaylistActive() && !((this.playlist != null) && (this.playlist.getCurrentIndex() == trackIndex));
			if (visible != enabled) {
				gotoTrackItem.setVisible(enabled);
				invalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Applies the download, cancel and delete visibility rules to the kept items, then invalidates
	 * the menu once, and only if some item changed. Here cancel depends on the DOWNLOADING status
	 * alone, and downloadEnabled is not consulted.
	 */
	final void updateMenuItems() {
		boolean change = false;
		if (cacheService != null && playlist != null) {
			String fromUri = getCurrentUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isDownloadable = (currentItem != null) && currentItem.isRemote() && !cacheService.isCached(fromUri);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean enabled = isDownloadable && isDownloadable(fromUri);
				if (visible != enabled) {
					change = true;
					downloadItem.setVisible(enabled);
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean enabled = isDownloadable && (cacheService != null && cacheService.getStatus(fromUri) == CacheStatus.DOWNLOADING);
				if (visible != enabled) {
					change = true;
					cancelDownloadItem.setVisible(enabled);
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean enabled = cacheService.isCached(getCurrentUri());
				if (visible != enabled) {
					change = true;
					deleteItem.setVisible(enabled);
				}
			}
		} else {
			// Without the cache service or playlist, any visible item among the three is hidden.
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					change = true;
					downloadItem.setVisible(false);
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					change = true;
					cancelDownloadItem.setVisible(false);
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					change = true;
					deleteItem.setVisible(false);
				}
			}
		}
		if (change) {
			invalidateOptionsMenu();
		}
	}
	
	/**
	 * Returns early for a missing playlist or an index with no item, leaving trackIndex unchanged.
	 * Otherwise it fills every detail view, restores cache status and saved position, and syncs
	 * buttons and status with the player's current state.
	 */
	void showTrack(int index) {
		if (playlist == null) return;

		AudioItem audioItem = playlist.getItem(index);
		if (audioItem == null) return;
		
    	trackIndex = index;
		
		String title = audioItem.getTitle();
		String description = audioItem.getDescription();
		String dateString = "";
		if (audioItem.getDate() != null && audioItem.getDate().length() > 0) {
			Date d = DateParser.parse(audioItem.getDate());
			Date now = new Date();
			if (d != null) {
				// A parsed date is shown relative to now at minute resolution with abbreviated
				// wording; a date string that cannot be parsed is shown as it is.
				dateString = android.text.format.DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateString = audioItem.getDate();
			}
		}
		String artist = audioItem.getArtist() != null ? audioItem.getArtist() : "";
		
		TextView textView;
		
    	textView = (TextView) findViewById(R.id.title_text);
    	if (textView != null) {
    		textView.setText(title);
    	}
		textView = (TextView) findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null) {
			// Shown 1-based: index 0 in a playlist of 12 fills x_of_y with 1 and 12.
			String track = getString(R.string.x_of_y, trackIndex+1, playlist.size());
	    	if (textView != null) {
	    		textView.setText(track);
	    		textView.setVisibility(View.VISIBLE);
	    	}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
	    	}
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0) {
	    	if (textView != null) {
	    		textView.setText(dateString);
	    		textView.setVisibility(View.VISIBLE);
	    	}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
	    	}
		}
    	textView = (TextView) findViewById(R.id.description_text);
    	if (textView != null) {
	    	// A null description shows the no_description text.
	    	if (description != null) {
	    		textView.setText(description);
	    	}
	    	else {
	    		textView.setText(getString(R.string.no_description));
	    	}
    	}
    	TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
    	View artistLine = findViewById(R.id.artist_line);
    	textView = (TextView) findViewById(R.id.artist_text);
    	// Heading, divider and text appear or hide together, and a null artist counts as empty.
    	if (artist.length() > 0) {
    		if (artistHeading != null) {
    			artistHeading.setVisibility(View.VISIBLE);
    		}
    		if (artistLine != null) {
    			artistLine.setVisibility(View.VISIBLE);
    		}
    		if (textView != null) {
        		textView.setText(artist);
        		textView.setVisibility(View.VISIBLE);
    		}
    	} else {
    		if (artistHeading != null) {
    			artistHeading.setVisibility(View.GONE);
    		}
    		if (artistLine != null) {
    			artistLine.setVisibility(View.GONE);
    		}
    		if (textView != null) {
        		textView.setVisibility(View.GONE);
    		}
    	}
    	
    	// Cache status first, then saved position. Both do nothing while the cache service is
    	// unbound, and CacheConnection repeats them once it connects.
    	updateCacheStatus(audioItem.getUri());
    	
    	updateProgressFor(audioItem.getUri());

    	// The bar's maximum is the duration times 1000, so a duration of 90 gives 90000, in the
    	// same units as positions from the player and the cache. A duration of 0 or less leaves
    	// the total text and maximum as they were.
    	if (audioItem.getDuration() > 0) {
    		final String durationText = TimeFormatter.formatSeconds(audioItem.getDuration());
    		setTotalTimeText(durationText);

    		if (getSeekBar() != null) {
    			seekBar.setMax(audioItem.getDuration()*1000);
    		}
    	}
    	
        updateGotoMenuItem();
        
        updateMenuItems();
        
        // Repeats the STATE_CHANGED handling of the audio receiver, so a track shown while the
        // player already runs gets the matching buttons, blink and status.
        if (audioService != null) {
            setPlayingView(audioService.isPlaying());
            
			PlayerState state = audioService.getPlayerState();
			if (state == PlayerState.Playing) {
		    	updateSeekBar();
			    stopTimeBlink();

			    showStatus(statusOrDefault(getCurrentUri(), CacheStatus.PLAYING));
			} else if (state == PlayerState.Paused) {
				startTimeBlink();
				
			    showStatus(CacheStatus.PAUSED);
			} else if (state == PlayerState.Stopped) {
				resetProgress();
			    stopTimeBlink();

			    showStatus(statusOrDefault(getCurrentUri(), CacheStatus.STOPPED));
			} else if (state == PlayerState.Preparing) {
			    stopTimeBlink();
			    
			    if (playlist != null) {
			    	AudioItem playItem = playlist.getItem(trackIndex);
			    	if (playItem != null) {
			    		if (playItem.isRemote() && (this.cacheService == null || !this.cacheService.isCached(playItem.getUri()))) {
							setStatusText(getString(R.string.buffering));
			    		}
			    	}
			    }
			}
        }
		
		Analytics.sendEvent("Podcast (" + ActionBarHelper.getActivityTitle(this, titleResId) +")", "Show Track", title);
	}

	/**
	 * Finds the bar on first use and again after onStop clears the field.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Starts the service with the intent, then binds with the same intent if not bound yet. When
	 * already bound the seek bar is synced at once; otherwise the connection callback does it.
	 */
	void startPlaybackService(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
    		audioServiceBinding = true;
    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
        	updateSeekBar();
		}
	}
	
	/**
	 * Skips ids already in the menu, so a choice reached by more than one branch appears once.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
    	if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, MENU_ITEM_ORDER, titleResId);
    	}
	}
	
    private static final int DIALOG_ABOUT = 0;
    
    /**
     * Context-menu ids, matched in onContextItemSelected.
     */
    private final static int ID_CONTEXT_MENU_PLAY = 15;
    private final static int ID_CONTEXT_MENU_STREAM = 14;
    private final static int ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private final static int ID_CONTEXT_MENU_DOWNLOAD = 12;
    private final static int ID_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private final static int ID_CONTEXT_MENU_DELETE_FROM_CACHE = 19;
    private final static int ID_CONTEXT_MENU_PAUSE = 16;
    private final static int ID_CONTEXT_MENU_STOP = 17;
    
    private final static int ID_CONTEXT_MENU_REWIND = 18;
    
    private final static int MENU_ITEM_ORDER = 0;
    
	final void setStatusText(String text) {
    	if (statusText == null) {
        	statusText = (TextView)findViewById(R.id.status_text);
    	}
    	if (statusText != null) {
    		statusText.setText(text);
    	}
	}

    /**
     * STOPPED and READY clear the line; any other status shows the label from
     * CacheStatus.getLabel.
     */
    void showStatus(CacheStatus status) {
    	if (statusText == null) {
        	statusText = (TextView)findViewById(R.id.status_text);
    	}
    	if (statusText != null) {
	    	if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
	        	statusText.setText("");
	    	} else {
	    		statusText.setText(status.getLabel(this));
	    	}
    	}
    }
    
    /**
     * Chooses how to play the shown track. Local assets and files play directly. A remote item
     * that is not a live stream plays directly if cached, streams when playMode is STREAM, and
     * otherwise is downloaded with autoplay so the cache receiver starts it later. Each direct
     * play sends the seek-bar position as SEEK_TO and stores it in the cache.
     */
    void startPlayback(PlayMode playMode) {
    	if (playlist == null) return;
    	if (!playlist.isValidIndex(trackIndex)) return;

    	// The player gets this playlist and is activated before the PLAY intent is sent, so the
    	// intent's TRACK_INDEX refers to this playlist.
    	if (audioService != null) {
        	audioService.setPlaylist(playlist);

        	audioService.refreshPlaylist();
        	audioService.setActive(true);
    	}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;
    	
    	int progress;
    	
		if (item.isAsset() || item.isLocalFile()) {
	    	Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
	    	playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
	    	playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
	    	progress = getSeekProgress();
	    	playIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", progress);
	    	if (this.cacheService != null) {
        		this.cacheService.setPosition(item.getUri(), progress);
	    	}
			this.showStatus(CacheStatus.PLAYING);
	    	startPlaybackService(playIntent);
		} else if (!item.isLiveStream() && item.isRemote()) {
			if (this.cacheService != null) {
				if (this.cacheService.isCached(item.getUri())) {
			    	Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			    	playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
			    	playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
			    	progress = getSeekProgress();
			    	playIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", progress);
		        	this.cacheService.setPosition(item.getUri(), progress);
		        	// For a cached file the status says STREAMING only if the player is already
		        	// streaming this very track; otherwise it says PLAYING.
		        	if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
				    	this.showStatus(CacheStatus.STREAMING);
		        	} else {
				    	this.showStatus(CacheStatus.PLAYING);
		        	}
			    	startPlaybackService(playIntent);
				} else {
					if (playMode == PlayMode.STREAM) {
				    	Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
				    	playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
				    	playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
				    	progress = getSeekProgress();
				    	playIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", progress);
			        	this.cacheService.setPosition(item.getUri(), progress);
			        	// In stream mode the status says PLAYING when the player already plays
			        	// this track from a local file; otherwise it says STREAMING.
			        	if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) {
					    	this.showStatus(CacheStatus.PLAYING);
			        	} else {
					    	this.showStatus(CacheStatus.STREAMING);
			        	}
				    	startPlaybackService(playIntent);
					} else {
						// Download-and-play goes ahead only when the status allows a download, the
						// URI is non-empty and external storage is available; the seek position is
						// stored before the download starts.
						if (isDownloadable(item.getUri())) {
				        	String fromUri = item.getUri();
				        	if (fromUri != null && fromUri.length() > 0) {
					        	if (StorageChecker.isExternalStorageAvailable()) {
						        	this.cacheService.setPosition(item.getUri(), getSeekProgress());
						        	// A false result from download is reported with a toast.
						        	if (!this.cacheService.download(fromUri, false, true)) {
				                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						        	}
					        	} else {
			                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			                	}
				        	}
				        }
					}
				}
			} else {
                // Remote items need the cache service even for streaming, so without it only an
                // error toast appears.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        	}
		}
    }

	/**
	 * Shows exactly one of play and pause and routes taps on the button area to the opposite
	 * action: while playing a tap pauses, otherwise it plays.
	 */
	void setPlayingView(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			if (playing) {
				buttonsView.setOnClickListener(pauseClickListener);
			} else {
				buttonsView.setOnClickListener(playClickListener);
			}
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * A download is allowed unless the status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; with
	 * the cache unbound nothing is downloadable.
	 */
	private boolean isDownloadable(String fromUri) {
		if (cacheService != null) {
			CacheStatus status = this.cacheService.getStatus(fromUri);
			boolean enabled = (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
			
			return enabled;
		}
    	return false;
	}

	/**
	 * True when the bound player holds the same playlist as this screen, as judged by
	 * isSamePlaylist.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isQueuedOrDownloading(String fromUri) {
		if (cacheService != null) {
			CacheStatus status = this.cacheService.getStatus(fromUri);
			boolean enabled = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
			return enabled;
		}
		return false;
	}

	/**
	 * Stricter than isPlaylistActive: the player's track index must also equal the shown one. A
	 * true result means audioService is non-null.
	 */
	boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex;
	}
	
	/**
	 * Null and empty values are rejected, so when no track is shown and getCurrentUri returns
	 * empty, no URI matches.
	 */
	final boolean isCurrentFile(final String fromUri) {
		return (fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri());
	}
	
	/**
	 * Does nothing unless this track is the one in the player; otherwise the cache status is set
	 * to PAUSED before the PAUSE intent is sent.
	 */
	final void pausePlayback() {
		boolean isCurrentTrackActive = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex);
		if (isCurrentTrackActive) {
			if (cacheService != null) {
				String trackUri = getCurrentUri();
				cacheService.setStatus(trackUri, CacheStatus.PAUSED);
			}
			Intent pauseIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

    /**
     * 0 when the layout has no bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
    	int progress = 0;
    	if (getSeekBar() != null) {
        	progress = seekBar.getProgress();
    	}
    	return progress;
    }

	/**
	 * Does nothing while the cache service is unbound.
	 */
	final void updateCacheStatus(String fromUri) {
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(fromUri);
		    showStatus(status);
		}
	}
	
	final String getCurrentUri() {
		// Empty without a playlist or without an item at trackIndex.
		String fromUri = "";
    	if (playlist != null) {
    		AudioItem item = playlist.getItem(trackIndex);
    		if (item != null) {
    			fromUri = item.getUri();
    		}
    	}
    	return fromUri;
	}
	
	/**
	 * The position saved through setPosition is seek bar progress, so it is applied back in the
	 * same units. A value of 0 or less puts the bar back at the start.
	 */
	final void updateProgressFor(final String fromUri) {
		// With the cache service unbound the bar and time text are left unchanged, unlike a stored
		// 0, which resets them.
		if (cacheService != null) {
	    	int bytesDownloaded = cacheService.getPosition(fromUri);
	    	if (bytesDownloaded > 0 && getSeekBar() != null) {
	    		seekBar.setProgress(bytesDownloaded);
	    		setCurrentTimeText(TimeFormatter.formatMillis(bytesDownloaded));
	    	} else {
	    		resetProgress();
	    	}
		}
	}
	
	/**
	 * Also forces the time text visible, since the blink may have stopped while it was hidden; it
	 * is skipped entirely while the text view has not been looked up.
	 */
	final void stopTimeBlink() {
		if (progressAnimator == null) return;
		if (currentTimeText == null) return;
		
		progressAnimator.stop();
		currentTimeText.setVisibility(View.VISIBLE);
	}
	
	final void startTimeBlink() {
		if (progressAnimator == null) return;
		
		progressAnimator.start();
	}
    
	final void setCurrentTimeText(String text) {
    	if (currentTimeText == null) {
    		currentTimeText = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeText != null) {
    		currentTimeText.setText(text);
    	}
	}
    
	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
    	if (totalTimeText != null) {
    		totalTimeText.setText(text);
    	}
	}
    
	/**
	 * Zeroes the bar and shows 0:00; the time text is set even when there is no bar.
	 */
	final void resetProgress() {
    	if (seekBar == null) {
        	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	if (seekBar != null) {
	    	seekBar.setProgress(0);
    	}
    	setCurrentTimeText("0:00");
	}

    /**
     * Always finds the bar again. With the player prepared on this track, the bar follows the
     * player's duration and position, and a refresh is posted 1000 ms ahead while playing;
     * otherwise the cache's stored position is shown. The listener and the play/pause view are set
     * only when both the bar and the player exist.
     */
    final void updateSeekBar() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null && audioService != null) {
    		boolean isCurrentTrackActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex);
	    	if (audioService.isPrepared() && isCurrentTrackActive) {
	        	seekBar.setMax(audioService.getDuration());

	        	int currentPosition = audioService.getPosition();
	        	if (currentPosition > 0) {
		        	seekBar.setProgress(currentPosition);
		        	setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
	        	} else {
		        	seekBar.setProgress(0);
		        	setCurrentTimeText("0:00");
	        	}
	        	int mediaDuration = audioService.getDuration();
	        	if (mediaDuration > 0) {
		        	setTotalTimeText(TimeFormatter.formatMillis(mediaDuration));
	        	} else {
		        	setTotalTimeText("0:00");
	        	}
	        	
	        	if (audioService.isPlaying()) {
	        		// ProgressTask then reposts itself each second for as long as the player keeps
	        		// playing.
	        		seekBar.postDelayed(progressUpdater, 1000);
	        	}
	    	} else {
	    		AudioItem playItem = null;
	    		if (playlist != null) {
	    			playItem = playlist.getItem(trackIndex);
	    		}
	    		if (cacheService != null && playItem != null) {
		        	int bytesDownloaded = cacheService.getPosition(playItem.getUri());
		        	if (bytesDownloaded > 0) {
			    		seekBar.setProgress(bytesDownloaded);
			    		setCurrentTimeText(TimeFormatter.formatMillis(bytesDownloaded));
		        	} else {
			        	seekBar.setProgress(0);
			        	setCurrentTimeText("0:00");
		        	}
	    		} else {
		        	seekBar.setProgress(0);
	    		}
	    	}

    		// A new listener replaces the previous one on each call.
    		seekBar.setOnSeekBarChangeListener(new SeekListener2(this));

    		// The pause button shows only when the player is playing this very track.
    		setPlayingView((audioService.isPlaying() && isCurrentTrackActive));
    	}
    }

    public static class PlayClickListener3 implements View.OnClickListener {
        final Podcast17335_Episode episode;

        public PlayClickListener3(Podcast17335_Episode episode, byte b) {
            this.episode = episode;
        }

        public void onClick(View view) {
            episode.startPlayback(episode.playMode);
        }
    }

    public static class PauseClickListener2 implements View.OnClickListener {
        final Podcast17335_Episode episode;

        public PauseClickListener2(Podcast17335_Episode episode, byte b) {
            this.episode = episode;
        }

        public void onClick(View view) {
            episode.pausePlayback();
        }
    }

    // Blinks the elapsed time while playback is paused.
    public static class ProgressCallback implements Runnable {
        final Podcast17335_Episode episode;

        public ProgressCallback(Podcast17335_Episode episode) {
            this.episode = episode;
        }

        public void run() {
            if (episode.currentTimeText != null) {
                // INVISIBLE keeps the view's layout space, so the neighbouring views don't move
                // while the time blinks.
                episode.currentTimeText.setVisibility(episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    // Moves the seek bar to the service position, again every second while playing.
    public static class ProgressTask implements Runnable {
        final Podcast17335_Episode episode;

        public ProgressTask(Podcast17335_Episode episode) {
            this.episode = episode;
        }

        /**
         * Runs its body only while the player is playing or paused. The bar moves only when the
         * player is on this track, but the next run is scheduled whenever the player is playing,
         * so the loop goes on while another track plays.
         */
        public void run() {
            if (episode.seekBar != null && episode.audioService != null
                    && (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
                if (episode.isCurrentTrackActive()) {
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
                    episode.seekBar.postDelayed(episode.progressUpdater, 1000);
                }
            }
        }
    }

    // Seeks the player and remembers the position once the user lets go of the seek bar.
    public static class SeekListener2 implements SeekBar.OnSeekBarChangeListener {
        final Podcast17335_Episode episode;

        public SeekListener2(Podcast17335_Episode episode) {
            this.episode = episode;
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only drags by the user change the time text here; changes made from code set the
            // text themselves.
            if (fromUser) {
                episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }

        public void onStartTrackingTouch(SeekBar bar) {
        }

        /**
         * The player seeks only if it is on this track, but the position is stored in the cache
         * either way, so showTrack can later restore it through updateProgressFor.
         */
        public void onStopTrackingTouch(SeekBar bar) {
            int position = bar.getProgress();
            if (episode.isCurrentTrackActive()) {
                episode.audioService.seekTo(position);
            }
            if (episode.cacheService != null) {
                episode.cacheService.setPosition(episode.getCurrentUri(), position);
            }
        }
    }

    public static class AudioConnection implements ServiceConnection {
        final Podcast17335_Episode episode;

        public AudioConnection(Podcast17335_Episode episode) {
            this.episode = episode;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, and a binder of any other type throws
            // ClassCastException.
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
                        episode.playlist = svcPlaylist;
                    } else if (!(svcPlaylist.getPlayerState() == PlayerState.Preparing || svcPlaylist.getPlayerState() == PlayerState.Playing || svcPlaylist.getPlayerState() == PlayerState.Paused)) {
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.refreshPlaylist();
                    }
                    // Invalidated so that onPrepareOptionsMenu re-evaluates go-to-current-track
                    // now that the player is bound.
                    episode.invalidateOptionsMenu();
                    // When the player is paused on this track, the elapsed time starts blinking,
                    // as the paused STATE_CHANGED handler would do.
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
                        if (className2.equals(svcPlaylist.getClassName()) || className2.contains(svcPlaylist.getTitle())) {
                            episode.playlist = svcPlaylist;
                            // The screen then shows the player's current track of the adopted
                            // playlist.
                            episode.showTrack(episode.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        /**
         * Runs when the service's process goes away, not on unbindService; the player reference is
         * dropped so no code calls a dead service.
         */
        public void onServiceDisconnected(ComponentName className) {
            episode.audioServiceBound = false;
            episode.audioService = null;
        }
    }

    // Loads the podcast's cache file, then restores the track's cache status and seek position.
    public static class CacheConnection implements ServiceConnection {
        final Podcast17335_Episode episode;

        public CacheConnection(Podcast17335_Episode episode) {
            this.episode = episode;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            episode.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            episode.cacheServiceBound = true;
            if (episode.cacheService != null) {
                // Requests the same cache file that onStop saves; the LOADED broadcast for it
                // makes the cache receiver refresh the menu.
                episode.cacheService.requestCache("Podcast17335_cache.dat");
                if (episode.playlist != null) {
                    AudioItem item = episode.playlist.getItem(episode.trackIndex);
                    if (item != null) {
                        episode.updateCacheStatus(item.getUri());
                        // A live position from the service is never overwritten.
                        if (!episode.isCurrentTrackActive()) {
                            episode.updateProgressFor(item.getUri());
                        }
                    }
                    // Runs even when no item is at trackIndex, so menu visibility follows the
                    // newly bound cache service.
                    episode.updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            episode.cacheServiceBound = false;
            episode.cacheService = null;
        }
    }
}
