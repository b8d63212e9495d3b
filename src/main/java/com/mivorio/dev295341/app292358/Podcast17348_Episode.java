/*
 * Runs the podcast episode screen: it shows one playlist item's title, date, description and
 * artist, a seek bar with current and total time, play and pause buttons and a status line, and
 * drives an audio playback service and an audio cache service. onStart binds both services and
 * registers three broadcast receivers, and onStop saves the cache, unbinds, unregisters and nulls
 * the service references, so every method checks audioService and audioCache for null.
 * currentTrack indexes into playlist, and getCurrentUri derives from it the URI that receivers and
 * cache calls use as the key. Playback commands go to the service as intents, and positions in
 * milliseconds are saved per URI in the cache so each track reopens where it stopped.
 */
package com.mivorio.dev295341.app292358;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast17348_Episode extends SherlockActivity {

    private static ResourceLookup resourceIds = new ResourceLookup();

	/**
	 * Context menu item ids, kept apart from the options menu's resource ids; addMenuItem skips an
	 * id already in the menu.
	 */
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DOWNLOAD = 11;
	private static final int MENU_DOWNLOAD_ONLY = 12;
	private static final int MENU_STOP_DOWNLOAD = 13;
	private static final int MENU_DELETE = 19;
	/**
	 * Gates every download entry in both menus; no code in this class reassigns it.
	 */
	private static boolean downloadEnabled = true;

    /**
     * Set by CacheServiceConnection and cleared on disconnect or in onStop; null means cache calls
     * must go through service intents or be skipped.
     */
    AudioCacheService audioCache;
	/**
	 * The bound flag and the binding flag together keep onStart from binding again while an
	 * earlier bindService has not yet connected.
	 */
	boolean cacheBound;
	private boolean cacheBinding;
	
	AudioService audioService;
	boolean serviceBound;
    
	private boolean serviceBinding;
	private ImageView backgroundImage;
    private Podcast17348_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast17348_Episode$AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast17348_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    SeekBar seekBar;
    private TextView totalTimeText;
    ProgressBar downloadProgress;
	TextView currentTimeText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusText;
	private View buttonsView;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	Playlist playlist;
	/**
	 * The value -1 means not yet looked up; a negative result from findActivityIndex makes the
	 * title fall back to the app name.
	 */
	int titleResId = -1;
	/**
	 * Index of the shown playlist item, or -1 when none is loaded; getCurrentUri then returns "".
	 */
	int currentTrack = -1;
	private boolean shareEnabled = false;
	PlayMode playbackMode = PlayMode.STREAM;
	/**
	 * Created with the activity on the main thread, so delayed runnables posted to it run there.
	 */
	final Handler handler = new Handler();
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private ServiceConnection audioConnection = new AudioServiceConnection();
    private ServiceConnection cacheConnection = new CacheServiceConnection();
    boolean cacheRequested;
    /**
     * The timer tick blinks the paused time; progressRunnable shows the service position. The
     * bar's unit is milliseconds throughout this class.
     */
    private ProgressTimer playbackTimer = new ProgressTimer(new ProgressTick());
    Runnable progressRunnable = new ProgressRunnable();

	class PauseClickListener implements OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}

	class PlayClickListener implements OnClickListener {
		public void onClick(View v) {
			if (playlist != null) {
				startPlayback(playbackMode);
			}
		}
	}
	/**
	 * Looks the bar up once and caches it; onStop clears the field, so the next call looks it up
	 * again.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	/**
	 * userSeek is set only by user drags, so the periodic setProgress calls during a touch never
	 * trigger a seek.
	 */
	class SeekChangeListener implements OnSeekBarChangeListener {
		boolean userSeek;
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				userSeek = true;
			}
		}
		public void onStartTrackingTouch(SeekBar seekBar) {
			userSeek = false;
		}
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (userSeek && audioService != null) {
				// Removes the pending position update so it cannot move the bar back to the old
				// position while the service seeks.
				seekBar.removeCallbacks(progressRunnable);
				int progress = seekBar.getProgress();
				String uri;
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrack);
					if (item != null) {
						uri = item.getUri();
						if (audioCache != null) {
							audioCache.setPosition(uri, progress);
						}
					} else {
						uri = null;
					}
				} else {
					uri = null;
				}
				audioService.seekTo(progress);
				// If the service plays this track, the time label is left to the service's
				// updates; otherwise the dragged position is shown directly.
				if (audioService.isPlaying() && isCurrentTrack(audioService.getCurrentItem().getUri())) {
					stopTimeBlink();
				} else {
					setCurrentTime(TimeFormatter.formatMillis(progress));
					if (uri != null) {
						setStatusText(resolveStatus(uri, CacheStatus.PLAYING));
					}
				}
			}
			// Cleared after every touch so the next touch starts without a stale drag flag.
			userSeek = false;
		}
	}
	// Blinks the elapsed time on each timer tick while playback is paused.
	class ProgressTick implements Runnable {
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}
	/**
	 * Posted by updateSeekBar; it reposts itself every 1000 ms while the service plays. It moves
	 * the bar only when the service holds this playlist at this track index, so another track's
	 * playback never moves the bar.
	 */
	private class ProgressRunnable implements Runnable {
		public void run() {
			final SeekBar seekBar = getSeekBar();
			if (audioService != null && seekBar != null) {
				// The value -1 means the service holds another playlist or track, so neither the
				// bar nor the time label is changed.
				int position = -1;
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && currentTrack == audioService.getTrackIndex()) {
					position = audioService.getPosition();
					seekBar.setProgress(position);
				}
				if (position != -1) {
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
				// The loop ends by itself once the service stops playing; updateSeekBar starts it
				// again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	}

	public Podcast17348_Episode() {
		super();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Builds the screen, wires the play, pause and button-bar listeners, sets the title and
        // background, and restores the saved track index.
        setContentView(R.layout.podcast_episode_podcast17348);

		Analytics.init(this);
		
		
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			// A color that fails to parse leaves the status text's layout color in place.
			try {
				statusText.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException e) {
			}
		}

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons for the context menu makes a long press open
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

        if (titleResId == -1) {
			// The title index is looked up only once; a negative result selects the app name
			// below.
			titleResId = ActionBarHelper.findActivityIndex(this, "com.mivorio.dev295341.app292358.Podcast17348");
		}

        final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeButton(actionBar, true, resourceIds.getDrawableId(this, "button_grid"));

			// Set the title
			if (titleResId >= 0) {
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getActivityTitle(this, titleResId));
			} else {
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			int imageResId;
            imageResId = R.drawable.podcast17348_background_image;
			BackgroundImageLoader.loadImage(backgroundImage, getResources(), imageResId);
		}
		
		View background = findViewById(R.id.background_frosting);
		if (background != null) {
			background.setBackgroundColor(0x7F333333);
		}
		if (savedInstanceState != null) {
			// "Track" is written by onSaveInstanceState; while playlist is still null here,
			// onStart loads this restored index instead.
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1) {
				loadTrack(currentTrack);
			}
		}
		
		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast17348_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}
		LifecycleTracker.onCreate(this);
		
		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}


	/**
	 * Shows the playlist item at position and makes it the current track; a missing playlist or an
	 * index with no item returns without changing anything.
	 */
	final void loadTrack(int position) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item == null) {
			return;
		}
		currentTrack = position;
		String title = item.getTitle();
		String description = item.getDescription();
		String dateText = "";
		if (item.getDate() != null && item.getDate().length() > 0) {
			Date date = DateParser.parse(item.getDate());
			Date now = new Date();
			if (date != null) {
				// A date that parses is shown relative to now at minute resolution; one that does
				// not parse is shown as its raw text.
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			} else {
				dateText = item.getDate();
			}
		}
		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

        TextView trackText = (TextView)findViewById(R.id.track_text);
		if (currentTrack != -1 && playlist != null) {
			// The index is shown 1-based; for example currentTrack 0 in a 12-item playlist gives
			// the x_of_y text with 1 and 12.
			String text = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(text);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
        TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateText == null || dateText.length() == 0) {
			if (dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		} else {
			if (dateTextView != null) {
				dateTextView.setText(dateText);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
        TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null) {
			if (description != null) {
				descriptionText.setText(description);
			} else {
				descriptionText.setText(getString(R.string.no_description));
			}
		}
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        String artist = item.getArtist() != null ? item.getArtist() : "";
        if (!artist.isEmpty()) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }
        // The cache's status and saved position are applied first; both do nothing while the cache
        // is unbound.
        updateStatus(item.getUri());
		restoreProgress(item.getUri());
		if (item.getDuration() > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
			if (getSeekBar() != null) {
				// Durations are in seconds and the bar works in milliseconds; for example 95
				// seconds gives a maximum of 95000.
				seekBar.setMax(item.getDuration() * 1000);
			}
		}
		updateOptionsMenu();
		updateMenuVisibility();
		// Applies the bound service's player state with the same branches the STATE_CHANGED
		// handler uses.
		if (audioService != null) {
			updatePlayButtons(audioService.isPlaying());
			PlayerState state = audioService.getPlayerState();
			if (state == PlayerState.Playing) {
                updateSeekBar();
				stopTimeBlink();
				setStatusText(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
			} else if (state == PlayerState.Paused) {
				startTimeBlink();
                setStatusText(CacheStatus.PAUSED);
			} else if (state == PlayerState.Stopped) {
				resetProgress();
				stopTimeBlink();
                setStatusText(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
			} else if (state == PlayerState.Preparing) {
				stopTimeBlink();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(currentTrack);
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (audioCache == null || !audioCache.isCached(currentItem.getUri())) {
                                setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
		Analytics.sendEvent("Podcast (" + ActionBarHelper.getActivityTitle(this, titleResId) + ")", "Show Track", title);
	}
	/**
	 * Returns the cache's status for uri unless the cache is unbound or reports NONE; for example
	 * DOWNLOADED is kept, while NONE with default PLAYING gives PLAYING.
	 */
	final CacheStatus resolveStatus(String uri, CacheStatus defaultStatus) {
		CacheStatus status;
		if (audioCache != null) {
			status = audioCache.getStatus(uri);
		} else {
			status = CacheStatus.NONE;
		}
		if (status == CacheStatus.NONE) {
			status = defaultStatus;
		}
		return status;
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// These items are kept so updateMenuVisibility and onPrepareOptionsMenu can show or hide
		// them later.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					String shareText = "";
					String activityTitle = getTitle().toString();
					if (playlist != null) {
						AudioItem item = playlist.getItem(currentTrack);
						if (item != null) {
							String title = item.getTitle();
							String artist = item.getArtist();
							String album = item.getAlbum();
							String pubDate = item.getDate();
							boolean hasArtist = artist != null && artist.length() > 0;
							boolean hasAlbum = album != null && album.length() > 0;
							boolean hasDate = pubDate != null && pubDate.length() > 0;
							// With artist "A", no album and a parsable date, the share text
							// becomes the title, then " (A, " and the formatted date with ")",
							// then a space and the item's URI.
							if (hasArtist || hasAlbum || hasDate) {
								String details = title + " (";
								if (hasArtist) {
									details = details + artist;
									if (hasAlbum) {
										details = details + ", " + album;
									}
									if (hasDate) {
										Date date = DateParser.parse(pubDate);
										if (date != null) {
											details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasAlbum) {
									details = details + album;
									if (hasDate) {
										Date date = DateParser.parse(pubDate);
										if (date != null) {
											details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								title = details + ")";
							}
							// When a playlist is present but the current index has no item,
							// shareText stays empty.
							shareText = title + " " + item.getUri();
						}
					} else {
						// Without a playlist, the activity title is shared instead of track
						// details.
						shareText = activityTitle;
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
					shareActionProvider.setShareIntent(intent);
				}
			}
        } else {
            menu.removeItem(R.id.share);
        }
		ActionBarHelper.addCommonMenuItems(inflater, menu);
		return super.onCreateOptionsMenu(menu);
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.stop:
			// Stop is sent only when the service holds this screen's playlist, whatever track it
			// is on.
			if (isServiceTrackLoaded()) {
				Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		case R.id.download:
			if (audioCache != null) {
				// The last argument false matches the intent path's AUTOPLAY false, so this entry
				// downloads without playing.
				audioCache.download(getCurrentUri(), false, false);				
			} else {
				// Without a bound cache the request goes to the cache service as a started intent
				// carrying FROM_URI.
				Intent intent;
				intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUri());
		        intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case R.id.cancel_download:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUri());				
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				int current = playlist.getCurrentIndex();
				if (current != -1) {
					loadTrack(current);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.rewind:
			if (isServiceTrackLoaded()) {
				// Rewind seeks the service to 0 and clears the saved position of the playlist's
				// current item, which may differ from the shown track.
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCache.setPosition(currentItem.getUri(), 0);
					}
				}
				// The bar is reset only when the service plays the shown track; otherwise the bar
				// keeps the shown track's own position.
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case R.id.delete:
			if (audioCache != null) {
				audioCache.delete(getCurrentUri());				
			} else {
				Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			break;
		default:
			// Returns false only when neither the shared action bar helper nor the superclass
			// handles the item.
			if (!ActionBarHelper.handleMenuItem(this, item)) {
				if (!super.onOptionsItemSelected(item)) {
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * Builds the play-control context menu from cache and service state; without a bound cache or
	 * a playlist it shows only the header.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCache != null && playlist != null) {
				AudioItem item = playlist.getItem(currentTrack);
				// A remote item that is not cached gets download, cancel and stream entries
				// depending on its cache status.
				if (item != null && item.isRemote() && !audioCache.isCached(getCurrentUri())) {
					if (downloadEnabled && canDownload(getCurrentUri())) {
			            addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download_and_play);    
						addMenuItem(menu, MENU_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
					}
					if (isQueued(getCurrentUri())) {
			            addMenuItem(menu, MENU_STOP_DOWNLOAD, R.string.audio_context_menu_cancel_download);    
					}
					if (canStream(getCurrentUri())) {
			            addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);    
					}
					// isCurrentTrackActive is false when audioService is null, which guards the
					// audioService calls after it.
					if (isCurrentTrackActive() && audioService.isPlaying()) {
			            addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);    
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
			            addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);    
					}
				} else if (audioService != null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
			            addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);    
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
			            addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);    
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
			            addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);    
					}
				} else {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
			            addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
				}
				// Rewind is offered only when the bar shows a position past the start.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
				}
				if (audioCache.isCached(getCurrentUri())) {
		            addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		switch (id) {
		case MENU_PLAY:
			startPlayback(playbackMode);
			Analytics.sendEvent("Podcast Episode", "Play", "Podcast17348");
			result = true;
			break;
		case MENU_STREAM:
			startPlayback(PlayMode.STREAM);
			Analytics.sendEvent("Podcast Episode", "Play", "Podcast17348");
			result = true;
			break;
		// Download and play: the intent path sets AUTOPLAY true and the bound call passes true
		// last, so the cache receiver starts playback once the file arrives.
		case MENU_DOWNLOAD:
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, true);				
			} else {
				Intent intent;
				intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUri());
		        intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
				startService(intent);
			}
			Analytics.sendEvent("Podcast Episode", "Play", "Podcast17348");
			result = true;
			break;
		case MENU_DOWNLOAD_ONLY:
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, false);				
			} else {
				Intent intent;
				intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUri());
		        intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
				startService(intent);
			}
			result = true;
			break;
		case MENU_STOP_DOWNLOAD:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUri());				
			}
			result = true;
			break;
		case MENU_PAUSE:
			// Pause applies only to the track the service is playing from this playlist.
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			result = true;
			break;
		case MENU_DELETE:
			if (audioCache != null) {
				audioCache.delete(getCurrentUri());				
			} else {
				Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			result = true;
			break;
		case MENU_STOP:
			if (isServiceTrackLoaded()) {
				Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			result = true;
			break;
		case MENU_REWIND:
			if (isServiceTrackLoaded()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCache.setPosition(currentItem.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			result = true;
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}
	/**
	 * True for QUEUED or DOWNLOADING; always false while the cache is unbound.
	 */
	private boolean isQueued(String uri) {
		boolean result = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				result = true;
			}
		}
		return result;
	}
	/**
	 * Streaming is offered unless the item is already streaming, downloading, downloaded, playing
	 * or paused; for example QUEUED or NONE gives true.
	 */
	private boolean canStream(String uri) {
		boolean result = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED) {
				result = true;
			}
		}
		return result;
	}
	/**
	 * Download is offered unless the item is queued, downloading, downloaded or playing; PAUSED
	 * and STREAMING still allow it.
	 */
	private boolean canDownload(String uri) {
		boolean result = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
				result = true;
			}
		}
		return result;
	}
	/**
	 * Requires the service to hold this playlist and the shown index, a stricter test than
	 * isServiceTrackLoaded, which checks only the playlist.
	 */
	private boolean isCurrentTrackActive() {
		boolean result = false;
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack) {
			result = true;
		}
		return result;
	}
	private boolean isServiceTrackLoaded() {
		boolean result = false;
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			result = true;
		}
		return result;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				// "Go to current track" shows when the service holds this playlist and its current
				// index is set and differs from the shown track.
				gotoCurrentTrackItem.setVisible(playlistLoaded && current != -1 && current != currentTrack);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		if (downloadEnabled && audioCache != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			boolean canDownload = false;
			if (item != null) {
				if (item.isRemote() && !audioCache.isCached(uri)) {
					canDownload = true;
				}
			}
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				// Here cancel shows for QUEUED or DOWNLOADING; updateMenuVisibility shows it only
				// for DOWNLOADING.
				cancelDownloadItem.setVisible(canDownload && isQueued(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCache.isCached(getCurrentUri()));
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
	 * Dialog id 0 is built and refreshed by DialogFactory; other ids go to the superclass.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 0:
            DialogFactory.prepareDialog(dialog);
            break;
		}
	}
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case 0:
            result = DialogFactory.createDialog(this);
            break;
		default:
			result = super.onCreateDialog(id);
		}
		return result;
	}
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		// The playlist comes from the playlist manager the first time the screen starts.
		if (playlist == null) {
			playlist = Podcast17348_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast17348_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			// A track already chosen is reloaded; otherwise the launch intent's TRACK_INDEX is
			// used, and -1 loads nothing.
			if (currentTrack != -1) {
				loadTrack(currentTrack);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}
		// The play mode preference is reread on every start so a change made in preferences takes
		// effect.
		playbackMode = PodcastPreferences.getPlayMode(this);
		if (!serviceBound && !serviceBinding) {
        	// The binding flag is set before bindService so a repeated onStart before the
        	// connection arrives does not bind twice.
        	serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
	        bindService(new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		addFilters();
        // Does nothing until audioService is set; AudioServiceConnection calls it again once the
        // service connects.
        updateSeekBar();
		Analytics.trackScreen(this, "Podcast Episode");
	}

	protected void onNewIntent(Intent intent) {
		// Reuses the running screen: switches to the manager's current playlist when there is one
		// and loads TRACK_INDEX, where -1 keeps the shown track.
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast17348_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	/**
	 * Starting before binding keeps the service running beyond this screen's binding; if already
	 * bound, the bar is refreshed at once, otherwise onServiceConnected does it.
	 */
	void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	protected void onStop() {
		super.onStop();

		// The cache is saved before the unbind below clears audioCache; unbound, the save is
		// requested through an intent.
		if (audioCache != null) {
            audioCache.saveCache("Podcast17348_cache.dat");
		} else {
            Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", "Podcast17348_cache.dat");
			startService(intent);
		}
		// Checking the binding flag also releases a bind that has not connected yet; the fields
		// are cleared here because onServiceDisconnected is not called for an explicit unbind.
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
		// Receivers are nulled after unregistering so addFilters registers fresh ones on the next
		// onStart.
		if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Cleared so these views are looked up again on their next use.
		statusText = null;
		seekBar = null;

		LifecycleTracker.onStop(this);
		Analytics.endSession(this);
	}

	/**
	 * Creates and registers each receiver only when its field is null, so repeated calls between
	 * onStart and onStop register nothing twice.
	 */
	private void addFilters() {
		// Register intents from the audio service.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast17348_Episode$AudioServiceReceiver(this);
	        if (audioServiceReceiver != null) {
	            registerReceiver(audioServiceReceiver, filter);
	        }
		}
		
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast17348_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast17348_Episode$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
	}

	class AudioServiceConnection implements ServiceConnection {
		/**
		 * Takes the service from the binder, marks the binding done, fetches the playlist if none
		 * is set and refreshes the bar and status.
		 */
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService) binder.getService();
			serviceBound = true;
			serviceBinding = false;
			if (playlist == null) {
				playlist = Podcast17348_PlaylistManager.getCurrentPlaylist();
			}
			updateSeekBar();
			// Only the Playing state is reflected here; other states arrive through the state
			// broadcasts.
			if (audioService.getPlayerState() == PlayerState.Playing) {
				setStatusText(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
			}
		}
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
	}
	class CacheServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCache = (AudioCacheService) binder.getService();
			updateMenuVisibility();
			cacheBound = true;
			cacheBinding = false;

            // A failed load arrives as an ERROR broadcast; the cache stays bound and usable.
            audioCache.requestCache("Podcast17348_cache.dat");
			// The shown track gets its saved status, and its saved position unless the service
			// plays it.
			if (playlist != null) {
				AudioItem item = playlist.getItem(currentTrack);
				if (item != null) {
					updateStatus(item.getUri());
					if (audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.getTrackIndex() == currentTrack)) {
						restoreProgress(item.getUri());
					}
				}
				// Rechecked after the status refresh, since the cache's status decides which
				// download entries apply.
				updateMenuVisibility();
			}
		}
		/**
		 * The service was lost without an unbind, so the flags are cleared and the next onStart
		 * binds again.
		 */
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheBinding = false;
			audioCache = null;
		}
	}
	/**
	 * Fills the seek bar either from the live service or from the cache's saved position, and
	 * shows play or pause accordingly.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isTrackLoaded = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isTrackActive = isTrackLoaded && audioService.getTrackIndex() == currentTrack;
			// Saved-position mode applies when the service is not prepared or plays another
			// playlist or track.
			if (!audioService.isPrepared() || !isTrackActive) {
				// Not the playing track: show the position saved in the cache.
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(currentTrack);
				}
				if (audioCache != null && currentItem != null) {
					int savedPosition = audioCache.getPosition(currentItem.getUri());
					// For example a saved position of 90000 puts the bar at 90000 and shows that
					// time through formatMillis; 0 or less resets both to the start.
					if (savedPosition > 0) {
						seekBar.setProgress(savedPosition);
						setCurrentTime(TimeFormatter.formatMillis(savedPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			} else {
				// In live mode the maximum comes from the service's duration in milliseconds,
				// replacing the value loadTrack derived from the item's seconds.
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int total = audioService.getDuration();
				if (total > 0) {
					setTotalTime(TimeFormatter.formatMillis(total));
				} else {
					setTotalTime("0:00");					
				}
				if (audioService.isPlaying()) {
					// Starts the once-per-second ProgressRunnable loop while the service plays.
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
			// A fresh listener is installed on each call, which also clears any drag flag held by
			// the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekChangeListener());
			// Pause shows only when the service plays this very track.
			boolean isPlaying = audioService.isPlaying() && isTrackActive;
			updatePlayButtons(isPlaying);
		}
	}
	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	final void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}
	/**
	 * Does nothing while the cache is unbound, leaving the current status text in place.
	 */
	final void updateStatus(String uri) {
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			setStatusText(status);
		}
	}
	/**
	 * Returns 0 when the bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}
	/**
	 * Returns "" rather than null when there is no playlist or item at currentTrack.
	 */
	final String getCurrentUri() {
		AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
		return item != null ? item.getUri() : "";
	}
	void setStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY show an empty status line; every other status shows its label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
	final void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	/**
	 * A saved position of 0 puts the bar back at the start.
	 */
	final void restoreProgress(String uri) {
		// Does nothing while the cache is unbound, leaving the bar as it was.
		if (audioCache != null) {
			int savedPosition = audioCache.getPosition(uri);
			if (savedPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(savedPosition);
					setCurrentTime(TimeFormatter.formatMillis(savedPosition));
				}
			} else {
				resetProgress();
			}
		}
	}
	/**
	 * Puts the bar at 0 and the time label at "0:00".
	 */
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	/**
	 * Ends the paused blinking and shows the time, only after currentTimeText has been looked up,
	 * which setCurrentTime does on its first call. startTimeBlink (Paused) starts the blinking.
	 */
	final void stopTimeBlink() {
		if (playbackTimer != null && currentTimeText != null) {
			playbackTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	final void startTimeBlink() {
		if (playbackTimer != null) {
			playbackTimer.start();
		}
	}
	/**
	 * Sets only the items whose visibility changes and invalidates the menu once if any did;
	 * without a bound cache or playlist all three items are hidden.
	 */
	final void updateMenuVisibility() {
		boolean changed = false;
		if (audioCache != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem currentItem = playlist.getItem(currentTrack);
			boolean canDownload = false;
			if (currentItem != null) {
				// Download entries apply only to a remote item not yet in the cache; delete
				// depends only on the item being cached.
				if (currentItem.isRemote() && !audioCache.isCached(uri)) {
					canDownload = true;
				}
			}
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newVisible = canDownload && canDownload(uri);
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = canDownload && audioCache != null && audioCache.getStatus(uri) ==  CacheStatus.DOWNLOADING;
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newVisible = audioCache.isCached(getCurrentUri());
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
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
		if (changed) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * Shows "go to current track" when the service holds this playlist but the playlist's current
	 * index is another track; for example current index 4 with shown track 2 makes it visible.
	 */
	final void updateOptionsMenu() {
		if (gotoCurrentTrackItem != null) {
			boolean isVisible = gotoCurrentTrackItem.isVisible();
			boolean newVisible = audioService != null && currentTrack != -1 && isServiceTrackLoaded() && !(playlist != null && playlist.getCurrentIndex() == currentTrack);
			if (isVisible != newVisible) {
				gotoCurrentTrackItem.setVisible(newVisible);
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Shows exactly one of play and pause, and points the button bar's click at the matching
	 * action so a tap anywhere on the bar toggles playback.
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
	 * Starts the shown track according to where its audio lives; an invalid index or missing
	 * playlist does nothing.
	 */
	private void startPlayback(PlayMode defaultMode) {
		if (playlist == null || !playlist.isValidIndex(currentTrack)) {
			return;
		}
		// The service is given this playlist before the play intent so that TRACK_INDEX refers to
		// this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setActive(true);
		}		
		AudioItem item = playlist.getItem(currentTrack);
		if (item == null) {
			return;
		}
			String uri;
			// Assets and local files play directly; the bar position is stored as the saved
			// position and sent as SEEK_TO so playback resumes where the bar shows.
			if (item.isAsset() || item.isLocalFile()) {
				Intent intent;
				intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPosition);
				uri = item.getUri();
				if (audioCache != null) {
					audioCache.setPosition(uri, seekPosition);
				}
				setStatusText(CacheStatus.PLAYING);
				startAudioService(intent);
			} else if (!item.isLiveStream() && item.isRemote()) {
				uri = item.getUri();
				if (audioCache != null) {
					if (audioCache.isCached(item.getUri())) {
						Intent intent;
						intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
						intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
						int seekPosition2 = getSeekPosition();
						intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPosition2);
						audioCache.setPosition(uri, seekPosition2);
						// If the service already holds this track and is streaming, the status
						// says STREAMING instead of PLAYING.
						if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri())) {
							if (audioService.isStreaming()) {
								setStatusText(CacheStatus.STREAMING);								
							} else {
								setStatusText(CacheStatus.PLAYING);
							}
						} else {
							setStatusText(CacheStatus.PLAYING);							
						}
						startAudioService(intent);
					} else if (defaultMode == PlayMode.STREAM) {
						Intent intent;
						intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", currentTrack);
						intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
						int seekPosition2 = getSeekPosition();
						intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPosition2);
						audioCache.setPosition(uri, seekPosition2);
						if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri())) {
							if (audioService.isPlayingLocalFile()) {
								setStatusText(CacheStatus.PLAYING);
							} else {
								setStatusText(CacheStatus.STREAMING);
							}
						} else {
							setStatusText(CacheStatus.STREAMING);
						}
						startAudioService(intent);
					} else if (canDownload(uri)) {
						String fromUri = item.getUri();
						if (fromUri != null && fromUri.length() > 0) {
							// Downloads need external storage; without it the user is told and
							// nothing starts.
							if (StorageChecker.isExternalStorageAvailable()) {
								audioCache.setPosition(uri, getSeekPosition());
								// The last argument true asks for playback after download, and a
								// false result means the download could not be queued.
								if (!audioCache.download(fromUri, false, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				} else {
					// A remote item cannot be played or downloaded here while the cache is
					// unbound.
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
	}
	
	/**
	 * Adds the item unless an item with this id is already in the menu.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
		if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, resId);
        }
	}
	/**
	 * Null and empty names never match, so "" is not taken as the current track even when
	 * getCurrentUri returns "".
	 */
	final boolean isCurrentTrack(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}
	final void pausePlayback() {
		// Pauses only the service's playback of this playlist at the shown index; PAUSED is stored
		// in the cache before the pause intent goes out.
		if ((audioService != null) && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack) {
			if (audioCache != null) {
				audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		finish();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by onCreate as the restored track index.
		outState.putInt("Track", currentTrack);
	}
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
	}
	protected void onResume() {
		super.onResume();
		LifecycleTracker.onResume(this);
	}
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		// Stops the blink timer so no ticks run after the screen is destroyed.
		if (playbackTimer != null) {
			playbackTimer.stop();
		}
		if (backgroundImage != null) {
			// Drops both the image and the background drawable from the view before the field is
			// cleared.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
}
