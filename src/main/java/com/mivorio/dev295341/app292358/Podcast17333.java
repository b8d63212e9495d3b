/*
 * Podcast episode list screen. It shows a playlist that is either built directly from resource
 * arrays or loaded and expanded by the playlist manager service. It binds to the audio playback
 * service and the audio cache service in onStart and unbinds in onStop, and the four receiver
 * classes read and write its package-private fields when those services broadcast. Tapping a row
 * opens the episode screen, and a long press offers actions chosen from the cache and player
 * state. Repeat mode is kept in shared preferences, the list scroll position in activity
 * preferences, and the track-info dialog state in the saved instance bundle.
 */
package com.mivorio.dev295341.app292358;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.content.DialogInterface;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Podcast17333 extends SherlockListActivity implements
		View.OnClickListener, CacheSyncHost {
	/**
	 * -1 means not yet resolved. onCreate fills it once from ActionBarHelper, and it is then
	 * reused for the theme refresh and for the activity title in share texts.
	 */
	int themeIndex = -1;

	/**
	 * Static, so one value is shared by every instance; it gates the download entries of the
	 * context menu.
	 */
	private static boolean showDownloadOptions = true;

	private static ResourceLookup themeHelper = new ResourceLookup();
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * The list on screen. It can be null until a playlist manager broadcast arrives for an
	 * expandable playlist, and the receivers replace it.
	 */
	Playlist playlist;
	/**
	 * A single toast reused by setRepeatMode, so repeated mode changes replace the visible text
	 * instead of stacking new toasts.
	 */
	private Toast toast = null;
	private Podcast17333$AudioServiceReceiver audioReceiver;
	AudioService audioService;
	/**
	 * Tracks the cache service connection together with cacheBinding. onStart binds the cache
	 * service only when both are false, and onStop unbinds it when either is true.
	 */
	boolean audioBound;
	private ServiceConnection audioConnection = new PlaylistServiceConnection(this);
	/**
	 * Audio service connection state. serviceBinding is set before bindService so that a second
	 * request during binding is skipped. onStop unbinds when either flag is true.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean showRingtoneOption = false;
	private boolean showNotificationOption = false;
	private boolean showAlarmOption = false;
	private boolean showShareOption = true;

	private boolean showHtml = false;

	boolean extraFlag = false;

	private Podcast17333$SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Created with the activity on the main thread. It posts track-info results and errors back
	 * onto that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Updated by the audio receiver's position broadcasts and cleared in onStop.
	 */
	SeekBar seekBar;

	/**
	 * Exists only while the menu has a refresh action. When it is null, showRefreshProgress
	 * records the request in refreshProgress instead.
	 */
	private MenuItem refreshItem;

	CacheSource cacheSource;
	private Podcast17333$AudioCacheServiceReceiver cacheReceiver;
	AudioCacheService cacheService;
	private boolean cacheBinding;
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);

	private int rotation = -1;
	private ImageView backgroundImage;
	private TextView trackTitleView;
	TextView timeCurrentView;

	/**
	 * The last text given to setTrackTitle; it is saved with the instance state and re-applied in
	 * onCreate.
	 */
	private String statusText;
	private View trackInfoView;
	/**
	 * Started by startCacheTask when the cache file loads, and cancelled and cleared in onStop.
	 */
	CacheStateSyncTask cacheTask;

	private Podcast17333$PlaylistManagerReceiver playlistReceiver;
	/**
	 * True when the track type and file arrays allow expansion. It decides whether onStop saves
	 * the playlist and whether onRestart notifies LifecycleTracker.
	 */
	private boolean playlistExpandable;
	/**
	 * A spinner request that is waiting for the refresh menu item to exist; saved under
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshProgress;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * The list view state restored from the bundle. onResume applies it once and then clears it.
	 */
	private Parcelable listState;
	/**
	 * Never assigned in this class, so it stays 0 and list positions equal playlist indexes.
	 */
	private int listOffset;
	/**
	 * Cleared in onCreate. While true, updateListAdapter may start track 0 once and then clears
	 * it.
	 */
	boolean restoreListPosition;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;

	/**
	 * True while the track-info dialog is meant to be shown. It is saved across restarts, and
	 * onCreate then asks for a playlist reload with a maximum age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Scroll offset of the track-info description. It is saved in onSaveInstanceState and
	 * re-applied by ScrollRestoreRunnable.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	Runnable progressRunnable = new PodcastProgressRunnable(this);

	/**
	 * The checks run in order: external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and a ringtone is not being set on a device without
	 * telephony. Each failed check shows a long toast and stops. Only when every check passes is
	 * SetRingtoneService started with the item, the playlist folder and the type.
	 */
	private void setAsRingtone(final int position, final int type) {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status) == false) {
			Toast.makeText(
					Podcast17333.this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
				} else {
					TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as
					// non-phone. Even then only TYPE_RINGTONE is refused, so notification and
					// alarm sounds are still allowed.
					boolean isPhone = !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
					if (!isPhone && (type==RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// an audio file! Pass it to an asynchronous service
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Given a RingtoneManager type code, returns a localized name that can be
	 * used to identify that type of ringtone to the user.
	 *
	 * @param type
	 *            a RingtoneManager.TYPE_* code.
	 * @return String name for type.
	 */
	private String ringtoneTypeName(final int type) {
		String name = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private ProgressTimer progressTimer = new ProgressTimer(
			new PodcastBlinkRunnable(this));

	/**
	 * The position becomes the playlist's current index first, so the service sees it as current.
	 * Playback is requested only when the adapter returns an item and the service is bound;
	 * otherwise only the index changes.
	 */
	private void playTrack(final int position) {
				if (playlist != null) {
					playlist.setCurrentIndex(position);
				}
				// The item comes from the adapter, so position is an adapter position. With
				// listOffset at 0 it equals the playlist index.
				AudioItem item = (AudioItem) getListAdapter().getItem(position);
				if (item != null && audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", position);
					if (cacheService != null) {
						// A negative value means the cache has no saved position, so no SEEK_TO is
						// sent and playback starts at the beginning.
						int seekTo = cacheService.getPosition(item.getUri());
						if (seekTo >= 0) {
							intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekTo);
						}
					}
					startService(intent);
					// Clearing the cached view makes setTrackTitle look it up again on the next
					// call.
					trackTitleView =  null;
					// The same play intent is reused as the bind intent when the service is not
					// yet bound.
					if (!serviceBound) {
						serviceBinding = true;
						bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
					}
				}
	}

	/**
	 * Builds the share text as the title, then the album, artist and date in brackets with only
	 * the non-empty parts, then the URI, wrapped in the listening_to string. For example, title T
	 * with artist A and no album or date gives "T (A) " followed by the URI. Without a title only
	 * the URI is used, and "" is used when the URI is empty too.
	 */
	private String buildTitle(final AudioItem item) {
		String title = "";
		if (item != null) {
			String t = item.getTitle();
			if (t != null && t.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getDate();

				final boolean hasAlbum = album != null
						&& album.length() > 0;
				final boolean hasArtist = artist != null
						&& artist.length() > 0;
				final boolean hasYear = year != null
						&& year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					t = t + " (";
					if (hasAlbum) {
						t = t + album;
						if (hasArtist) {
							t = t + (", " + artist);
						}
						if (hasYear) {
							// The raw date string goes through DateParser and is shown as an
							// abbreviated date in the device's locale.
							t = t+ (", " + DateUtils.formatDateTime(this,
									DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL));
						}
					} else if (hasArtist) {
						t = t + artist;
						if (hasYear) {
							t = t + (", " + DateUtils.formatDateTime(this,
									DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL));
						}
					} else if (hasYear) {
						t = t + (DateUtils.formatDateTime(this,
								DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL));
					}
					t = t + ")";
				}
				// t is never empty here because the title was non-empty, so a space always
				// separates it from the URI.
				title = (t.length() > 0 ? t + " " : t) + item.getUri();
			} else {
				title = item.getUri();
				if (title != null && title.length() > 0) {
					title = item.getUri();
				} else {
					title = "";
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Called when a metadata lookup ends. It clears the running task and item first, so
	 * onSaveInstanceState no longer records a lookup in progress, and then posts TrackInfoRunnable
	 * to the UI thread.
	 */
	void loadTrackInfo(AudioItem item, LoadedTrack result) {
		trackInfoTask = null;
		trackItem = null;
		if (handler != null) {
			handler.post(new TrackInfoRunnable(this, item, result));
		}
	}

	/**
	 * For a non-empty result, the title gets the song title after a blank line. The stream section
	 * lists online or offline status, current and unique listeners, peak, maximum and bitrate, one
	 * per line. An empty or null result leaves only the item title and an empty stream section.
	 * Artist, album and year are always cleared, so onPrepareDialog hides those rows.
	 */
	void applyTrackInfo(AudioItem item, LoadedTrack result) {
		if (result != null && result != LoadedTrack.empty()) {
			String nl = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + nl + nl + result.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			StringBuilder status = new StringBuilder(
					result.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(nl);
			status.append(
							getString(R.string.metadata_current_listeners,
									result.getCurrentListeners(), result.getUniqueListeners())).append(
							nl);
			status.append(
					getString(R.string.metadata_peak_listeners,
							result.getPeakListeners())).append(nl);
			status.append(
					getString(R.string.metadata_max_listeners,
							result.getMaxListeners())).append(nl);
			status.append(
					getString(R.string.metadata_bitrate, result.getBitrate()));
			trackInfoShoutcast = status.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Applies the mode to the bound service and to the playlist, then stores its name under
	 * REPEAT_MODE_KEY, which the repeat toggle in onClick reads back. A null or empty message
	 * shows no toast, so the menu paths, which pass null, change the mode silently.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences prefs = getSharedPreferences(SOUNDBOARD_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {

			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * True only when the cache service is bound, the item string is non-empty, and a file exists
	 * at the path the service gives for it.
	 */
	public boolean cachedFileExists(String item) {
		return (cacheService != null && item != null && item.length() > 0 && new File(
				cacheService.getCachedFilePath(item)).exists());
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public AudioService getAudioService() {
		return audioService;
	}

	public AudioCacheService getAudioCacheService() {
		return cacheService;
	}

	/**
	 * True when html is non-null and differs from lastBad7Html. While lastBad7Html is null, every
	 * non-null value counts as new. It decides whether a live stream's metadata is fetched or an
	 * empty result is used.
	 */
	boolean isNewHtml(String html) {
		return (html != null && html.equals(lastBad7Html) == false);
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * current track selected when the service is playing the same playlist.
	 */
	void applyPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service already holds this activity's playlist object, its index is
				// left alone. When it holds a different list that is not the same playlist, the
				// method returns without handing over, so the service keeps playing its own list.
				if (!servicePlaylist.isIdentical((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is reused only while it still points at the service's
					// current item. Otherwise that item is looked up in the new list by identity
					// and then by URI, and -1 results when it is not found or there is no current
					// item.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					// An invalid index, including -1, leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's player state so the list shows the right playing or paused
				// marker.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			// Reached when the service had no playlist, held this playlist object, or held the
			// same playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * Builds an empty playlist with the folder, shuffle and repeat settings and publishes it as
	 * the manager's current playlist. It then asks the manager to expand it from the four resource
	 * arrays and to save the result to the JSON file afterwards. The spinner shows until the
	 * manager's PLAYLIST_EXPANDED or ERROR broadcast. If the builder returns null, a toast appears
	 * and the list is redrawn with the existing playlist.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast17333_PlaylistManager.class);

		// Create
		Playlist newPlaylist = new PlaylistBuilder(this)
				.setFolder("Podcast17333/podcast_playlist_292358_295341_17333")
				.setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setDetailActivity("com.mivorio.dev295341.app292358.Podcast17333_Episode").build();
		if (newPlaylist != null) {
			// The playlist manager receiver later reads the expanded list back through
			// getCurrentPlaylist.
			Podcast17333_PlaylistManager.setCurrentPlaylist(newPlaylist);

			// Set up extras to tell PlaylistManager what to do.
			expandIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast17333_track_files);
			expandIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast17333_track_titles);
			expandIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast17333_track_descriptions);
			expandIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast17333_track_types);
			expandIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
					"Podcast17333_playlist.json");
			expandIntent.putExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			// Start the service.
			startService(expandIntent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * Creates the PlaylistAdapter on the first call. Then it restores the scroll position that
	 * saveListState stored, defaulting to the first row at offset 0. When restoreListPosition is
	 * set, track 0 starts if the service is stopped, or paused on another playlist, and the flag
	 * is cleared so this happens once.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			// Create the adapter on first use; afterwards just hand it the
			// current playlist and cache service.
			ListAdapter listAdapter = getListAdapter();
			if (listAdapter == null) {
				setListAdapter(new PlaylistAdapter(this,
						playlist, cacheService,
						R.layout.podcast_list_row_podcast17333));
			} else {
				// The cast relies on the adapter having been created as a PlaylistAdapter by the
				// branch above.
				PlaylistAdapter adapter = (PlaylistAdapter) listAdapter;
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (cacheService != null) {
						adapter.setStatusSource(cacheService);
					}
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			if (restoreListPosition && playlist != null
					&& audioService != null) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() != false && !playing)) {
					playTrack(0);
				}
				restoreListPosition = false;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		Analytics.init(this);

		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeIndex((Context) this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeButton(actionBar, false, themeHelper.getDrawableId(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeIndex);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BackgroundImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.podcast17333_background_image);
		}
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}

		// Set when the saved bundle shows that a track-info lookup was running when the activity
		// went away.
		boolean trackInfoTaskStarted = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState
			.getString("LastBad7Html");
			String message = "got mLastBad7Html: " + lastBad7Html;
			trackItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackItem != null) {
				trackInfoTaskStarted = true;
			}
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgress = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		restoreListPosition = false;
		// When the manager is not already loading, an expandable playlist is requested from the
		// JSON file with a maximum age. Otherwise the playlist is built straight from the
		// resources and shown at once. When a load is already running, only the flags are
		// recomputed on a fresh start, the spinner shows if an expansion is running, and the
		// result comes through the playlist manager receiver.
		if (!Podcast17333_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast17333_track_types,
					R.array.Podcast17333_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, is sent as the
				// maximum age. 0 is sent instead when the track-info dialog was open or a lookup
				// was running.
				long maxAge = (24 * 60 * 60 * 1000);
				if (showingTrackInfo) {
					maxAge = 0;
				} else if (trackInfoTaskStarted) {
					maxAge = 0;
				}

				Intent loadIntent = new Intent(
						"com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.action.LOAD", null,
						this, Podcast17333_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
						"Podcast17333_playlist.json");
				loadIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
				startService(loadIntent);
			} else {
				playlist = new PlaylistBuilder(this)
						.setFolder("Podcast17333/podcast_playlist_292358_295341_17333")
						.setTracks(this, R.array.Podcast17333_track_files,
								R.array.Podcast17333_track_titles,
								R.array.Podcast17333_track_descriptions,
								R.array.Podcast17333_track_types)
						.setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode())
						.setRepeatMode(RepeatMode.OFF)
						.setDetailActivity("com.mivorio.dev295341.app292358.Podcast17333_Episode").build();

				updateListAdapter(listView);
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast17333_track_types,
						R.array.Podcast17333_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast17333_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout view = (LinearLayout) findViewById(R.id.contentLayout);
		LifecycleTracker.setupLayout(this, view);
		BannerHelper.setup(this);
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// Records the display rotation once at creation.
			rotation = display.getRotation();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The list state is kept here and applied in onResume, which runs after this method.
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * The menu item id carries the list position and the group id carries the action, which
	 * onContextItemSelected decodes. A remote, non-live, uncached item gets download, cancel,
	 * stream, pause, stop and rewind entries. A local, live or cached item gets play, pause, stop,
	 * rewind and delete entries chosen from the playlist's player state. Share is added whenever
	 * the index is valid and the option is on.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int trackNumber = info.position;
		int playlistIndex = trackNumber + listOffset;
		if (playlist != null && playlist.isValidIndex(playlistIndex)) {
			AudioItem item = playlist.getItem(playlistIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null) {
				if (item != null && item.isRemote() && !item.isLiveStream()
						&& !cacheService.isCached(item.getUri())) {
					if (showDownloadOptions) {
						CacheStatus cacheStatus;
						String b = item.getUri();
						// Download is offered only when the status is not queued, downloading,
						// downloaded or playing. Download-and-play is also withheld while the item
						// is streaming.
						boolean show = (cacheService != null && (cacheStatus = cacheService
								.getStatus(b)) != CacheStatus.QUEUED
								&& cacheStatus != CacheStatus.DOWNLOADING
								&& cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING);
						if (show) {
							if (cacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
								menu.add(MENU_GROUP_AUDIO_DOWNLOAD_AND_PLAY,
										info.position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_GROUP_AUDIO_DOWNLOAD, info.position,
									0, R.string.audio_context_menu_download);
						}
					}
					boolean isDownloading = false;
					String b = item.getUri();
					isDownloading = (cacheService != null && cacheService
							.getStatus(b) == CacheStatus.DOWNLOADING);
					if (isDownloading) {
						menu.add(MENU_GROUP_AUDIO_CANCEL_DOWNLOAD,
								info.position, 0,
								R.string.audio_context_menu_cancel_download);
					}

					b = item.getUri();
					CacheStatus cacheStatus;
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean show = (cacheService != null && (cacheStatus = cacheService
							.getStatus(b)) != CacheStatus.STREAMING
							&& cacheStatus != CacheStatus.DOWNLOADING
							&& cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING);
					if (show) {
						menu.add(MENU_GROUP_AUDIO_STREAM, info.position, 0,
								R.string.audio_context_menu_stream);
					}

					boolean isPlayingFile = false;
					if (audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())) {
						isPlayingFile = playlist.isCurrentIndex(playlistIndex);
					}
					if (isPlayingFile && audioService.isPlaying()) {
						menu.add(MENU_GROUP_AUDIO_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
					}

					// If the item is playing and the audio either is playing or
					// is paused, then
					// show the Stop menu item.
					if (isPlayingFile && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_GROUP_AUDIO_STOP, info.position, 0, R.string.audio_context_menu_stop);

						// Rewind is offered when the service's position for the playing item is
						// above 0, or, for any other item, when the cache holds a saved position
						// above 0.
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_GROUP_AUDIO_REWIND,
									info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (cacheService
							.getPosition(item.getUri()) > 0) {
						menu.add(
								MENU_GROUP_AUDIO_REWIND,
								info.position,
								0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isPlayingFile = false;
					if (audioService != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							isPlayingFile = playlist.isCurrentIndex(playlistIndex);
						}
					}
					// This branch uses the playlist's player state, which applyPlaylist copies
					// from the service, instead of asking the service directly.
					PlayerState playerState = playlist.getPlayerState();
					// Play is offered unless this item is the current one and already playing.
					if (!isPlayingFile || playerState != PlayerState.Playing) {
						menu.add(MENU_GROUP_AUDIO_PLAY, info.position, 0,
								R.string.audio_context_menu_play);
					}

					if (isPlayingFile) {
						if (playerState == PlayerState.Playing
								|| playerState == PlayerState.Preparing) {
							menu.add(MENU_GROUP_AUDIO_PAUSE, info.position, 0,
									R.string.audio_context_menu_pause);
						}
						if (playerState != PlayerState.Stopped) {
							menu.add(MENU_GROUP_AUDIO_STOP, info.position, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_GROUP_AUDIO_REWIND,
									info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getPosition(item.getUri()) > 0) {
						menu.add(MENU_GROUP_AUDIO_REWIND,
								info.position, 0,
								R.string.audio_context_menu_rewind);
					}
					// Delete appears only for items whose file is in the cache.
					if (item != null && cacheService.isCached(item.getUri())) {
						menu.add(MENU_GROUP_AUDIO_DELETE, info.position, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			if (showShareOption) {
				menu.add(MENU_GROUP_AUDIO_SHARE, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Id -1 goes to the superclass. Any other id is the list position, and the group id picks the
	 * action. Unknown groups also go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		if (index == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			handled = true;
			int trackNumber = item.getItemId();
			final int position = trackNumber + listOffset;

			switch (item.getGroupId()) {
			case MENU_GROUP_AUDIO_SHARE: {
				if (showShareOption) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String message = buildTitle(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										ActionBarHelper.getActivityTitle(Podcast17333.this,
												themeIndex));
							}
							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, message);
							startActivity(i);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case MENU_GROUP_AUDIO_PLAY: {
				playTrack(position);
				Analytics.sendEvent("Podcast", "Play", "Podcast17333");
				break;
			}
			case MENU_GROUP_AUDIO_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist
							.getItem(position);
					if (audioItem != null && audioItem.isRemote()
							&& !audioItem.getTrackType().isLiveStream()) {
						// A bound cache service is called directly. Otherwise the cache service is
						// started with a DOWNLOAD intent carrying AUTOPLAY true, and
						// AudioCacheServiceReceiver starts playback when the DOWNLOADED broadcast
						// returns with that flag.
						if (cacheService != null) {
							cacheService
									.download(audioItem.getUri(),
											false, true);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev295341.app292358.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra(
									"com.mivorio.dev295341.app292358.extra.AUTOPLAY",
									true);
							startService(intent);
						}
						Analytics.sendEvent("Podcast", "Play", "Podcast17333");
					}
				}
				break;
			}
			case MENU_GROUP_AUDIO_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist
							.getItem(position);
					if (audioItem != null && audioItem.isRemote()
							&& !audioItem.getTrackType().isLiveStream()) {
						if (cacheService != null) {
							cacheService
									.download(audioItem.getUri(),
											false, false);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev295341.app292358.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra(
									"com.mivorio.dev295341.app292358.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			}
			case MENU_GROUP_AUDIO_CANCEL_DOWNLOAD: {
				if (playlist != null && cacheService != null) {
					// Send the cancelDownload command to the AudioCacheService
					final AudioItem audioItem = playlist
							.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			}
			case MENU_GROUP_AUDIO_STREAM: {
				playTrack(position);
				Analytics.sendEvent("Podcast", "Play", "Podcast17333");
				break;
			}
			case MENU_GROUP_AUDIO_PAUSE: {
				boolean isPlayingFile = false;
				if (audioService != null && playlist != null) {
					if (playlist
							.isSamePlaylist(audioService.getPlaylist())) {
						isPlayingFile = playlist.isCurrentIndex(position);
					}
					// Pause only acts on the current item of the playlist the service is playing;
					// other rows are ignored.
					if (isPlayingFile) {
						audioService.refreshPlaylist();
						audioService.setActive(true);
						Intent intent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case MENU_GROUP_AUDIO_STOP: {
				boolean isPlayingFile = false;
				if (audioService != null && playlist != null) {
					if (playlist
							.isSamePlaylist(audioService.getPlaylist())) {
						isPlayingFile = playlist.isCurrentIndex(position);
					}
					if (isPlayingFile) {
						audioService.refreshPlaylist();
						audioService.setActive(true);
						Intent intent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case MENU_GROUP_AUDIO_REWIND: {
				if (audioService != null && playlist != null) {
					// A playing item is rewound in the service; the cached
					// position is reset either way.
					boolean isPlayingFile = false;
					isPlayingFile = playlist.isSamePlaylist(audioService
							.getPlaylist())
							&& playlist.isCurrentIndex(position);
					boolean refreshNeeded = false;
					// A playing item is sought to 0 in the service. For any item the cache's saved
					// position is reset too, so the next playTrack sends no seek.
					if (isPlayingFile) {
						audioService.refreshPlaylist();
						audioService.setActive(true);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(position), 0);
						}
						refreshNeeded = true;
					} else if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(position), 0);
						refreshNeeded = true;
					}

					if (refreshNeeded) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case MENU_GROUP_AUDIO_DELETE: {
				if (playlist != null) {
					final AudioItem audioItem = playlist
							.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService
									.delete(audioItem.getUri());
						} else {
							// Just send the deleteDownload command to the
							// service
							Intent intent = new Intent(
									"com.mivorio.dev295341.app292358.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev295341.app292358.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			}
			case MENU_GROUP_RINGTONE: {
				if (showRingtoneOption) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MENU_GROUP_NOTIFICATION: {
				if (showNotificationOption) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MENU_GROUP_DETAILS: {
				if (playlist != null) {
					AudioItem trackInfo = playlist
							.getItem(position);

					if (trackInfo != null) {
						trackInfo.getTrackType().isLiveStream();
						trackItem = trackInfo;
						// trackItem must be set before showDialog, because onPrepareDialog for
						// this dialog starts the lookup from it.
						showDialog(DIALOG_WAIT_FOR_CACHE);
					}
				}
				break;
			}
			case MENU_GROUP_ALARM: {
				if (showAlarmOption) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
		}

		return handled;
	}

	/**
	 * Each dialog is created once per id; onPrepareDialog fills it every time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Context context = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			context = this;
			trackInfoView = LayoutInflater.from(context).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(context)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new TrackInfoOkListener(this))
					.setOnCancelListener(new DialogCancelListener(this)).create();
			break;
		case DIALOG_WAIT_FOR_CACHE:
			context = this;
			ProgressDialog progressDialog = new ProgressDialog(context);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the wait dialog cancels the running lookup and clears its state.
			progressDialog.setOnCancelListener(new TrackInfoWaitCancelListener(this));
			break;
		case DIALOG_ABOUT:
			dialog = DialogFactory.createDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The track-info dialog shows each section's heading, divider line and text only when that
	 * value is non-empty; otherwise all three are GONE. The wait dialog starts the lookup that
	 * fills those values. The about dialog is prepared by DialogFactory.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo == true && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText
								.setText(getString(R.string.track_has_no_title));
					}
				}
				View titleHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View titleLine = trackInfoView.findViewById(R.id.artist_line);
				titleText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.VISIBLE);
					}
					if (titleLine != null) {
						titleLine.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoArtist);
						titleText.setVisibility(View.VISIBLE);
					}
				} else {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.GONE);
					}
					if (titleLine != null) {
						titleLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}

				titleHeading = trackInfoView.findViewById(R.id.album_heading);
				titleLine = trackInfoView.findViewById(R.id.album_line);
				titleText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.VISIBLE);
					}
					if (titleLine != null) {
						titleLine.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoAlbum);
						titleText.setVisibility(View.VISIBLE);
					}
				} else {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.GONE);
					}
					if (titleLine != null) {
						titleLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}

				titleHeading = trackInfoView.findViewById(R.id.year_heading);
				titleLine = trackInfoView.findViewById(R.id.year_line);
				titleText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.VISIBLE);
					}
					if (titleLine != null) {
						titleLine.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoYear);
						titleText.setVisibility(View.VISIBLE);
					}
				} else {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.GONE);
					}
					if (titleLine != null) {
						titleLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}

				titleHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
				titleText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.VISIBLE);
					}
					if (titleLine != null) {
						titleLine.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoShoutcast);
						titleText.setVisibility(View.VISIBLE);
					}
				} else {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.GONE);
					}
					if (titleLine != null) {
						titleLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}

				titleHeading = trackInfoView
						.findViewById(R.id.description_heading);
				titleLine = trackInfoView.findViewById(R.id.description_line);
				titleText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.VISIBLE);
					}
					if (titleLine != null) {
						titleLine.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoDescription);
						titleText.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// Posting runs the scroll after layout, so the view has its content
							// height when scrollTo applies the saved offset.
							scrollview.post(new ScrollRestoreRunnable(this, scrollview));
						}
					}
				} else {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.GONE);
					}
					if (titleLine != null) {
						titleLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_WAIT_FOR_CACHE) {
			// Picks the metadata source. A live stream uses MetadataFetchTask when isNewHtml
			// accepts its URI, and an immediate empty result otherwise. An asset uses
			// AssetInfoTask on its file descriptor. Any other item uses CacheMetadataTask. Each
			// task gets a callback built with this activity and the item.
			AudioItem item = trackItem;
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					if (isNewHtml(item.getUri())) {
						trackItem = item;
						TrackLoadCallback listener = new TrackLoadCallback(this,
								item);

						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(item.getUri());
					} else {
						loadTrackInfo(item, LoadedTrack.empty());
					}
				} else {
					trackItem = item;
					final AudioItem trackInfo = item;
					MetadataCallback2 listener = new MetadataCallback2(
							this, trackInfo);

					if (item.isAsset()) {
						// For an asset, get the asset info in a task
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String filename = trackInfo.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;
							// The playlist folder is prefixed to the asset name, so folder F and
							// URI a.mp3 give F/a.mp3. A null or empty folder uses the URI as it
							// is.
							if (folder!= null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							assetTask.execute(getAssets()
									.openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackItem = null;
							if (handler != null) {
								handler.post(new AssetErrorRunnable(this, trackInfo));
							}
						}
					} else {
						CacheMetadataTask task = new CacheMetadataTask(
								listener);
						trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no item there is nothing to look up, so an error runnable is posted and the
				// failure is logged to analytics.
				if (handler != null) {
					handler.post(new UnableToGetInfoRunnable(this));
				}
				Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == DIALOG_ABOUT) {
			DialogFactory.prepareDialog(dialog);
		}
	}

	/**
	 * The share item stays only when showHtml is set. The refresh item stays only when
	 * needRefreshAction is set. A spinner request made before the menu existed is applied as soon
	 * as the refresh item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showHtml) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");

					Intent intent = buildShareIntent();
					provider.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addCommonMenuItems(inflater, menu);
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgress) {
				showRefreshProgress();
			}
		} else {
			if (refreshItem != null) {
				refreshItem = null;
			}
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.preferences: {
			handled = true;
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
		}
		case R.id.share: {
			handled = true;
			startActivity(buildShareIntent());
			break;
		}
		case R.id.refresh: {
			handled = true;
			// The scroll position is saved before expanding, so updateListAdapter can restore it
			// when the new list arrives.
			saveListState();
			expandPlaylist();
			Analytics.sendEvent("Podcast", "Refresh", "Podcast17333");
			Analytics.sendEventAll("Podcast", "Refresh", null);
			break;
		}
		case R.id.shuffle_mode_on: {
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.shuffle_mode_off: {
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.repeat_mode_off: {
			// Each repeat change needs a loaded playlist. Without one, handled stays false and the
			// item goes on to ActionBarHelper and the superclass.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case R.id.goto_current_track: {
			handled = true;
			if (playlist != null
					&& audioService != null) {
				boolean playing = playlist.isSamePlaylist(
						audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				// The episode screen opens only when this playlist is the service's and has a
				// current index. The playlist is published as the manager's current one first, as
				// onListItemClick does.
				if (playing && trackIndex != -1) {
					Intent intent = new Intent(this, Podcast17333_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast17333_PlaylistManager
							.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.stop: {
			handled = true;
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		}
		return handled || ActionBarHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * Prefers the playlist's mode, then the bound service's mode, and falls back to SEQUENTIAL.
	 * The local starts as null, so the outer check always passes.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if (audioService != null){
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first visible position and its top offset in pixels. For example, row 12 scrolled
	 * up by 30 px saves 12 and -30, which updateListAdapter passes back to setSelectionFromTop.
	 * The player state and current index are also stored when a playlist exists.
	 */
	private void saveListState() {
		int index = getListView().getFirstVisiblePosition();
		View itemView = getListView().getChildAt(0);
		int top = (itemView == null ? 0 : itemView.getTop());
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist
							.getPlayerState().name());
					editor.putInt("currentTrack", playlist
							.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);

		super.onPause();

		saveListState();
		// Cleared here so that only a configuration change between now and the next pause marks
		// the activity as retaining.
		retainingConfig = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Any non-negative position opens the episode screen with the playlist index as TRACK_INDEX.
	 * The playlist is published to the manager first. CLEAR_TOP reuses an episode screen already
	 * on the back stack, and the start goes through LifecycleTracker.runTask.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int listPosition = position + listOffset;
		if (listPosition >= 0) {
			{
				Intent intent = new Intent(this, Podcast17333_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", listPosition);
				Podcast17333_PlaylistManager.setCurrentPlaylist(playlist);
				LifecycleTracker.runTask(this, new StartActivityTask(this,
						intent));
			}
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		AudioService audio = audioService;
		// cancel(true) may interrupt a running lookup; the task and item are then dropped so
		// nothing refers to this activity's state.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackItem = null;

		audioService = null;

		// Clearing both drawables and the field releases the background image with the destroyed
		// activity.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The keys match those read back in onCreate and onRestoreInstanceState. The scroll offset is
	 * read live from the dialog only while track info is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackItem != null) {
			outState.putParcelable("GettingTrackInfo",
					trackItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo == true && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * An expandable playlist is saved unless a save is already running. The cache task is
	 * cancelled, both service connections are unbound, and the adapter is detached from the cache
	 * service before that service is unbound. All four receivers are unregistered and their fields
	 * nulled so onStart registers them again. Cached views are dropped and the spinner hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (Podcast17333_PlaylistManager.isSaving(this) == false) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			adapter.setStatusSource((CacheSource) null);
		}

		if (audioBound || cacheBinding) {
			unbindService(cacheConnection);
			audioBound = false;
			cacheBinding = false;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		LifecycleTracker.onStop(this);
		Analytics.endSession(this);
	}

	/**
	 * Publishes the playlist as the manager's current one, then asks the manager to save it to the
	 * JSON file; expandPlaylist uses the same static hand-off.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.action.SAVE", null, this,
				Podcast17333_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
				"Podcast17333_playlist.json");
		Podcast17333_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Binds only when neither bound nor binding. serviceBinding is set before bindService, so
	 * repeated calls during a bind are ignored. BIND_AUTO_CREATE creates the service if needed.
	 */
	final void startAudioService() {
		if (serviceBound == false) {
			if (serviceBinding == false) {
				serviceBinding = true;
				Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null,
						this, AudioService.class);
				intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE",
						2);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The label view is looked up once and reused until onStop, which keeps timeCurrentView.
	 */
	void setTimeCurrent(final String currentTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}

	/**
	 * When the refresh item exists, the spinner appears now and the pending request is cleared.
	 * Otherwise the request waits in refreshProgress for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgress = false;
		} else {
			refreshProgress = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshProgress = false;
	}

	/**
	 * The text is stored before the view lookup, so it survives even when the view is not in the
	 * layout.
	 */
	void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * True whenever the bound service holds the same playlist, whatever the actual playback state.
	 */
	final boolean isPlaylistPlaying() {
		boolean isPlayingPlaylist = (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
		return isPlayingPlaylist;

	}

	/**
	 * Text is chosen in order. While the service is prepared, its now-playing text (unless it is
	 * the no_track text) is followed by the current item's URI. Otherwise the playlist's current
	 * item goes through buildTitle. If nothing results, listening_to is used with the activity
	 * title.
	 */
	private Intent buildShareIntent() {
		String text = "";
		if (audioService != null) {
			boolean playlistPlaying = audioService.isPrepared();
			if (playlistPlaying) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null
						&& nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to,
							nowPlayingText);
				}

				AudioItem item = audioService.getCurrentItem();
				if (item != null) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.getUri();
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildTitle(playlist.getCurrentItem());
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = buildTitle(playlist.getCurrentItem());
		}
		if (text.length() == 0) {
			text = getString(R.string.listening_to,
					ActionBarHelper.getActivityTitle(this, themeIndex));
		}
		Intent message = new Intent(Intent.ACTION_SEND);
		message.setType("text/plain");
		message.putExtra(Intent.EXTRA_TEXT, text);

		return message;
	}

	@Override
	public void onClick(View v) {
		int id = 0;

		if (v != null) {
			id = v.getId();

			// Play hands this playlist to the service and asks for its current index, or index 0
			// when no playlist is loaded.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra(
							"com.mivorio.dev295341.app292358.extra.TRACK_INDEX",
							playlist != null ? playlist
									.getCurrentIndex() : 0);
					intent.putExtra(
							"com.mivorio.dev295341.app292358.extra.PLAYER_TYPE",
							2);
					startService(intent);
					Analytics.sendEvent("Podcast", "Play", "Podcast17333");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service is playing this playlist, prev and next go to the service.
				// Otherwise only the playlist's own index moves, and the list is redrawn.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						ListAdapter adapter = getListAdapter();
						BaseAdapter baseAdapter = (BaseAdapter) adapter;
						if (baseAdapter != null) {
							baseAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(TrackAdvance.MANUAL);
						ListAdapter adapter = getListAdapter();
						BaseAdapter baseAdapter = (BaseAdapter) adapter;
						if (baseAdapter != null) {
							baseAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				ShuffleMode shuffleMode = getShuffleMode();

				String message = null;
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat_box) {
				SharedPreferences repeatPrefs = getSharedPreferences(SOUNDBOARD_PREFS_NAME, MODE_PRIVATE);
				// The current mode is read from the stored preference, with OFF as the default,
				// not from the playlist. valueOf throws for a stored name that is not a RepeatMode
				// constant. The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				RepeatMode repeatMode = RepeatMode.valueOf(repeatPrefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
				String message = null;
				switch (repeatMode) {
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					break;

				}
				setRepeatMode(repeatMode, message);
			}
		}
	}

	/**
	 * Reads the play mode, binds the audio service and then the cache service, and registers each
	 * of the four receivers only when its field is null. Because onStop nulls those fields, each
	 * start registers each receiver exactly once.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleTracker.onStart(this);

		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.refreshTheme(actionBar, themeIndex);
		playMode = PodcastPreferences.getPlayMode(this);
		startAudioService();

		if (audioBound == false) {
			if (cacheBinding == false) {
				cacheBinding = true;
				Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START",
						null, this, AudioCacheService.class);
				bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast17333$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Podcast17333$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast17333$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast17333$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		Analytics.trackScreen(this, "Podcast");
	}

	/**
	 * Each call replaces cacheTask with a new task; onStop cancels the one stored last.
	 */
	void startCacheTask() {
		cacheTask = new CacheStateSyncTask(this);
		if (cacheTask != null) {
			cacheTask.execute(new Void[0]);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied once, then cleared, so later resumes keep the user's current scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleTracker.onResume(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// LifecycleTracker is notified on restart only for expandable playlists.
		if (playlistExpandable != false) {
			LifecycleTracker.onRestart();
		}
	}

	/**
	 * The current-track item is visible under the same condition its handler checks: this playlist
	 * is the service's and has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null
					&& audioService != null) {
				boolean playing = playlist.isSamePlaylist(
						audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				item.setVisible(playing && trackIndex != -1);
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressWarnings("unused")
	@Override
	protected void onUserLeaveHint() {
		AudioService audio = audioService;
	}

	/**
	 * Preference file for the repeat mode, written by setRepeatMode and read by the repeat toggle.
	 */
	private static final String SOUNDBOARD_PREFS_NAME = "com.mivorio.dev295341.app292358.SoundBoardActivity";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Ids passed to showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAIT_FOR_CACHE = 3;

	/**
	 * Context menu group ids name the action; each menu item's id carries the list position.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_AUDIO_SHARE = 4;
	private static final int MENU_GROUP_DETAILS = 6;
	private static final int MENU_GROUP_AUDIO_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_AUDIO_DOWNLOAD = 12;
	private static final int MENU_GROUP_AUDIO_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_AUDIO_STREAM = 14;
	private static final int MENU_GROUP_AUDIO_PLAY = 15;
	private static final int MENU_GROUP_AUDIO_PAUSE = 16;
	private static final int MENU_GROUP_AUDIO_STOP = 17;
	private static final int MENU_GROUP_AUDIO_REWIND = 18;
	private static final int MENU_GROUP_AUDIO_DELETE = 19;

	/**
	 * The item whose info is being fetched. Non-null means a lookup is in progress; it is saved as
	 * GettingTrackInfo.
	 */
	AudioItem trackItem;
	/**
	 * The running lookup, cancelled when the wait dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewHtml and saved with the instance state. volatile makes writes from any
	 * thread visible to the UI thread.
	 */
	volatile String lastBad7Html;

	public static class TrackInfoOkListener implements DialogInterface.OnClickListener {
		final Podcast17333 podcast;

		public TrackInfoOkListener(Podcast17333 podcast) {
			this.podcast = podcast;
		}

		/**
		 * Clears the flag, so later saves and reloads no longer treat the dialog as open.
		 */
		public void onClick(DialogInterface dialog, int which) {
			podcast.showingTrackInfo = false;
		}
	}

	// Cancelling the wait dialog stops the track-info lookup behind it.
	public static class TrackInfoWaitCancelListener implements DialogInterface.OnCancelListener {
		final Podcast17333 podcast;

		public TrackInfoWaitCancelListener(Podcast17333 podcast) {
			this.podcast = podcast;
		}

		public void onCancel(DialogInterface dialog) {
			// Acts only while a lookup is running. removeDialog discards the dialog, so the next
			// showDialog creates it again.
			if (podcast.trackInfoTask != null) {
				podcast.trackInfoTask.cancel(true);
				podcast.trackInfoTask = null;
				podcast.trackItem = null;
				podcast.removeDialog(DIALOG_WAIT_FOR_CACHE);
			}
		}
	}

	public static class ScrollRestoreRunnable implements Runnable {
		final Podcast17333 podcast;
		final ScrollView scrollView;

		public ScrollRestoreRunnable(Podcast17333 podcast, ScrollView scrollView) {
			this.podcast = podcast;
			this.scrollView = scrollView;
		}

		public void run() {
			// trackInfoScrollY is read when the runnable runs, not when it is built, so it uses
			// the latest saved offset.
			scrollView.scrollTo(0, podcast.trackInfoScrollY);
		}
	}
}
