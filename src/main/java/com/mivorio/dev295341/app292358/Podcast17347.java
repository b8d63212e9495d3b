/*
 * Shows one podcast's episode list and drives playback, downloads and track-info lookups through
 * two bound services, a playlist-manager service and four broadcast receivers. onCreate either
 * builds the playlist straight from resource arrays or asks the playlist manager to load a saved
 * copy; a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast then installs the new playlist, syncs it
 * with the audio service and rebinds the list adapter. onStart binds the audio and cache services
 * and registers the receivers, and onStop undoes each of these, so bindings and registrations
 * exist only between those two calls. The nested receivers, connections, listeners and runnables
 * hold a reference to the activity and read or write its playlist, audioService, songCacheService
 * and track-info fields directly. A track-info request runs from a context-menu pick through the
 * progress dialog's onPrepareDialog, a background task and a callback, and ends in the info
 * dialog.
 */
package com.mivorio.dev295341.app292358;

import android.os.IBinder;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener so the transport buttons (play, pause, stop, prev, next) and the
 * repeat indicator all route through onClick.
 */
public class Podcast17347 extends SherlockListActivity implements View.OnClickListener, CacheSyncHost {
	private static final String TAG = "Podcast17347";
	private static final String PLAYLIST_FILENAME = "Podcast17347_playlist.json";
	/**
	 * One day in seconds (86,400). onCreate multiplies it by 1000, so the LOAD request to the
	 * playlist manager carries a maximum age of 86,400,000 ms.
	 */
	private static final long CACHE_EXPIRATION_SECS = 24 * 60 * 60L;
	/**
	 * Static, so every instance shares it. It gates the download entries in the context menu and
	 * is passed to audioService.setActive when the player connects.
	 */
	private static boolean allowDownload = true;


	AudioService audioService;
	Playlist playlist;
	SeekBar seekBar;
	private TextView trackTitleView;
	TextView timeCurrentView;
	private ImageView backgroundImage;
	CacheSource statusSource;
	/**
	 * Added to a list row position to get a playlist index, and subtracted implicitly because
	 * context items store the raw position. With 0, row 3 maps to playlist index 3.
	 */
	private int playlistOffset = 0;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The URL of the last live stream whose metadata fetch failed with status -1 or -3. It is
	 * volatile because MetadataCallback writes it and isNewTrack reads it. It is saved and
	 * restored under "LastBad7Html", so a stream already known to fail is not fetched again after
	 * rotation.
	 */
	volatile String lastBadHtml;
	
	private boolean playlistExpandable = false;
	/**
	 * When true, the next refreshListAdapter call that finds both a playlist and a bound service
	 * may start track 0, and then clears the flag.
	 */
	boolean autoPlayPending = false;
	/**
	 * Set when the framework asks for a non-configuration instance, and reset in onPause.
	 */
	private boolean retainingConfig = false;
	private Parcelable listState;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;

	boolean pendingFlag = false;
	private final Handler handler = new Handler();
	AudioCacheService songCacheService;
	/**
	 * Static resource lookup used to find the "button_grid" drawable by name for the action bar
	 * home button.
	 */
	private static ResourceLookup gridHelper = new ResourceLookup();
	private MenuItem refreshItem;
	/**
	 * Records a request for the refresh spinner made while the refresh menu item did not exist
	 * yet. onCreateOptionsMenu applies the request once the item is inflated.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu. It is true only for expandable
	 * playlists, and it is saved across recreation.
	 */
	private boolean needRefreshAction;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private String statusText;
	/**
	 * Reposts itself through the seek bar every second while the service reports playing.
	 */
	Runnable updateRunnable = new PositionUpdateRunnable(this);

	private AudioServiceReceiver audioServiceReceiver;



	/**
	 * The player binding lives from startAudioService or playTrack until onStop.
	 * PlayerServiceConnection fills audioService when the binding connects.
	 */
	private ServiceConnection playerConnection = new PlayerServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	/**
	 * Together with audioCacheBindRequested, this stops onStart from binding the cache service
	 * twice, and tells onStop whether there is a binding to undo.
	 */
	boolean audioCacheConnected;
	private boolean audioCacheBindRequested;
	/**
	 * The display rotation at creation; -1 until onCreate reads it.
	 */
	private int lastRotation = -1;

	/**
	 * Builds share text in the form "Title (Album, Artist, Date) URI". Example: title "T", album
	 * "A", no artist, a date D gives "T (A, D) uri". With no title, only the URI is used.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		// The text starts empty, so a null item still yields the formatted "listening to" string
		// with an empty argument.
		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.getTitle();
			if (title != null && title.length() > 0) {
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String date = audioItem.getDate();
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);
				if (hasAlbum || hasArtist || hasDate) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasDate) {
							// The stored date string is parsed by DateParser and shown as an
							// abbreviated date with no time.
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasDate) {
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate) {
						title += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				title += audioItem.getUri();
				nowPlayingText = title;
			}
			else {
				String uri = audioItem.getUri();
				if (uri != null && uri.length() > 0) {
					nowPlayingText = audioItem.getUri();
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid and that the item is not a live stream. It then hands the item, its folder and the
	 * ringtone type to SetRingtoneService. Every failure ends in a toast instead of an exception,
	 * except for an unknown type, which getRingtoneTypeName rejects.
	 */
	private void setAsRingtone(int rowIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Playlist list = playlist;
			if (list != null) {
				AudioItem audioItem = null;
				if (list.isValidIndex(rowIndex)) {
					audioItem = list.getItem(rowIndex);
				}
				if (audioItem != null) {
					if (audioItem.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// Voice is assumed when no TelephonyManager is returned. A device whose
						// phone type is NONE can still set notification and alarm sounds, but is
						// refused as a ringtone target.
						boolean hasVoice = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						if (!hasVoice && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
					        Intent intent = new Intent(this, SetRingtoneService.class);
					        intent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_ITEM", audioItem);
					        intent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_FOLDER", list.getFolder());
					        intent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					        startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * On the first call this creates the PlaylistAdapter. Later calls swap in the current playlist
	 * and, if bound, the cache service, so rows always reflect the newest playlist object. It does
	 * nothing when listView is null.
	 */
	private void refreshListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, songCacheService, R.layout.podcast_list_row_podcast17347));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					// When the cache service is not bound, the adapter keeps whatever status
					// source it had. onStop and the cache disconnect clear that source explicitly.
					if (songCacheService != null) {
						adapter.setStatusSource(songCacheService);
					}
				}
			}
			// Restores the scroll spot written by saveListPosition. Missing keys default to index
			// 0 and offset 0, which is the top of the list.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(listIndex, listTop);
			}
			

			// Auto-play starts track 0 when the service is stopped, or when it is paused on a
			// different playlist. If it is paused on this playlist or is playing, nothing starts.
			// The flag is cleared only when this branch runs, so a call made before the service
			// connects leaves it set for PlayerServiceConnection to retry.
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean trackInList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !trackInList)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}


	/**
	 * Saved as "ShowingTrackInfo"; the OK and cancel listeners clear it when the info dialog
	 * closes.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The description scroll offset, captured in onSaveInstanceState and reapplied by
	 * ScrollToEndRunnable.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. It is saved as "GettingTrackInfo", and onCreate treats
	 * its presence as a reason to reload the playlist with no cache age.
	 */
	AudioItem trackInfoItem;
    /**
     * Handle to the running info task, kept so the progress-dialog cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;

	private void showTrackInfo(AudioItem audioItem, LoadedTrack loadedTrack) {
		// Clears the in-flight markers first, because the fetch has finished by the time this is
		// called.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// Posting to the Handler created with the activity moves the dialog work onto the main
			// looper, whichever thread the callback ran on.
			handler.post(new ShowTrackInfoRunnable(this, audioItem, loadedTrack));
		}
	}

	void setTrackInfo(AudioItem audioItem, LoadedTrack loadedTrack) {
		// LoadedTrack.empty() is compared by reference, so only that exact sentinel takes the
		// plain-title branch.
		if (loadedTrack != null && loadedTrack != LoadedTrack.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (loadedTrack.getSongTitle().length() > 0) {
				// For example, item title "Radio" and song title "Tune" give "Radio", a blank
				// line, then "Tune".
				trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + loadedTrack.getSongTitle();
			}
			else {
				trackInfoTitle = audioItem.getTitle();
			}
			// Builds one line each for online or offline (any nonzero status counts as online),
			// current and unique listeners, peak, max and bitrate, joined with the platform line
			// separator.
			trackInfoShoutcast = new StringBuilder()
					.append(loadedTrack.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							loadedTrack.getCurrentListeners(), loadedTrack.getUniqueListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, loadedTrack.getPeakListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, loadedTrack.getMaxListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, loadedTrack.getBitrate()))
					.toString();
		}
		else {
			trackInfoTitle = audioItem.getTitle();
			trackInfoShoutcast = "";
		}
		// Stream info carries no tags, so artist, album and year are reset to empty. This hides
		// their sections in onPrepareDialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.getDescription();
	}

	/**
	 * Applies the mode to the service and the playlist, then persists it under REPEAT_MODE.
	 * onClick's repeat indicator reads that same key to choose the next step in the cycle.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app292358.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so a read in onClick right after sees the new
				// value.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				// One Toast is reused, so rapid taps replace the text instead of queueing a new
				// toast each time.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); 
				}
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Returns false for null. Otherwise it returns true unless the URL equals the last failing
	 * stream URL, so a URL that failed before skips the network fetch.
	 */
	private boolean isNewTrack(String trackUrl) {
		return trackUrl != null && !trackUrl.equals(lastBadHtml);
	}

	/**
	 * Returns false when the cache service is unbound or the URI is empty. Otherwise it checks
	 * whether the cache service's file path for the URI exists on disk.
	 */
	public boolean cachedFileExists(String uri) {
		return songCacheService != null && uri != null && uri.length() > 0
				&& new File(songCacheService.getCachedFilePath(uri)).exists();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public AudioService getAudioService() {
		return audioService;
	}

	public AudioCacheService getAudioCacheService() {
		return songCacheService;
	}

	/**
	 * Sets the playlist's current index, gives the playlist to the service and marks it active. It
	 * then sends the play action with the track index and, when the cache holds one, a resume
	 * position.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(trackIndex);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setActive(true);
	        Intent intent = new Intent(audioService.getPlayAction());
	        intent.setClass(this, audioService.getClass());
	        intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
	        if (songCacheService != null) {
		        int position = songCacheService.getPosition(audioItem.getUri());
		        // A saved position such as 42000 is sent as SEEK_TO 42000; a negative value adds
		        // no seek extra, so playback starts from the beginning.
		        if (position >= 0) {
		        	intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", position);
		        }
	        }
	        startService(intent);
	        // Dropping the cached view makes showTrackTitle look the view up again on its next
	        // use.
	        trackTitleView = null;
			// If the player is not bound yet, this binds with the same intent and sets
			// bindRequested. startAudioService then will not bind a second time, and onStop knows
			// there is a binding to undo.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * statusText is kept so onSaveInstanceState can restore the message after recreation.
	 */
	private void showTrackTitle(String status) {
		statusText = status;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
			
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

    /**
     * Maps the three RingtoneManager types to display names. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
    	String ringtoneTypeName;
    	switch (type) {
    	case RingtoneManager.TYPE_RINGTONE:
    		ringtoneTypeName = getString(R.string.ringtone);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		ringtoneTypeName = getString(R.string.notification_sound);
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		ringtoneTypeName = getString(R.string.alarm_sound);
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return ringtoneTypeName;
	}

	/**
	 * Builds a trackless playlist carrying the folder and modes and publishes it through the
	 * manager's static slot before sending EXPAND. The service then receives the resource-array
	 * ids, the file name and a save-after flag. Its PLAYLIST_EXPANDED broadcast is what installs
	 * the result, and the spinner stays up until then.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17347.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast17347_PlaylistManager.class);

		Playlist newPlaylist = new PlaylistBuilder(this)
				.setFolder("Podcast17347/podcast_playlist_292358_295341_17347")
				.setExpandMode(ExpandMode.MANUAL)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setDetailActivity("com.mivorio.dev295341.app292358.Podcast17347_Episode")
				.build();

		if (newPlaylist != null) {
			Podcast17347_PlaylistManager.setCurrentPlaylist(newPlaylist);

			intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast17347_track_files);
			intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast17347_track_titles);
			intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast17347_track_descriptions);
			intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast17347_track_types);
	        intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
	        intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

	        startService(intent);
	        showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
	        refreshListAdapter(this.getListView());
		}
	}

	/**
	 * Precedence is the playlist's mode, then the service's mode, then SEQUENTIAL when neither
	 * exists.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the first visible row and its top child's pixel offset (0 when there is no child),
	 * plus the player state name and current index. For example, row 5 scrolled up by 30 px stores
	 * 5 and -30, which setSelectionFromTop later reproduces.
	 */
	private void saveListPosition() {
		int listIndex = this.getListView().getFirstVisiblePosition();
		View v = this.getListView().getChildAt(0);
		int listTop = v == null ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		Analytics.init(this);
		// -1 means the theme has not been read yet, so it is read only once per instance.
		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeIndex(this);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ActionBarHelper.setHomeButton(ab, false, gridHelper.getDrawableId(this, "button_grid"));
			ActionBarHelper.applyTheme(this, ab, themeIndex);
		}
        ListView listView = getListView();
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            int resId = R.drawable.podcast17347_background_image;
            BackgroundImageLoader.loadImage(backgroundImage, getResources(), resId);
        }

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7F333333);
        }

		boolean cacheExpired = false;
		// Restores the track-info fields, status text and menu flags saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress at save time forces the reload below to use a max age
			// of 0.
			if (trackInfoItem != null) {
				cacheExpired = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoPlayPending = false;
		// This branch runs only when the manager is not already loading. Otherwise the in-flight
		// load's broadcast will deliver the playlist.
		if (!Podcast17347_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast17347_track_types, R.array.Podcast17347_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// loadMaxAge is 0 when the info dialog was open or a fetch was pending. Otherwise
				// it is one day in milliseconds, so the manager may reuse a saved file younger
				// than that.
				long loadMaxAge = 0;
				if (!showingTrackInfo && !cacheExpired) {
					loadMaxAge = CACHE_EXPIRATION_SECS * 1000L;
				}
		        Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17347.PlaylistManager.action.LOAD",
		                null, this, Podcast17347_PlaylistManager.class);
		        intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		        intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS", loadMaxAge);

		        startService(intent);
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and bound right away.
				playlist = new PlaylistBuilder(this)
				.setFolder("Podcast17347/podcast_playlist_292358_295341_17347")
				.setTracks(this, R.array.Podcast17347_track_files, R.array.Podcast17347_track_titles, R.array.Podcast17347_track_descriptions, R.array.Podcast17347_track_types)
				.setExpandMode(ExpandMode.MANUAL)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setDetailActivity("com.mivorio.dev295341.app292358.Podcast17347_Episode")
				.build();
				refreshListAdapter(listView);
			}
		}
		else {
			// On a fresh start the flags are recomputed. After recreation the restored values
			// stand, and a running expansion shows the spinner again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast17347_track_types, R.array.Podcast17347_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast17347_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleTracker.setupLayout(this,
				(LinearLayout) findViewById(R.id.contentLayout));

		BannerHelper.setup(this);
		// Reads the current display rotation into lastRotation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list's own scroll state goes into the bundle; onRestoreInstanceState reads it back
		// and onResume applies it.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing.
		// Otherwise the last captured value is kept in the field.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Applied in onResume rather than here, after the adapter has had a chance to be set.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared after use, so later resumes do not jump back to an old position.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleTracker.onResume(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		// Runs after super.onPause so the saved position and player state are current when the
		// screen is left.
		saveListPosition();
		retainingConfig = false;
	}


	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// LifecycleTracker.onRestart is called only for expandable playlists.
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}

	
	/**
	 * -1 until onCreate reads the theme from ActionBarHelper.
	 */
	int themeIndex = -1;
	private Toast toast = null;
	private PlayMode playbackMode = PlayMode.STREAM;
	
	@Override
	protected void onStart() {
		// Binds the player and cache services and registers four receivers. Each receiver is
		// registered only when its field is null, and onStop unregisters it and nulls the field,
		// so a repeated start cannot register twice.
		super.onStart();
		LifecycleTracker.onStart(this);
		ActionBarHelper.refreshTheme(getSupportActionBar(), themeIndex);
		// Reads the play mode from PodcastPreferences on every start, so a change made in the
		// preferences screen is picked up on return.
		playbackMode = PodcastPreferences.getPlayMode(this);
		startAudioService();
		// Asks the cache service to start through the START action. CacheServiceConnection then
		// requests this podcast's cache file.
		if (!audioCacheConnected && !audioCacheBindRequested) {
			audioCacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.Podcast17347.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17347.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17347.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		Analytics.trackScreen(this, "Podcast");
	}

	/**
	 * Binds only when neither bound nor already requested. The player-type extra 2 matches the
	 * value sent with the play intents elsewhere in this class.
	 */
	final void startAudioService() {
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
	}

	/**
	 * True when the service is bound and holds the same playlist as this screen; it does not look
	 * at the player state.
	 */
	final boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The playlist is placed in the manager's static slot before startService, so the SAVE handler
	 * has it to write.
	 */
	final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17347.PlaylistManager.action.SAVE",
                null, this, Podcast17347_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast17347_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	/**
	 * serviceBound covers connected to disconnected. bindRequested covers the time from
	 * bindService until connection, and again after a disconnect. onStop unbinds when either is
	 * set.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;

	// Carries the current track and state over from the service's playlist, then hands the playlist to the service.
	void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// If the service already holds this activity's playlist object, no index needs
				// carrying over; only the player state is copied.
				if (!servicePlaylist.isIdentical((Object) playlist)) {
					// A service playing some other playlist is left untouched, and this method
					// returns without handing the new one over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackId = servicePlaylist.getCurrentIndex();
					// The service playlist's index is trusted only when its item matches the
					// service's current item. Otherwise the current item is looked up in the new
					// playlist by equality, then by URI. For example, if the item sat at 4 and now
					// sits at 6, indexOf returns 6.
					if (trackId == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackId), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackId = newPlaylist.indexOf(audioItem);
							if (trackId == -1) {
								trackId = newPlaylist.indexOfUri(audioItem.getUri());
							}
						}
						else {
							trackId = -1;
						}
					}
					// A -1 or out-of-range index leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(trackId)) {
						newPlaylist.setCurrentIndex(trackId);
					}
				}
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
					startService(intent);
					Analytics.sendEvent("Podcast", "Play", TAG);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					BaseAdapter a = (BaseAdapter) getListAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(TrackAdvance.MANUAL);
					BaseAdapter a = (BaseAdapter) getListAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// The shuffle mode is not changed here; only its message is looked up.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					getString(R.string.audio_shuffle_is_on);
				}
				else {
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				// The stored mode defaults to OFF and steps OFF to ONE_TRACK to ALL_TRACKS and
				// back to OFF. valueOf throws on a stored name that is not a RepeatMode constant.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev295341.app292358.SoundBoardActivity", MODE_PRIVATE)
						.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Removes the spinner and drops any pending spinner request.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressWhenReady = false;
	}

	/**
	 * If the refresh item does not exist yet, only the request is recorded; onCreateOptionsMenu
	 * calls this again once the item exists.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	/**
	 * Installs playlists delivered by the manager's broadcasts, falls back to expanding when
	 * nothing was loaded, and stops the spinner on an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		final Podcast17347 podcast;

		public PlaylistManagerReceiver(Podcast17347 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev295341.app292358.Podcast17347.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the swap. It is true when the service has no playlist or
				// follows the old one, which means the service should also get the new one.
				boolean contextChangesInPlaylist = podcast.audioService != null &&
						(podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = podcast.getShuffleMode();
				Playlist loadedPlaylist = Podcast17347_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					podcast.playlist = loadedPlaylist;
					podcast.playlist.setRepeatMode(repeatMode);
					podcast.playlist.setShuffleMode(shuffleMode);
					podcast.syncPlaylistWithService(podcast.playlist);
					podcast.refreshListAdapter(podcast.getListView());
					// A loaded playlist is saved right away; the expanded branch below skips this
					// because EXPAND was sent with SAVE_AFTER_EXPANDING.
					podcast.savePlaylist();
					if (contextChangesInPlaylist) {
						podcast.audioService.setPlaylist(podcast.playlist);
				        podcast.audioService.refreshPlaylist();
					}
					podcast.invalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev295341.app292358.Podcast17347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		        // With no saved playlist to load, the list is rebuilt from resources instead.
		        podcast.expandPlaylist();
			}
			else if ("com.mivorio.dev295341.app292358.Podcast17347.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean contextChangesInPlaylist = podcast.audioService != null &&
						(podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = podcast.getShuffleMode();
				Playlist expandedPlaylist = Podcast17347_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					podcast.playlist = expandedPlaylist;
					podcast.playlist.setRepeatMode(repeatMode);
					podcast.playlist.setShuffleMode(shuffleMode);
					podcast.syncPlaylistWithService(podcast.playlist);
					podcast.refreshListAdapter(podcast.getListView());
					if (contextChangesInPlaylist) {
						podcast.audioService.setPlaylist(podcast.playlist);
				        podcast.audioService.refreshPlaylist();
					}
					podcast.invalidateOptionsMenu();
				}
				podcast.hideRefreshProgress();
			}
			else if ("com.mivorio.dev295341.app292358.Podcast17347.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev295341.app292358.Podcast17347.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws if the extra holds a name that is not a PlaylistStatus
					// constant. Only ERROR_EXPANDING stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
				        podcast.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache-service broadcasts: it redraws rows on status changes, plays downloads
	 * flagged for autoplay, and reports deletions and errors.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast17347 podcast;
		
		public AudioCacheServiceReceiver(Podcast17347 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				BaseAdapter a = (BaseAdapter) podcast.getListAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Autoplay needs both the AUTOPLAY extra and a URI present in this playlist. The
				// track then plays at its index, and startAudioService makes sure the player is
				// bound.
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int itemIndex = -1;
					if (podcast.playlist != null) {
						itemIndex = podcast.playlist.indexOfUri(fromUri);
					}
					if (itemIndex != -1 && intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false)) {
						if (podcast.audioService != null) {
							podcast.audioService.setPlaylist(podcast.playlist);
					        podcast.audioService.refreshPlaylist();
							podcast.audioService.setActive(true);
						}
				        Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY",
				                null, podcast, AudioService.class);
				        playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", itemIndex);
				        playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
				        podcast.startService(playIntent);
				        podcast.startAudioService();
					}
				}
			}
			else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int itemIndex = -1;
					if (podcast.playlist != null) {
						itemIndex = podcast.playlist.indexOfUri(fromUri);
					}
					// Deletions are reported only when the URI belongs to this playlist, so
					// broadcasts about other podcasts' files are ignored.
					if (itemIndex != -1) {
						Toast toast = Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
				// Only this podcast's cache file starts the sync task. The task reference is kept
				// so onStop can cancel it.
				if (filename != null && filename.equals("Podcast17347_cache.dat")) {
					podcast.cacheLoadTask = new CacheStateSyncTask(podcast);
					if (podcast.cacheLoadTask != null) {
						podcast.cacheLoadTask.execute();
					}
					BaseAdapter a = (BaseAdapter) podcast.getListAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast toast = Toast.makeText(podcast, errorMessage, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		final Podcast17347 podcast;

		public SetRingtoneReceiver(Podcast17347 podcast) {
			this.podcast = podcast;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Every action is ignored unless the service holds this screen's playlist, so broadcasts from
	 * another playlist's playback do not move this seek bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		final Podcast17347 podcast;

		public AudioServiceReceiver(Podcast17347 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (podcast.isCurrentPlaylistPlaying()) {
				if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
					intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
					BaseAdapter a = (BaseAdapter) podcast.getListAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
					if (podcast.seekBar != null) {
						// A missing position extra shows as 0; the time view is looked up on first
						// use.
						int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
						podcast.seekBar.setProgress(seekPosition);
						String timeCurrent = TimeFormatter.formatMillis(seekPosition);
						if (podcast.timeCurrentView == null) {
							podcast.timeCurrentView = (TextView) podcast.findViewById(R.id.time_current);
						}
						if (podcast.timeCurrentView != null) {
							podcast.timeCurrentView.setText(timeCurrent);
						}
					}
				}
				else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
					String statusText = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
					if (statusText != null) {
						// An error message from the player replaces the track title text and is
						// remembered for state saving.
						podcast.showTrackTitle(statusText);
					}
				}
			}
		}
	}

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless a save is already running, and cancels the sync
		// task. It then unbinds both services, unregisters all four receivers and drops view
		// references. Every flag and field it clears is one that onStart checks before binding or
		// registering again.
		super.onStop();
		if (playlistExpandable && !Podcast17347_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		PlaylistAdapter a = (PlaylistAdapter) getListAdapter();
		if (a != null) {
			// The adapter's status source is cleared before the cache service is unbound, so rows
			// stop reading from a service that is going away.
			a.setStatusSource((CacheSource) null);
		}
		if (audioCacheConnected || audioCacheBindRequested) {
			unbindService(cacheConnection);
			audioCacheConnected = false;
			audioCacheBindRequested = false;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
	    hideRefreshProgress();
		LifecycleTracker.onStop(this);
		Analytics.endSession(this);
	}


	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
        AudioService audioService = this.audioService;
        // The info task is cancelled so its callback does not reach an activity that is already
        // destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        this.audioService = null;

		// Releases the background drawables held by the image view.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// Without shareMenuEnabled, the share item is removed. Otherwise its provider gets a
		// history file and the current share intent.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareProvider != null) {
					String shareHistoryFileName = "share_history.xml";
					shareProvider.setShareHistoryFileName(shareHistoryFileName);
					shareProvider.setShareIntent(buildShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addCommonMenuItems(inflater, menu);

		// The refresh item is kept only when needRefreshAction is set, and a spinner request made
		// earlier is applied now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		switch (item.getItemId()) {
		case R.id.share:
			startActivity(buildShareIntent());
			isHandled = true;
			break;
		case R.id.refresh:
			// The scroll spot is saved before expanding, so refreshListAdapter can return to it
			// when the new playlist arrives.
			saveListPosition();
	        expandPlaylist();
			Analytics.sendEvent("Podcast", "Refresh", TAG);
			Analytics.sendEventAll("Podcast", "Refresh", null);
			isHandled = true;
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			isHandled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
		        startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			isHandled = true;
			break;
		case R.id.shuffle_mode_on:
			break;
		case R.id.shuffle_mode_off:
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				isHandled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				isHandled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				isHandled = true;
			}
			break;
		case R.id.goto_current_track:
			int activeTrackIndex = -1;
				// The episode screen opens only when the service holds this playlist and it has a
				// current index; otherwise a toast says there is none.
				if (playlist != null && audioService != null) {
					boolean trackInList = playlist.isSamePlaylist(audioService.getPlaylist());
					activeTrackIndex = playlist.getCurrentIndex();
					if (!trackInList || activeTrackIndex == -1) {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
					else {
				        Intent intent = new Intent(this, Podcast17347_Episode.class);
				        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        intent.putExtra("TRACK_INDEX", activeTrackIndex);
						Podcast17347_PlaylistManager.setCurrentPlaylist(playlist);
				        startActivity(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			isHandled = true;
			break;
		default:
			break;
		}
		// Because of short-circuit evaluation, ActionBarHelper sees the item only when nothing
		// above handled it. If either handles it the result is true; otherwise super decides.
		if (!isHandled && !ActionBarHelper.handleMenuItem(this, item)) {
			isHandled = super.onOptionsItemSelected(item);
		}
		else {
			isHandled = true;
		}
		return isHandled;
	}

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to item is shown under the same conditions the goto_current_track action itself
		// checks.
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			if (playlist != null && audioService != null) {
				boolean trackInList = playlist.isSamePlaylist(audioService.getPlaylist());
				int activeTrackIndex = playlist.getCurrentIndex();
				if (!trackInList || activeTrackIndex == -1) {
					gotoItem.setVisible(false);
				}
				else {
					gotoItem.setVisible(true);
				}
			}
			else {
				gotoItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The playlist is published through the manager's static slot before the episode screen
		// starts, with CLEAR_TOP so an existing episode screen is reused.
		int itemIndex = position + playlistOffset;
		if (itemIndex >= 0) {
	        Intent intent = new Intent(this, Podcast17347_Episode.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intent.putExtra("TRACK_INDEX", itemIndex);
			Podcast17347_PlaylistManager.setCurrentPlaylist(playlist);
	        // The launch goes through LifecycleTracker.runTask instead of calling startActivity
	        // directly.
	        LifecycleTracker.runTask(this, new StartActivityTask(this, intent));
		}
		super.onListItemClick(l, v, position, id);		
	}

	private Intent buildShareIntent() {
		String nowPlayingText = "";
		// A prepared service supplies the text, ignoring its no-track placeholder, followed by the
		// current URI. Otherwise the playlist's current item is used. If the text is still empty,
		// the activity title is used.
		if (audioService != null && audioService.isPrepared()) {
			String playlistTitle = audioService.getNowPlayingText();
			if (playlistTitle != null && playlistTitle.length() > 0) {
				if (!playlistTitle.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, playlistTitle);
				}
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}
				nowPlayingText += audioItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (nowPlayingText.length() == 0) {
			nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeIndex));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		return intent;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each of the artist, album, year, stream and description sections is shown with its text
		// when the value is non-empty. Otherwise its heading, line and text are hidden.
		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					}
					else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll restore is posted so it runs after the dialog has laid
							// out its text.
							scrollView.post(new ScrollToEndRunnable(this, scrollView));
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_PROGRESS_DIALOG_ID) {
			// Chooses a fetch by item type. A live stream uses MetadataFetchTask unless its URI
			// last failed, in which case empty info is shown at once. An asset uses AssetInfoTask
			// on an asset file descriptor. Anything else uses CacheMetadataTask with the URI.
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.getTrackType().isLiveStream()) {
					if (isNewTrack(audioItem.getUri())) {
						trackInfoItem = audioItem;
						MetadataCallback callback = new MetadataCallback(this, audioItem);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(audioItem.getUri());
					}
					else {
						showTrackInfo(audioItem, LoadedTrack.empty());
					}
				}
				else {
					trackInfoItem = audioItem;
					TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String uri = audioItem.getUri();
							String audioFolder = playlist != null ? playlist.getFolder() : null;
							// The asset path is prefixed with the playlist folder when there is
							// one; folder "F" and URI "a.mp3" give "F/a.mp3".
							if (audioFolder != null && !"".equals(audioFolder)) {
								uri = audioFolder + "/" + uri;
							}
							task.execute(getAssets().openFd(uri));
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoFailedRunnable(this, audioItem));
							}
						}
					}
					else {
						CacheMetadataTask metadataTask = new CacheMetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(audioItem.getUri());
					}
				}
			}
			else {
				// With no item, a posted runnable removes the progress dialog and shows an error
				// toast.
				if (handler != null) {
					handler.post(new ShowTrackInfoErrorRunnable(this));
				}
				Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == DIALOG_FACTORY_ID) {
			DialogFactory.prepareDialog(dialog);
		}
	}
	
	/**
	 * Dialog ids used by onCreateDialog and onPrepareDialog.
	 */
	final static int DIALOG_FACTORY_ID = 0;
	final static int TRACK_INFO_DIALOG_ID = 2;
	final static int GETTING_TRACK_INFO_PROGRESS_DIALOG_ID = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_FACTORY_ID:
			return DialogFactory.createDialog(this);
		case TRACK_INFO_DIALOG_ID:
	        LayoutInflater factory = LayoutInflater.from(this);
	        View layout = factory.inflate(R.layout.audio_track_info, null);
	        // The inflated layout is kept so onPrepareDialog and onSaveInstanceState can reach the
	        // dialog's views.
	        trackInfoView = layout;
	        return new AlertDialog.Builder(this)
	            .setTitle(R.string.track_info_dialog_title)
	            .setView(layout)
	            .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
	            .setOnCancelListener(new TrackInfoCancelListener(this))
	            .create();
		case GETTING_TRACK_INFO_PROGRESS_DIALOG_ID:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch through
			// TrackInfoProgressCancelListener.
			dialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

    CacheStateSyncTask cacheLoadTask;
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Group ids encode the action and item ids carry the raw row position;
		// onContextItemSelected adds playlistOffset back.
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int rowIndex = adapterInfo.position + playlistOffset;
		Playlist list = playlist;
		if (list != null && list.isValidIndex(rowIndex)) {
			AudioItem audioItem = list.getItem(rowIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (songCacheService != null) {
				// For a remote, non-live, uncached item, this adds download, download-and-play,
				// cancel, stream and playback entries, depending on the cache status. Local, live
				// or cached items take the else branch.
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLiveStream()
						&& !songCacheService.isCached(audioItem.getUri())) {
					if (allowDownload) {
						CacheStatus cacheStatus;
						// Download is offered unless the URI is queued, downloading, downloaded or
						// playing. Download-and-play is left out while the URI is streaming.
						boolean isDownloadAvailable = songCacheService != null &&
								(cacheStatus = songCacheService.getStatus(audioItem.getUri())) != CacheStatus.QUEUED &&
								cacheStatus != CacheStatus.DOWNLOADING &&
								cacheStatus != CacheStatus.DOWNLOADED &&
								cacheStatus != CacheStatus.PLAYING;
						if (isDownloadAvailable) {
							if (songCacheService.getStatus(audioItem.getUri()) != CacheStatus.STREAMING) {
								menu.add(11, adapterInfo.position, 0, R.string.audio_context_menu_download_and_play);	
							}
							menu.add(12, adapterInfo.position, 0, R.string.audio_context_menu_download);	
						}
					}
					if (songCacheService != null &&
							songCacheService.getStatus(audioItem.getUri()) == CacheStatus.DOWNLOADING) {
						menu.add(13, adapterInfo.position, 0, R.string.audio_context_menu_cancel_download);	
					}
					CacheStatus streamStatus;
					// Stream is offered unless the URI is already streaming, downloading,
					// downloaded or playing.
					boolean isStreamAvailable = songCacheService != null &&
							(streamStatus = songCacheService.getStatus(audioItem.getUri())) != CacheStatus.STREAMING &&
							streamStatus != CacheStatus.DOWNLOADING &&
							streamStatus != CacheStatus.DOWNLOADED &&
							streamStatus != CacheStatus.PLAYING;
					if (isStreamAvailable) {
						menu.add(14, adapterInfo.position, 0, R.string.audio_context_menu_stream);
					}
					// Pause, stop and a service-based rewind apply only to the row the service is
					// currently on. Other rows get rewind only when the cache holds a saved
					// position above 0.
					boolean enableAudioControls = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(rowIndex);
					if (enableAudioControls && audioService.isPlaying()) {
						menu.add(16, adapterInfo.position, 0, R.string.audio_context_menu_pause);
					}
					if (enableAudioControls && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, adapterInfo.position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, adapterInfo.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (songCacheService.getPosition(audioItem.getUri()) > 0) {
						menu.add(18, adapterInfo.position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					boolean enableAudioControls = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(rowIndex);
					PlayerState playerState = playlist.getPlayerState();
					// Play is offered unless this row is the service's current row and the
					// playlist state is Playing.
					if (!enableAudioControls || playerState != PlayerState.Playing) {
						menu.add(15, adapterInfo.position, 0, R.string.audio_context_menu_play);
					}
					if (enableAudioControls) {
						if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
							menu.add(16, adapterInfo.position, 0, R.string.audio_context_menu_pause);
						}
						if (playerState != PlayerState.Stopped) {
							menu.add(17, adapterInfo.position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, adapterInfo.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (songCacheService.getPosition(audioItem.getUri()) > 0) {
						menu.add(18, adapterInfo.position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only when the cache reports the URI as cached.
					if (audioItem != null && songCacheService.isCached(audioItem.getUri())) {
						menu.add(19, adapterInfo.position, 0, R.string.audio_context_menu_delete);
					}
				}
            }
			if (shareEnabled) {
				menu.add(4, adapterInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean isHandled = false;
		int itemIndex = item.getItemId();
		// -1 means the item has no row attached, so it goes to super unchanged.
		if (itemIndex != -1) {
			itemIndex += playlistOffset;
			switch (item.getGroupId()) {
			case 1:
				if (canSetRingtone) {
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (canSetNotification) {
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (canSetAlarm) {
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled) {
					Playlist list = playlist;
					if (list != null) {
						AudioItem audioItem = list.getItem(itemIndex);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeIndex));
							}
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							if (intent != null) {
					            startActivity(intent);
							}
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						trackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG_ID);
					}
				}
				break;
			// Download-and-play calls the bound cache service directly. When it is unbound, a
			// DOWNLOAD intent with AUTOPLAY true is sent instead, and AudioCacheServiceReceiver
			// plays the file when DOWNLOADED arrives.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.getTrackType().isLiveStream()) {
						if (songCacheService != null) {
							songCacheService.download(audioItem.getUri(), false, true);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
							startService(intent);
						}
						Analytics.sendEvent("Podcast", "Play", TAG);
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.getTrackType().isLiveStream()) {
						if (songCacheService != null) {
							songCacheService.download(audioItem.getUri(), false, false);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13: {
				if (playlist != null && songCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						songCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			}
			case 14:
				playTrack(itemIndex);
				Analytics.sendEvent("Podcast", "Play", TAG);
				break;
			case 15:
				playTrack(itemIndex);
				Analytics.sendEvent("Podcast", "Play", TAG);
				break;
			// Pause and stop act only when the chosen row is the service's current row of this
			// same playlist.
			case 16: {
		    	boolean enableAudioControls = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
		    			&& playlist.isCurrentIndex(itemIndex);
		    	if (enableAudioControls) {
			      	audioService.refreshPlaylist();
		            audioService.setActive(true);
			        startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
		    	}
				break;
			}
			case 17: {
		    	boolean enableAudioControls = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
		    			&& playlist.isCurrentIndex(itemIndex);
		    	if (enableAudioControls) {
			      	audioService.refreshPlaylist();
		            audioService.setActive(true);
			        startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
		    	}
				break;
			}
			// For the current row, rewind seeks the player to 0 and clears the saved position. For
			// any other row it only clears the saved position. In both cases the rows are redrawn.
			case 18: {
	        	boolean needUpdate = false;
		    	if (audioService != null && playlist != null) {
			    	boolean enableAudioControls = playlist.isSamePlaylist(audioService.getPlaylist())
			    			&& playlist.isCurrentIndex(itemIndex);
			    	if (enableAudioControls) {
				      	audioService.refreshPlaylist();
			            audioService.setActive(true);
			            audioService.seekTo(0);
		            	if (songCacheService != null) {
		            		songCacheService.setPosition(playlist.getUri(itemIndex), 0);
		            	}
			            needUpdate = true;
			    	}
			    	else if (songCacheService != null) {
	            		songCacheService.setPosition(playlist.getUri(itemIndex), 0);
			            needUpdate = true;
			    	}
			    	if (needUpdate) {
				        BaseAdapter a = (BaseAdapter) getListAdapter();
				        if (a != null) {
							a.notifyDataSetChanged();
				        }
			    	}
		    	}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (songCacheService != null) {
							songCacheService.delete(audioItem.getUri());
						}
						else {
							Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
			// Any matched group counts as handled, even when its guard stopped the action.
			isHandled = true;
		}
		else {
			isHandled = super.onContextItemSelected(item);
		}
		return isHandled;
	}

	/**
	 * The timer runs ProgressUpdater, which toggles the elapsed-time view on each tick.
	 */
	private ProgressTimer metadataLoader = new ProgressTimer(new ProgressUpdater(this));

	/**
	 * Takes the service's playlist when it holds the same one, or hands it this playlist when it
	 * holds none; a different non-empty service playlist is left alone.
	 */
	static final class PlayerServiceConnection implements ServiceConnection {
		final Podcast17347 podcast;

		PlayerServiceConnection(Podcast17347 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder to reach the service instance; the flags then
			// mark the binding as live.
			podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
			podcast.serviceBound = true;
			podcast.bindRequested = false;
			if (podcast.playlist != null && podcast.audioService != null) {
				Playlist servicePlaylist = podcast.audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.refreshPlaylist();
					podcast.audioService.setActive(allowDownload);
				}
				else if (podcast.playlist.isSamePlaylist(servicePlaylist)) {
					podcast.playlist = servicePlaylist;
					podcast.audioService.refreshPlaylist();
					podcast.audioService.setActive(allowDownload);
					PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A pending auto-play is retried now that the service exists.
				if (podcast.autoPlayPending) {
					podcast.refreshListAdapter(podcast.getListView());
				}
			}
			// The menu is rebuilt so the go-to-current-track item reflects the new service state.
			podcast.invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			podcast.serviceBound = false;
			// The binding itself remains until onStop unbinds it.
			podcast.bindRequested = true;
		}
	}

	/**
	 * Loads this podcast's cache file; its LOADED broadcast starts the sync task. While bound,
	 * the rows read their status from the cache service.
	 */
	static final class CacheServiceConnection implements ServiceConnection {
		final Podcast17347 podcast;

		CacheServiceConnection(Podcast17347 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			podcast.songCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			podcast.audioCacheConnected = true;
			podcast.audioCacheBindRequested = false;
			// Loading this podcast's cache file leads to the LOADED broadcast that starts
			// CacheStateSyncTask.
			podcast.songCacheService.requestCache("Podcast17347_cache.dat");
			// If the service already plays this playlist, it is marked active again.
			if (podcast.isCurrentPlaylistPlaying()) {
				podcast.audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
			if (adapter != null) {
				adapter.setStatusSource(podcast.songCacheService);
			}
			podcast.invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Both flags are cleared, so the next onStart binds again, and the rows stop using the
			// lost service.
			podcast.audioCacheConnected = false;
			podcast.audioCacheBindRequested = false;
			PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
			if (adapter != null) {
				adapter.setStatusSource((CacheSource) null);
			}
		}
	}

	/**
	 * Blinks the elapsed-time text on each ProgressTimer tick.
	 */
	static final class ProgressUpdater implements Runnable {
		final Podcast17347 podcast;

		ProgressUpdater(Podcast17347 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void run() {
			if (podcast.timeCurrentView != null) {
				podcast.timeCurrentView.setVisibility(
						podcast.timeCurrentView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	/**
	 * Moves the seek bar to the service position, again every second while playing.
	 */
	static final class PositionUpdateRunnable implements Runnable {
		final Podcast17347 podcast;

		PositionUpdateRunnable(Podcast17347 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void run() {
			if (podcast.audioService != null && podcast.seekBar != null) {
				int position = podcast.audioService.getPosition();
				if (podcast.timeCurrentView == null) {
					podcast.timeCurrentView = (TextView) podcast.findViewById(R.id.time_current);
				}
				// A position of -1 shows as 0:00.
				if (position != -1) {
					podcast.seekBar.setProgress(position);
					if (podcast.timeCurrentView != null) {
						podcast.timeCurrentView.setText(TimeFormatter.formatMillis(position));
					}
				}
				else {
					podcast.seekBar.setProgress(0);
					if (podcast.timeCurrentView != null) {
						podcast.timeCurrentView.setText("0:00");
					}
				}
				// Rescheduling stops once the service is not playing; a later call to this
				// runnable is needed to start updates again.
				if (podcast.audioService.isPlaying()) {
					podcast.seekBar.postDelayed(podcast.updateRunnable, 1000);
				}
			}
		}
	}

	static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
		final Podcast17347 podcast;

		TrackInfoOkListener(Podcast17347 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Clearing the flag means saved state no longer records the info dialog as open.
			podcast.showingTrackInfo = false;
		}
	}

	static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
		final Podcast17347 podcast;

		TrackInfoCancelListener(Podcast17347 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			podcast.showingTrackInfo = false;
		}
	}

	/**
	 * Cancelling the "getting track info" dialog stops the fetch behind it.
	 */
	static final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
		final Podcast17347 podcast;

		TrackInfoProgressCancelListener(Podcast17347 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// This acts only when a task is running; removeDialog makes the next request build a
			// fresh progress dialog.
			if (podcast.trackInfoTask != null) {
				podcast.trackInfoTask.cancel(true);
				podcast.trackInfoTask = null;
				podcast.trackInfoItem = null;
				podcast.removeDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG_ID);
			}
		}
	}

	static final class ShowTrackInfoRunnable implements Runnable {
		final Podcast17347 podcast;
		final AudioItem item;
		final LoadedTrack track;

		ShowTrackInfoRunnable(Podcast17347 podcast, AudioItem item, LoadedTrack track) {
			this.podcast = podcast;
			this.item = item;
			this.track = track;
		}

		@Override
		public void run() {
			// Swaps the progress dialog for the info dialog. The analytics label records whether
			// the URI was one marked as failing.
			podcast.removeDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG_ID);
			podcast.setTrackInfo(item, track);
			podcast.showingTrackInfo = true;
			podcast.showDialog(TRACK_INFO_DIALOG_ID);
			if (podcast.isNewTrack(item.getUri())) {
				Analytics.sendEventAll("Podcast", "Show Track Info", "Valid 7.html");
			}
			else {
				Analytics.sendEventAll("Podcast", "Show Track Info", "Invalid 7.html");
			}
		}
	}

	/**
	 * The asset could not be opened: only the item's own title and description are shown.
	 */
	static final class ShowTrackInfoFailedRunnable implements Runnable {
		final Podcast17347 podcast;
		final AudioItem item;

		ShowTrackInfoFailedRunnable(Podcast17347 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void run() {
			podcast.removeDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG_ID);
			podcast.trackInfoTitle = item.getTitle();
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.getDescription();
			podcast.showingTrackInfo = true;
			podcast.showDialog(TRACK_INFO_DIALOG_ID);
			Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/**
	 * Used when no item was available for the request; it closes the progress dialog and reports
	 * the failure in a toast.
	 */
	static final class ShowTrackInfoErrorRunnable implements Runnable {
		final Podcast17347 podcast;

		ShowTrackInfoErrorRunnable(Podcast17347 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void run() {
			podcast.removeDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG_ID);
			Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Restores the saved vertical offset of the info dialog's scroll view.
	 */
	static final class ScrollToEndRunnable implements Runnable {
		final Podcast17347 podcast;
		final ScrollView scrollView;

		ScrollToEndRunnable(Podcast17347 podcast, ScrollView scrollView) {
			this.podcast = podcast;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, podcast.trackInfoScrollY);
		}
	}

	/**
	 * Stream server status for a live stream. Error codes -1 and -3 mark the URI as a bad 7.html.
	 */
	static final class MetadataCallback implements InfoLoadCallback {
		final Podcast17347 podcast;
		final AudioItem item;

		MetadataCallback(Podcast17347 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void onLoaded(LoadedTrack track) {
			// Results go through showTrackInfo, which clears the fetch state and posts the dialog
			// update to the main looper.
			podcast.showTrackInfo(item, track);
		}

		@Override
		public void onError(String url, int status) {
			switch (status) {
			case -3:
			// Status -1 or -3 records the URL, so isNewTrack returns false for it and the next
			// request shows empty info without fetching. Other statuses only show empty info.
			case -1:
				podcast.lastBadHtml = url;
				break;
			default:
				break;
			}
			podcast.showTrackInfo(item, LoadedTrack.empty());
		}
	}

	/**
	 * Tags read from an asset or file; null metadata leaves artist, album and year empty.
	 */
	static final class TrackInfoCallback implements com.mivorio.dev295341.app292358.MetadataCallback {
		final Podcast17347 podcast;
		final AudioItem item;

		TrackInfoCallback(Podcast17347 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void onMetadata(MediaMetadataInfo metadata) {
			// The fetch state is cleared before the dialog swap, so a cancel arriving now finds no
			// task.
			podcast.trackInfoTask = null;
			podcast.trackInfoItem = null;
			podcast.removeDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG_ID);
			podcast.trackInfoTitle = item.getTitle();
			if (metadata != null) {
				podcast.trackInfoArtist = metadata.getArtist();
				podcast.trackInfoAlbum = metadata.getAlbum();
				podcast.trackInfoYear = metadata.getYear();
			}
			else {
				podcast.trackInfoArtist = "";
				podcast.trackInfoAlbum = "";
				podcast.trackInfoYear = "";
			}
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.getDescription();
			podcast.showingTrackInfo = true;
			podcast.showDialog(TRACK_INFO_DIALOG_ID);
			Analytics.sendEventAll("Podcast", "Show Track Info", "MediaMetadata");
		}
	}
}
