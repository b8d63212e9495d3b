/*
 * Lists one podcast's episodes and lets the user play, download, share, rewind or inspect each
 * one, passing playback to AudioService, file caching to AudioCacheService, and loading or
 * expansion of the episode list to Podcast17343_PlaylistManager. onStart binds both services and
 * registers four broadcast receivers; onStop saves, unbinds and unregisters them, so receivers and
 * service fields are live only between those calls. The Playlist in the playlist field is shared
 * with the audio service, the list adapter and the receivers, and playback paths hand it to the
 * service with setPlaylist then refreshPlaylist before sending an intent. Track info is fetched by
 * async tasks behind progress dialog 3 and shown in dialog 2 from the trackInfo fields, which
 * survive recreation through the saved instance state.
 */
package com.mivorio.dev295341.app292358;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

@SuppressWarnings("unused")
public class Podcast17343 extends SherlockListActivity implements View.OnClickListener, CacheSyncHost {
	/**
	 * -1 until onCreate reads the theme index from ActionBarHelper; also used to pick the title
	 * used as fallback share text.
	 */
	int themeId = -1;
	/**
	 * Set by startCacheLoad; cancelled and cleared in onStop.
	 */
	CacheStateSyncTask cacheLoadTask;
	/**
	 * Static, so shared by all instances; it gates the download entries of the context menu and is
	 * passed to setActive when the audio service connects.
	 */
	private static boolean downloadEnabled = true;
	private ImageView backgroundImage;
	private static ResourceLookup resourceLookup = new ResourceLookup();
	/**
	 * Set when the spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
	 * shows it once refreshItem is found. Saved across recreation.
	 */
	private boolean refreshProgressPending;
	/**
	 * Whether the options menu keeps its refresh item; set from playlistExpandable in onCreate.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean retainingConfig;
	private MenuItem refreshItem;
	private View trackInfoView;
	/**
	 * When set, updateListAdapter plays track 0 if the service is stopped, or paused on another
	 * playlist, and then clears it.
	 */
	boolean pendingAutoStart;
	/**
	 * True while dialog 2 shows track info; cleared by its OK and cancel listeners and saved
	 * across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info dialog 3 is fetching; null again once the fetch ends or is cancelled.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoLoader;
	/**
	 * URI of the last live stream whose status fetch failed with code -1 or -3; hasNewHtml uses it
	 * to skip fetching that URI again. volatile, so a write is seen by every thread that reads it.
	 */
	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the track info text, saved in onSaveInstanceState and applied by
	 * TrackInfoScrollRunnable.
	 */
	int trackInfoScrollY;
	private Parcelable listState;
	/**
	 * Added to each list position to get the playlist index in the context menu and item click
	 * handlers.
	 */
	private int listOffset;
	Playlist playlist;
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Reused by setRepeatMode and created on first use.
	 */
	private Toast toast = null;
	private Podcast17343$AudioCacheServiceReceiver cacheReceiver;
	private Podcast17343$AudioServiceReceiver audioReceiver;
	private Podcast17343$SetRingtoneReceiver ringtoneReceiver;
	private Podcast17343$PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set by AudioServiceConnection once bound and cleared in onDestroy; null until the connection
	 * arrives.
	 */
	AudioService audioService;
	/**
	 * audioCacheBound is true once cacheConnection connects, audioCacheBinding from bindService
	 * until onStop; onStop unbinds when either is set.
	 */
	boolean audioCacheBound;
	private boolean audioCacheBinding;
	/**
	 * Set by AudioCacheConnection; null until the cache binding connects.
	 */
	AudioCacheService cacheService;
	/**
	 * serviceBound means connected and bindRequested means bindService was called; onStop unbinds
	 * if either is set, and startAudioService binds only when both are false.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	CacheSource playerCallback;
	private TextView trackTitleView;
	private String statusText;
	TextView timeCurrentView;
	SeekBar positionBar;
	/**
	 * Blink phase flipped by ProgressUpdateListener on each tick.
	 */
	boolean resumeEnabled = false;
	/**
	 * Created with the activity, so it is tied to the thread that builds the activity and posted
	 * track info runnables run there.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate; -1 until then.
	 */
	private int screenRotation = -1;
	/**
	 * The connection objects are created once per activity and reused for every bind and unbind,
	 * as unbindService needs the same object that was bound.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioCacheConnection(this);
	private ProgressTimer updateHelper = new ProgressTimer(new ProgressUpdateListener(this));
	/**
	 * Reposts itself through positionBar every second while the service plays.
	 */
	Runnable refreshRunnable = new RefreshRunnable(this);

	/**
	 * Builds the share text for one item: its title, then in parentheses whichever of album,
	 * artist and date are non-empty, then its URI, all wrapped in the listening_to string.
	 * Example: title "Ep 1", artist "Host", no album or date, URI "u" gives "Ep 1 (Host) u" as the
	 * inner text. An item without a title gives just its URI, and a null item gives an empty inner
	 * text.
	 */
	private String getListeningText(AudioItem item) {
		// Build the "Listening to" text string.
		String listeningTo = "";
		if (item != null) {
			String trackTitle = item.getTitle();
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = item.getAlbum();
				String trackArtist = item.getArtist();
				String trackYear = item.getDate();
				boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
				boolean haveYear = trackYear != null && trackYear.length() > 0;

				listeningTo = trackTitle;
				if (haveAlbum || haveArtist || haveYear) {
					listeningTo += " (";
					if (haveAlbum) {
						listeningTo += trackAlbum;
						if (haveArtist) {
							listeningTo += ", " + trackArtist;
						}
						if (haveYear) {
							// DateParser turns the stored date text into a Date, and DateUtils
							// shows it as an abbreviated date with no time.
							listeningTo += ", " + DateUtils.formatDateTime(
									this, DateParser.parse(trackYear).getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveArtist) {
						listeningTo += trackArtist;
						if (haveYear) {
							listeningTo += ", " + DateUtils.formatDateTime(
									this, DateParser.parse(trackYear).getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveYear) {
						listeningTo += DateUtils.formatDateTime(this, DateParser
								.parse(trackYear).getTime(),
								DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
					}
					listeningTo += ")";
				}
				if (listeningTo.length() > 0)
					listeningTo += " ";
				listeningTo += item.getUri();
			} else {
				// Without a title only the URI is used, or an empty text when there is none.
				String ufn = item.getUri();
				if (ufn != null && ufn.length() > 0) {
					listeningTo = item.getUri();
				} else {
					listeningTo = "";
				}
			}
		}

		listeningTo = getString(R.string.listening_to, listeningTo);
		return listeningTo;
	}

	/**
	 * Checks storage, item and device, then asks SetRingtoneService to use playlist item i as the
	 * sound type given by a RingtoneManager TYPE_ constant. Each failed check ends in a toast
	 * naming the reason instead of starting the service.
	 */
	private void setRingtone(final int i, final int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		// Mounted external storage is checked before anything else.
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			String errorMessage = getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			// An invalid index leaves audioItem null and ends in the could-not-get-item toast.
			if (playlist.isValidIndex(i))
				audioItem = playlist.getItem(i);
			if (audioItem != null) {
				// Live streams have no fixed file to use as a sound.
				if (audioItem.getTrackType().isLiveStream()) {
					String errorMessage = getString(
							R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType));
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG)
							.show();
				} else {
					boolean showError = false;
					TelephonyManager telephonyManager = (TelephonyManager) this
							.getSystemService(Context.TELEPHONY_SERVICE);
					if (telephonyManager != null) {
						// PHONE_TYPE_NONE means the device has no telephony radio; then only the
						// ringtone type (1, RingtoneManager.TYPE_RINGTONE) is refused, while
						// notification and alarm sounds still go ahead.
						if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							showError = true;
						}
					}

					if (showError && ringtoneType == 1) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this,
								SetRingtoneService.class);
						ringtoneIntent
								.putExtra(
										"com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_ITEM",
										audioItem);
						// The playlist folder goes along with the item; asset URIs in this class
						// are resolved relative to that folder, as onPrepareDialog shows.
						ringtoneIntent
								.putExtra(
										"com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_FOLDER",
										playlist.getFolder());
						ringtoneIntent
								.putExtra(
										"com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_TYPE",
										ringtoneType);
						this.startService(ringtoneIntent);
					}
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Installs a PlaylistAdapter on the first call, otherwise points the existing one at the
	 * current playlist and cache service; then restores the saved scroll position and runs any
	 * pending auto-start. Called after each change of the playlist field.
	 */
	void updateListAdapter(ListView lv) {
		if (lv != null) {
			if (this.getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
						cacheService,
						R.layout.podcast_list_row_podcast17343);
				this.setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this
						.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					// A null cacheService is not pushed, so the adapter keeps its current source.
					if (cacheService != null)
						adapter.setStatusSource(cacheService);
				}
			}
			// The activity's private preferences, the same store that saveListState writes.
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);

				// Restores the position saved by saveListState: the first visible row and its top
				// offset in pixels.
				this.getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (pendingAutoStart && playlist != null && audioService != null) {
				boolean ourAudioPlaying = playlist.isSamePlaylist(audioService
						.getPlaylist());
				// Starts from track 0 only when nothing is playing for this playlist: the service
				// is stopped, or paused on a different playlist.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !ourAudioPlaying)) {
					playTrack(0);
				}
				// Cleared even when nothing was started, so each request is tried once.
				pendingAutoStart = false;
			}
		}
	}

	/**
	 * Clears the in-flight fetch state and posts TrackInfoLoadedRunnable, so the dialog swap runs
	 * on uiHandler's thread.
	 */
	void loadTrackInfo(AudioItem item, LoadedTrack loadedTrack) {
		trackInfoLoader = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new TrackInfoLoadedRunnable(this, item, loadedTrack));
		}
	}

	/** Fills in the track info fields from the item and its stream metadata. */
	static void setTrackInfo(Podcast17343 podcast, AudioItem item,
			LoadedTrack loadedTrack) {
		// LoadedTrack.empty() is compared by identity, so only that shared instance counts as
		// having no metadata.
		if (loadedTrack != null && loadedTrack != LoadedTrack.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A current song title is appended after a blank line: item title "Show" and song
			// "Song" give "Show", two line separators, then "Song".
			if (loadedTrack.getSongTitle().length() > 0) {
				podcast.trackInfoTitle = item.getTitle() + lineSeparator
						+ lineSeparator + loadedTrack.getSongTitle();
			} else {
				podcast.trackInfoTitle = item.getTitle();
			}
			// Five lines: online or offline (any non-zero status means online), current and unique
			// listeners, peak listeners, max listeners and bitrate.
			podcast.trackInfoShoutcast = new StringBuilder()
					.append(loadedTrack.getStatus() != 0
							? podcast.getString(R.string.metadata_status_online)
							: podcast.getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(podcast.getString(
							R.string.metadata_current_listeners,
							Integer.valueOf(loadedTrack.getCurrentListeners()),
							Integer.valueOf(loadedTrack.getUniqueListeners())))
					.append(lineSeparator)
					.append(podcast.getString(
							R.string.metadata_peak_listeners,
							Integer.valueOf(loadedTrack.getPeakListeners())))
					.append(lineSeparator)
					.append(podcast.getString(
							R.string.metadata_max_listeners,
							Integer.valueOf(loadedTrack.getMaxListeners())))
					.append(lineSeparator)
					.append(podcast.getString(R.string.metadata_bitrate,
							Integer.valueOf(loadedTrack.getBitrate())))
					.toString();
		} else {
			podcast.trackInfoTitle = item.getTitle();
			podcast.trackInfoShoutcast = "";
		}
		// Emptied so that onPrepareDialog hides the artist, album and year rows.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoDescription = item.getDescription();
	}

	/**
	 * Maps RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4) to
	 * display names; any other value throws, so setRingtone must be given one of those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch (ringtoneType) {
		case 1:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case 2:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case 4:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * Applies the mode to the service and the playlist when present, stores it under REPEAT_MODE
	 * in the same preferences file the repeat button reads, and shows toastMessage unless it is
	 * null or empty.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev295341.app292358.SoundBoardActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored so that RepeatMode.valueOf can read it back.
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the next button press reads the new value.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			// One Toast is reused, so rapid presses replace its text instead of queueing several
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/** Returns true if the cached file for the given URI exists. */
	public boolean cachedFileExists(String uri) {
		// Returns false with no cache service or an empty URI, before any file is checked.
		return cacheService != null && uri != null
				&& uri.length() > 0
				&& new File(cacheService.getCachedFilePath(uri)).exists();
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
	 * True for any non-null URI other than the one recorded in lastBadHtml, so a stream whose last
	 * status fetch failed is not fetched again.
	 */
	boolean hasNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Marks track i current, hands the playlist to the service and starts it with a play intent
	 * carrying the index and, when the cache has one, the saved position to seek to; binds the
	 * service if it is not yet bound. Without an item at i or a connected service only the index
	 * is changed.
	 */
	private void playTrack(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}

		// The item is read through the list adapter, so i is taken as an adapter position.
		final AudioItem audioItem = (AudioItem) this.getListAdapter().getItem(i);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setActive(true);

			// The service supplies its own play action and class, so the intent goes to the same
			// service class.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra(
					"com.mivorio.dev295341.app292358"
							+ ".extra.TRACK_INDEX", i);
			if (cacheService != null) {
				int progress = cacheService.getPosition(audioItem
						.getUri());
				// Negative positions add no SEEK_TO extra, leaving the start point to the service.
				if (progress >= 0) {
					playIntent
							.putExtra(
									"com.mivorio.dev295341.app292358"
											+ ".extra.SEEK_TO",
									progress);
				}
			}
			this.startService(playIntent);
			// Forces setStatusText to look the title view up again.
			trackTitleView = null;
			// The bind shares audioConnection, which fills audioService once connected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the track the
	 * service is currently on selected.
	 */
	static void syncServicePlaylist(Podcast17343 podcast, Playlist newPlaylist) {
		// Does nothing without a service or a new playlist.
		if (podcast.audioService != null && newPlaylist != null) {
			Playlist activePlaylist = podcast.audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.checkState();
				// When isIdentical reports that the service's playlist is the activity's current
				// one, the index is left alone and only the player state is copied.
				if (!activePlaylist.isIdentical(podcast.playlist)) {
					// A different playlist on the service is left playing; returning here also
					// skips the setPlaylist below.
					if (!activePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = activePlaylist.getCurrentIndex();
					// The service's current index is trusted only while it still points at the
					// item the service is playing; otherwise that item is searched in the new
					// list, first with indexOf, then by URI. Example: service on item X at index
					// 3, new list has X at 5, so the index becomes 5.
					if (trackIndex == -1
							|| !AudioItem.isSame(
									activePlaylist.getItem(trackIndex),
									podcast.audioService.getCurrentItem())) {
						AudioItem currentItem = podcast.audioService
								.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem
										.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					// -1 or an out-of-range index keeps the new playlist's own current index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied so that rows show the service's playing or paused
				// state.
				newPlaylist.setPlayerState(podcast.audioService
						.getPlayerState());
			}
			podcast.audioService.setPlaylist(newPlaylist);
			podcast.audioService.refreshPlaylist();
		}
	}

	/**
	 * Remembers the text for onSaveInstanceState and shows it in the track_title view, which is
	 * looked up again after playTrack and onStop drop the cached reference.
	 */
	void setStatusText(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * Builds an empty playlist shell with this podcast's folder, shuffle order and detail
	 * activity, sets it on Podcast17343_PlaylistManager, then asks the manager service to fill it
	 * from the track resource arrays and save the result. The answer comes back as
	 * PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which hides the spinner shown here.
	 */
	final void expandPlaylist() {
		final Intent startIntent = new Intent(
				"com.mivorio.dev295341.app292358"
						+ ".Podcast17343.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Podcast17343_PlaylistManager.class);
		// This local shadows the playlist field; the field is replaced only when PLAYLIST_EXPANDED
		// delivers the manager's playlist.
		final Playlist playlist = new PlaylistBuilder(this)
				.setFolder("Podcast17343/podcast_playlist_292358_295341_17343")
				.setExpandMode(ExpandMode.MANUAL).setShuffleMode(getPlayOrder())
				.setRepeatMode(RepeatMode.OFF)
				.setDetailActivity("com.mivorio.dev295341.app292358.Podcast17343_Episode")
				.build();
		// If the builder gives null, the current playlist is shown unchanged after a toast.
		if (playlist != null) {
			Podcast17343_PlaylistManager.setCurrentPlaylist(playlist);
			startIntent
					.putExtra(
							"com.mivorio.dev295341.app292358"
									+ ".PlaylistManager.extra.FILES_RES_ID",
							R.array.Podcast17343_track_files);
			startIntent
					.putExtra(
							"com.mivorio.dev295341.app292358"
									+ ".PlaylistManager.extra.TITLES_RES_ID",
							R.array.Podcast17343_track_titles);
			startIntent
					.putExtra(
							"com.mivorio.dev295341.app292358"
									+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Podcast17343_track_descriptions);
			startIntent
					.putExtra(
							"com.mivorio.dev295341.app292358"
									+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
							R.array.Podcast17343_track_types);
			startIntent
					.putExtra(
							"com.mivorio.dev295341.app292358"
									+ ".PlaylistManager.extra.FILENAME",
							"Podcast17343_playlist.json");
			// With this flag the manager writes the expanded list itself, which is why
			// PlaylistManagerReceiver saves only after a load.
			startIntent
					.putExtra(
							"com.mivorio.dev295341.app292358"
									+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							true);
			startService(startIntent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateListAdapter(this.getListView());
		}
	}

	/**
	 * Shuffle mode comes from the activity's playlist first, then from the service, and is
	 * SEQUENTIAL when neither exists.
	 */
	final ShuffleMode getPlayOrder() {
		ShuffleMode playOrder = null;
		if (playOrder == null) {
			if (playlist != null)
				playOrder = playlist.getShuffleMode();
			else if (audioService != null)
				playOrder = audioService.getShuffleMode();
			else
				playOrder = ShuffleMode.SEQUENTIAL;
		}
		return playOrder;
	}

	/**
	 * Stores the first visible row and its top pixel offset for updateListAdapter, plus the
	 * playlist's player state and current track, in this activity's private preferences.
	 */
	private void saveListState() {
		int listIndex = this.getListView().getFirstVisiblePosition();
		View child1 = this.getListView().getChildAt(0);
		// An empty list has no child view, so the offset falls back to 0.
		int listTop = child1 == null ? 0 : child1.getTop();
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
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

	/**
	 * True whenever the service holds a playlist that isSamePlaylist matches, whatever the player
	 * state; the receivers and menu use it to tell this playlist from others.
	 */
	final boolean isPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Share text prefers what the prepared service is playing: its now-playing text, unless it is
	 * the no_track placeholder, followed by the item URI. Otherwise the playlist's current item
	 * goes through getListeningText, and if the text is still empty the activity title is used.
	 */
	private Intent createShareIntent() {
		String listeningTo = "";
		if (audioService != null && audioService.isPrepared()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null
					&& trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track))) {
				listeningTo = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (listeningTo.length() > 0)
					listeningTo += " ";
				listeningTo += item.getUri();
			}
		} else if (playlist != null) {
			// -1 means no current track, leaving the text empty for the title fallback.
			if (playlist.getCurrentIndex() != -1) {
				listeningTo = getListeningText(playlist.getCurrentItem());
			}
		}
		if (listeningTo.length() == 0) {
			listeningTo = getString(R.string.listening_to,
					ActionBarHelper.getActivityTitle(this, themeId));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
		return shareIntent;
	}

	/**
	 * Static, taking the activity, so receivers can call it; the time view is looked up once and
	 * cached.
	 */
	static void setCurrentTimeText(Podcast17343 podcast, String timeText) {
		if (podcast.timeCurrentView == null) {
			podcast.timeCurrentView = (TextView) podcast
					.findViewById(R.id.time_current);
		}
		if (podcast.timeCurrentView != null) {
			podcast.timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Swaps the refresh item for an indeterminate spinner. Before the options menu exists
	 * refreshItem is null, so the request is recorded and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	/**
	 * Also clears a pending request, so a spinner asked for before the menu existed is not shown
	 * later.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshProgressPending = false;
	}

	/**
	 * Each call creates and runs a new CacheStateSyncTask; the previous reference in cacheLoadTask
	 * is overwritten.
	 */
	static void startCacheLoad(Podcast17343 podcast) {
		podcast.cacheLoadTask = new CacheStateSyncTask(podcast);
		if (podcast.cacheLoadTask != null) {
			podcast.cacheLoadTask.execute();
		}
	}

	/**
	 * Sets the current playlist on Podcast17343_PlaylistManager, then starts its SAVE action to
	 * write Podcast17343_playlist.json; the playlist is set before the intent is sent.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev295341.app292358"
						+ ".Podcast17343.PlaylistManager.action.SAVE",
				null, this, Podcast17343_PlaylistManager.class);
		saveIntent.putExtra(
				"com.mivorio.dev295341.app292358"
						+ ".PlaylistManager.extra.FILENAME",
				"Podcast17343_playlist.json");
		Podcast17343_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Binds to AudioService with a START action; bindRequested blocks repeated binds until onStop
	 * resets it, and BIND_AUTO_CREATE creates the service if needed.
	 */
	final void startAudioService() {
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				final Intent startIntent = new Intent(
						"com.mivorio.dev295341.app292358.audio.action.START",
						null, this, AudioService.class);
				startIntent
						.putExtra(
								"com.mivorio.dev295341.app292358.extra.PLAYER_TYPE",
								2);
				bindService(startIntent, audioConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/** Called when results are returned from a launched activity. */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Called when the hardware Back key was pressed. */
	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/** Called when one of the player controls is clicked. */
	public void onClick(final View v) {
		if (v == null)
			return;
		switch (v.getId()) {
		case R.id.play: {
			// Start the playlist service.
			if (audioService != null) {
				// The play button always pushes this playlist to the service first, so pressing
				// play takes the service over from any other playlist.
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				playIntent
						.putExtra(
								"com.mivorio.dev295341.app292358"
										+ ".extra.TRACK_INDEX",
								(playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent
						.putExtra(
								"com.mivorio.dev295341.app292358"
										+ ".extra.PLAYER_TYPE",
								2);
				this.startService(playIntent);
				Analytics.sendEvent("Podcast", "Play", "Podcast17343");
			}
			break;
		}

		case R.id.pause: {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				this.startService(pauseIntent);
			}
			break;
		}

		case R.id.stop: {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				this.startService(stopIntent);
			}
			break;
		}

		case R.id.prev: {
			// Prev and next go through the service only when it holds this playlist; otherwise
			// they just move the selection in the local playlist and redraw the rows.
			if (isPlaylistPlaying()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				this.startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		}

		case R.id.next: {
			if (isPlaylistPlaying()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				this.startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(TrackAdvance.MANUAL);
				BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		}

		case R.id.indicator_shuffle_box: {
			ShuffleMode shuffleMode = getPlayOrder();
			ShuffleMode tempMode = (shuffleMode == ShuffleMode.SEQUENTIAL) ? ShuffleMode.SHUFFLE
					: ShuffleMode.SEQUENTIAL;

			String toastText = (tempMode == ShuffleMode.SEQUENTIAL) ? getString(R.string.audio_shuffle_is_off)
					: getString(R.string.audio_shuffle_is_on);
			break;
		}

		case R.id.indicator_repeat_box:
			// Reads the stored mode and cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; valueOf
			// throws if the stored text is not a RepeatMode name.
			RepeatMode mode = RepeatMode.valueOf(this.getSharedPreferences(
					"com.mivorio.dev295341.app292358.SoundBoardActivity",
					MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
			switch (mode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		default:
			break;
		}
	}

	/** Called when an item of the list's context menu is selected. */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean result = false;
		// Item ids are the row positions and group ids pick the action, both set in
		// onCreateContextMenu; an id of -1 goes to the superclass.
		final int i = item.getItemId();
		if (i != -1) {
			result = true;
			// listOffset turns the row position back into a playlist index.
			final int index = i + listOffset;
			Intent shareIntent = null;
			switch (item.getGroupId()) {
			case 1: // Ringtone.
				if (ringtoneEnabled)
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2: // Notification Sound
				if (notificationEnabled)
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3: // Alarm Sound
				if (alarmEnabled)
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;

			case 4: // Share
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(index);
						if (shareItem != null) {
							String listeningTo = getListeningText(shareItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(
										R.string.listening_to,
										ActionBarHelper.getActivityTitle(this,
												this.themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 6: // Show Track Info
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						trackItem.getTrackType().isLiveStream();
						// The track info dialog starts loading the metadata.
						trackInfoItem = trackItem;
						// onPrepareDialog for dialog 3 starts the fetch for trackInfoItem, so the
						// field must be set before showDialog.
						showDialog(3);
					}
				}
				break;

			case 11: // Download
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null) {
						// Only remote, non-live items are downloaded. Group 11's last download
						// argument is true like the AUTOPLAY extra below, so the cache receiver
						// plays it on arrival; group 12 passes false to save without playing.
						if (downloadItem.isRemote()) {
							if (!downloadItem.getTrackType().isLiveStream()) {
								// With the cache service bound it is called directly; otherwise a
								// DOWNLOAD intent starts the service with the same choice as
								// AUTOPLAY.
								if (cacheService != null) {
									cacheService.download(downloadItem.getUri(), false, true);
								} else {
									Intent intent = new Intent(
											"com.mivorio.dev295341.app292358"
													+ ".AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.mivorio.dev295341.app292358"
													+ ".extra.FROM_URI",
											downloadItem.getUri());
									intent.putExtra(
											"com.mivorio.dev295341.app292358"
													+ ".extra.AUTOPLAY", true);
									this.startService(intent);
								}
								Analytics.sendEvent("Podcast", "Play", "Podcast17343");
							}
						}
					}
				}
				break;

			case 12: // Stream and Save data
				if (playlist != null) {
					AudioItem downloadItem = (playlist != null) ? playlist
							.getItem(index) : null;
					if (downloadItem != null) {
						if (downloadItem.isRemote()) {
							if (!downloadItem.getTrackType().isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(downloadItem.getUri(), false, false);
								} else {
									Intent intent = new Intent(
											"com.mivorio.dev295341.app292358"
													+ ".AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.mivorio.dev295341.app292358"
													+ ".extra.FROM_URI",
											downloadItem.getUri());
									intent.putExtra(
											"com.mivorio.dev295341.app292358"
													+ ".extra.AUTOPLAY", false);
									this.startService(intent);
								}
							}
						}
					}
				}
				break;

			case 13: // Cancel Download
				if (playlist != null) {
					// Cancelling needs the bound cache service; without it nothing happens.
					AudioItem downloadItem = (cacheService != null) ? playlist
							.getItem(index) : null;
					if (downloadItem != null) {
						cacheService.cancelDownload(downloadItem.getUri());
					}
				}
				break;

			case 14: // Stream
				// Stream and Play both go through playTrack with the playlist index.
				this.playTrack(index);
				Analytics.sendEvent("Podcast", "Play", "Podcast17343");
				break;

			case 15: // Play
				this.playTrack(index);
				Analytics.sendEvent("Podcast", "Play", "Podcast17343");
				break;

			case 16: { // Pause
				// Pause and stop act only when the row is the service's current track in this
				// playlist; for any other row they do nothing.
				boolean needNotification = audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index);

				if (needNotification) {
					audioService.refreshPlaylist();
					audioService.setActive(true);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					this.startService(pauseIntent);
				}
				break;
			}
			case 17: { // Stop
				boolean needNotification = audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index);

				if (needNotification) {
					audioService.refreshPlaylist();
					audioService.setActive(true);

					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					this.startService(stopIntent);
				}
				break;
			}
			case 18: { // Rewind
				if (audioService != null && playlist != null) {
					boolean needNotification = playlist
							.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);

					boolean notifyDataSetChange = false;
					// For the playing track the service seeks to 0 and the cached position is
					// reset; for any other row only the cached position is reset, which needs the
					// cache service. Rows are redrawn if either happened.
					if (needNotification) {
						audioService.refreshPlaylist();
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(
									playlist.getUri(index), 0);
						}
						notifyDataSetChange = true;
					} else if (cacheService != null) {
						cacheService.setPosition(playlist
								.getUri(index), 0);
						notifyDataSetChange = true;
					}

					if (notifyDataSetChange) {
						BaseAdapter adapter = (BaseAdapter) this
								.getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19: // Delete
				if (playlist != null) {
					AudioItem deleteItem = (playlist != null) ? playlist
							.getItem(index) : null;
					if (deleteItem != null) {
						// A direct call when the cache service is bound, otherwise a DELETE intent
						// to start it.
						if (cacheService != null) {
							cacheService.delete(deleteItem
									.getUri());
						} else {
							Intent deleteIntent = new Intent(
									"com.mivorio.dev295341.app292358"
											+ ".AudioCache.action.DELETE",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							deleteIntent
									.putExtra(
											"com.mivorio.dev295341.app292358"
													+ ".extra.FROM_URI",
											deleteItem.getUri());
							this.startService(deleteIntent);
						}
					}
				}
				break;

			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// Analytics is set up before any event is sent.
		Analytics.init(this);

		// themeId is -1 for a new instance; the check keeps a value already set.
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeIndex(this);
		}

		// Set up the action bar with the theme.
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeButton(actionBar, false,
					resourceLookup.getDrawableId(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		ListView lv = this.getListView();
		// Long presses on rows then reach onCreateContextMenu.
		this.registerForContextMenu(lv);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BackgroundImageLoader.loadImage(backgroundImage, this.getResources(),
					R.drawable.podcast17343_background_image);
		}

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}

		boolean restoredTrackInfo = false;
		// Restores the track info and refresh state from the keys written by onSaveInstanceState;
		// a saved trackInfoItem means a fetch was running.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			String logMessage = "got mLastBad7Html: " + lastBadHtml;
			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				restoredTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// A restored status text is shown at once.
				setStatusText(statusText);
			}
			refreshProgressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		pendingAutoStart = false;
		// While the manager is busy with this playlist no new load is started and the result is
		// left to PlaylistManagerReceiver; the spinner shows only for an expansion.
		if (Podcast17343_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is worked out only on a fresh start; after recreation the saved flags
			// are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this,
								R.array.Podcast17343_track_types,
								R.array.Podcast17343_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast17343_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast17343_track_types,
					R.array.Podcast17343_track_files);
			// Expandable playlists are loaded from Podcast17343_playlist.json by the manager
			// service, which answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			if (playlistExpandable) {
				needRefreshAction = true;
				// maxAge is 0 when track info is showing or being restored, else 24 × 60 × 60 ×
				// 1000 = 86,400,000 ms, one day.
				long maxAge = (showingTrackInfo || restoredTrackInfo) ? 0
						: 24 * 60 * 60 * 1000;
				Intent loadIntent = new Intent(
						"com.mivorio.dev295341.app292358"
								+ ".Podcast17343.PlaylistManager.action.LOAD",
						null, this, Podcast17343_PlaylistManager.class);
				loadIntent.putExtra(
						"com.mivorio.dev295341.app292358"
								+ ".PlaylistManager.extra.FILENAME",
						"Podcast17343_playlist.json");
				loadIntent.putExtra(
						"com.mivorio.dev295341.app292358"
								+ ".PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
				startService(loadIntent);
			} else {
				// A fixed playlist is built straight from the track resource arrays and shown at
				// once.
				playlist = new PlaylistBuilder(this)
						.setFolder("Podcast17343/podcast_playlist_292358_295341_17343")
						.setTracks(this, R.array.Podcast17343_track_files,
								R.array.Podcast17343_track_titles,
								R.array.Podcast17343_track_descriptions,
								R.array.Podcast17343_track_types)
						.setExpandMode(ExpandMode.MANUAL).setShuffleMode(getPlayOrder())
						.setRepeatMode(RepeatMode.OFF)
						.setDetailActivity("com.mivorio.dev295341.app292358.Podcast17343_Episode")
						.build();
				updateListAdapter(lv);
			}
		}

		// Specify which AudioStream to use when the volume keys are pressed.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.setupLayout(this,
				(LinearLayout) this.findViewById(R.id.contentLayout));

		BannerHelper.setup(this);

		Display screen = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (screen != null) {
			screenRotation = screen.getRotation();
		}
	}

	/**
	 * Adds row actions as group ids 4 and 11 to 19, with the row position as item id. Non-remote,
	 * live, cached or null items get play, pause, stop, rewind and delete based on the player
	 * state; other items get download, cancel, stream, pause, stop and rewind based on cache
	 * status. Without the cache service only the header and share are added.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int listIndex = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem item = playlist.getItem(listIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				if (item == null || !item.isRemote() || item.isLiveStream()
						|| cacheService.isCached(item.getUri())) {
					boolean needNotification = false;
					if (this.audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listIndex)) {
						needNotification = true;
					}

					// The state the playlist carries, which syncServicePlaylist copies from the
					// service.
					PlayerState playerState = playlist.getPlayerState();
					// Only show the Play menu command if the track is not
					// currently playing.
					if (!needNotification
							|| playerState != PlayerState.Playing) {
						menu.add(15, info.position, 0, // Play
								R.string.audio_context_menu_play);
					}
					// Only show the Pause menu command if the track is
					// currently playing.
					if (needNotification) {
						if (playerState == PlayerState.Playing
								|| playerState == PlayerState.Preparing) {
							menu.add(16, info.position, 0, // Pause
									R.string.audio_context_menu_pause);
						}
						// Only show the Stop menu command if the track is not
						// already stopped.
						if (playerState != PlayerState.Stopped) {
							menu.add(17, info.position, 0, // Stop
									R.string.audio_context_menu_stop);
						}
						// Only show the Rewind menu command if we aren't
						// already at the first position.
						if (this.audioService != null
								&& this.audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, // Rewind
									R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getPosition(item.getUri()) > 0) {
						// Only show the Rewind menu command if we aren't
						// already at the first position.
						menu.add(18, info.position, 0, // Rewind
								R.string.audio_context_menu_rewind);
					}

					// Delete applies only to files already in the cache.
					if (item != null && cacheService.isCached(item.getUri())) {
						menu.add(19, info.position, 0, // Delete
								R.string.audio_context_menu_delete);
					}
				} else {
					// Only offer downloading if the file isn't queued,
					// downloading, downloaded or playing.
					if (downloadEnabled) {
						String uri = item.getUri();
						CacheStatus status;
						boolean showDownload;
						// Download is hidden while the file is queued, downloading, downloaded or
						// playing, and play-and-save is also hidden while it streams.
						if (cacheService != null) {
							status = cacheService.getStatus(uri);
							showDownload = (status != CacheStatus.QUEUED
									&& status != CacheStatus.DOWNLOADING
									&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
						} else {
							showDownload = false;
						}
						if (showDownload) {
							if (cacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
								menu.add(11, info.position, 0, // Play and
																// Save Data File
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, info.position, 0, // Save Data File
									R.string.audio_context_menu_download);
						}
					}

					boolean needDownload;
					if (cacheService != null) {
						String uri = item.getUri();
						CacheStatus status = cacheService.getStatus(uri);
						needDownload = (status == CacheStatus.DOWNLOADING);
					} else
						needDownload = false;
					if (needDownload) {
						menu.add(13, info.position, 0, // Cancel download
								R.string.audio_context_menu_cancel_download);
					}

					boolean needStreaming;
					if (cacheService != null) {
						String uri = item.getUri();
						CacheStatus status = cacheService.getStatus(uri);
						needStreaming = (status != CacheStatus.STREAMING
								&& status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
					} else
						needStreaming = false;
					if (needStreaming) {
						menu.add(14, info.position, 0, // Stream
								R.string.audio_context_menu_stream);
					}

					boolean needNotification = false;
					if (this.audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listIndex)) {
						needNotification = true;
					}

					// For these rows pause needs the service to be playing, while stop and rewind
					// need it playing or paused.
					if (needNotification && this.audioService.isPlaying()) {
						menu.add(16, info.position, 0, // Pause
								R.string.audio_context_menu_pause);
					}
					if (needNotification
							&& (this.audioService.isPlaying() || this.audioService
									.isPaused())) {
						menu.add(17, info.position, 0, // Stop
								R.string.audio_context_menu_stop);
						if (this.audioService != null
								&& this.audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, // Rewind
									R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getPosition(item.getUri()) > 0) {
						menu.add(18, info.position, 0, // Rewind
								R.string.audio_context_menu_rewind);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, // Share
						R.string.audio_context_menu_share);
			}
		}
	}

	/** Called to create one of the app's dialogs. */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		// Id 1 and any unknown id fall through to the superclass.
		default:
		case 1:
			dialog = super.onCreateDialog(id);
			break;
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;
		case 2:
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this))
					.create();
			break;
		case 3:
			ProgressDialog pdialog = new ProgressDialog(this);
			pdialog.setMessage(this.getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			pdialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
			dialog = pdialog;
			break;
		}
		return dialog;
	}

	/** Called to create the options menu. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// With shareMenuEnabled the share item becomes a ShareActionProvider loaded with the
		// current share text; otherwise the item is removed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					// The intent is built when the menu is created, so its text reflects the track
					// at that moment.
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addCommonMenuItems(inflater, menu);

		// refreshItem is captured here, which is where a spinner requested earlier by
		// showRefreshProgress is finally shown.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running track info fetch and drops the service and background image references;
	 * unbinding and receivers are handled in onStop.
	 */
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		AudioService tempService = audioService;
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackInfoItem = null;

		// Clearing the field does not unbind; onStop has already done that.
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Opens the episode screen for the tapped row after setting the playlist on
	 * Podcast17343_PlaylistManager, as the goto_current_track case also does.
	 */
	@Override
	protected void onListItemClick(final ListView l, final View v,
			final int position, final long id) {
		int listIndex = position + listOffset;
		if (listIndex >= 0) {
			Intent intent = new Intent(this, Podcast17343_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", listIndex);
			Podcast17343_PlaylistManager.setCurrentPlaylist(playlist);
			LifecycleTracker.runTask(this, new StartActivityTask(this, intent));
		}
		super.onListItemClick(l, v, position, id);
	}

	/** Called when an options menu item is selected. */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			// Saves the scroll position first so updateListAdapter can restore it when the
			// expanded playlist arrives.
			this.saveListState();
			this.expandPlaylist();
			Analytics.sendEvent("Podcast", "Refresh", "Podcast17343");
			Analytics.sendEventAll("Podcast", "Refresh", null);
			result = true;
			break;

		case R.id.shuffle_mode_on: {
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			break;
		}

		case R.id.shuffle_mode_off: {
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			break;
		}

		case R.id.repeat_mode_off:
			// Without a playlist result stays false and the item goes on to ActionBarHelper and
			// the superclass.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean haveCurrentTrack = playlist.isSamePlaylist(audioService
						.getPlaylist());

				int trackIndex = playlist.getCurrentIndex();
				// The current index counts only when the service holds this playlist.
				if (!haveCurrentTrack || trackIndex == -1) {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this,
							Podcast17343_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast17343_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
			} else {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			result = true;
			break;

		case R.id.share:
			startActivity(createShareIntent());
			result = true;
			break;

		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			result = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				// Sends the same stop action as the stop button, only when the service is
				// connected.
				this.startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			result = true;
			break;

		default:
			result = false;
			break;
		}

		// Returns true if the item was handled here or by ActionBarHelper, otherwise the
		// superclass result.
		if (!result) {
			if (!ActionBarHelper.handleMenuItem(this, item)) {
				return super.onOptionsItemSelected(item);
			}
		}
		return true;
	}

	/** Called as part of the activity lifecycle when an activity is going into the background, but has not yet been killed. */
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		// The list position is saved on every pause, not only when instance state is saved.
		this.saveListState();
		retainingConfig = false;
	}

	/**
	 * Dialog 2 is refilled from the trackInfo fields each time it shows; artist, album, year,
	 * stream status and description each hide their heading, divider and text when empty. Dialog 3
	 * starts the metadata fetch for trackInfoItem, chosen by the kind of item. Dialog 0 is
	 * prepared by DialogFactory.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			if (showingTrackInfo && trackInfoView != null) {
				View v = trackInfoView;
				TextView tv = (TextView) v.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty or null title falls back to the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View heading = v.findViewById(R.id.artist_heading);
				View line = v.findViewById(R.id.artist_line);
				tv = (TextView) v.findViewById(R.id.artist_text);
				if ((trackInfoArtist == null || trackInfoArtist.length() == 0)) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}

				heading = v.findViewById(R.id.album_heading);
				line = v.findViewById(R.id.album_line);
				tv = (TextView) v.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null || trackInfoAlbum.length() == 0)) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}

				heading = v.findViewById(R.id.year_heading);
				line = v.findViewById(R.id.year_line);
				tv = (TextView) v.findViewById(R.id.year_text);
				if ((trackInfoYear == null || trackInfoYear.length() == 0)) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}

				heading = v.findViewById(R.id.shoutcast_heading);
				line = v.findViewById(R.id.shoutcast_line);
				tv = (TextView) v.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null
						|| trackInfoShoutcast.length() == 0)) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}

				heading = v.findViewById(R.id.description_heading);
				line = v.findViewById(R.id.description_line);
				tv = (TextView) v.findViewById(R.id.description_text);
				if ((trackInfoDescription == null || trackInfoDescription
						.length() == 0)) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						ScrollView scroll = (ScrollView) v
								.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so the saved offset is applied after the new text is set and
							// laid out.
							scroll.post(new TrackInfoScrollRunnable(this, scroll));
						}
					}
				}
			}
			break;
		}

		case 3: {
			if (trackInfoItem != null) {
				// If the current track item is for a Shoutcast stream, then get
				// Shoutcast metadata.
				final AudioItem audioItem = trackInfoItem;
				// Live streams fetch stream status for the URI unless it is the recorded bad one,
				// in which case the empty result is shown at once.
				if (audioItem.getTrackType().isLiveStream()) {
					if (hasNewHtml(audioItem.getUri())) {
						// Asynchronously getting metadata from a Shoutcast
						// stream.
						trackInfoItem = audioItem;
						final ShoutcastInfoListener monitor = new ShoutcastInfoListener(
								this, audioItem);
						MetadataFetchTask task = new MetadataFetchTask(monitor);
						trackInfoLoader = task;
						task.execute(new String[] { audioItem.getUri() });
					} else {
						loadTrackInfo(audioItem, LoadedTrack.empty());
					}
				} else {
					trackInfoItem = audioItem;
					final TrackInfoResultListener monitor = new TrackInfoResultListener(this,
							audioItem);

					// Assets are opened from the app's assets with the playlist folder in front:
					// folder "a" and URI "b.mp3" open "a/b.mp3".
					if (audioItem.isAsset()) {
						// Asynchronously getting metadata from an Asset.
						AssetInfoTask task = new AssetInfoTask(monitor);
						trackInfoLoader = task;
						try {
							String audioUri = audioItem.getUri();
							String audioFolder = playlist != null ? playlist.getFolder() : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								audioUri = audioFolder + "/" + audioUri;
							}
							AssetFileDescriptor afd;
							afd = getAssets().openFd(audioUri);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new TrackInfoErrorRunnable(this, audioItem));
							}
						}
					} else {
						// Asynchronously getting metadata from a local file or
						// website.
						CacheMetadataTask task = new CacheMetadataTask(monitor);
						trackInfoLoader = task;
						task.execute(new String[] { audioItem.getUri() });
					}
				}
			} else {
				// Without an item no fetch can start; MissingTrackInfoRunnable removes the
				// progress dialog and tells the user.
				if (uiHandler != null) {
					uiHandler.post(new MissingTrackInfoRunnable(this));
				}
				Analytics.sendEventAll("Podcast", "Show Track Info",
						"Error (AudioItem null)");
			}
			break;
		}

		case 0: {
			DialogFactory.prepareDialog(dialog);
			break;
		}
		}
	}

	/**
	 * Shows goto_current_track only when the service holds this playlist and it has a current
	 * index, the same check onOptionsItemSelected makes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem goToItem = menu.findItem(R.id.goto_current_track);
		if (goToItem != null) {
			if (playlist == null || audioService == null) {
				goToItem.setVisible(false);
			} else {
				boolean haveCurrentTrack = playlist.isSamePlaylist(audioService
						.getPlaylist());

				int trackIndex = playlist.getCurrentIndex();
				if (!haveCurrentTrack || trackIndex == -1) {
					goToItem.setVisible(false);
				} else {
					goToItem.setVisible(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/** Called when the activity is restarted after having been stopped. */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is kept until onResume, which applies it to the list view and clears it.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			this.getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Flags that a configuration change is keeping state; onPause clears the flag.
		this.retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/** Called to save the activity's state before it may be killed. */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list view's own state is saved here and applied in onResume; the scroll offset of
		// dialog 2 is read from its view only while it shows.
		listState = this.getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			// Saved only while a fetch is running; onCreate treats its presence as
			// restoredTrackInfo.
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/** Called when the activity is starting. */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);

		ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);
		// The play mode is read from preferences again on each start.
		playMode = PodcastPreferences.getPlayMode(this);
		// Both services are bound on each start and unbound in onStop; audioCacheBinding keeps a
		// second start before the connection from binding twice.
		this.startAudioService();
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent startIntent = new Intent(
					"com.mivorio.dev295341.app292358.AudioCache.action.START",
					null, this, AudioCacheService.class);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only if onStop has cleared it, so none is
		// registered twice.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
			// With CATEGORY_DEFAULT in the filter, broadcasts with no category or only that one
			// match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new Podcast17343$AudioCacheServiceReceiver(
					this);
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
			audioReceiver = new Podcast17343$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Podcast17343$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev295341.app292358.Podcast17343.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17343.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17343.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast17343$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		Analytics.trackScreen(this, "Podcast");
	}

	/** Called when the activity is no longer visible. */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// An expandable playlist is saved on stop unless the manager is already saving or
			// expanding it.
			if (!Podcast17343_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}
		// Unbinding when a bind was only requested also drops a connection that has not arrived
		// yet.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		{
			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
			if (adapter != null)
				adapter.setStatusSource(null);
		}
		if (audioCacheBound || audioCacheBinding) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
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

		// Cached view references are dropped; setStatusText looks the title view up again when
		// needed.
		trackTitleView = null;
		positionBar = null;
		hideRefreshProgress();
		LifecycleTracker.onStop(this);
		Analytics.endSession(this);
	}

	/** Called when the user is about to leave the activity. */
	@Override
	protected void onUserLeaveHint() {
		AudioService tempService = audioService;
	}

	/**
	 * Receives the bound AudioService, stores it and sets serviceBound, then reconciles playlists.
	 * onServiceDisconnected only clears serviceBound and leaves audioService set.
	 */
	public static class AudioServiceConnection implements ServiceConnection {
		final Podcast17343 podcast;

		public AudioServiceConnection(Podcast17343 podcast) {
			this.podcast = podcast;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder whose service is an AudioService, or the casts
			// throw ClassCastException.
			podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
			podcast.serviceBound = true;
			if (podcast.playlist != null && podcast.audioService != null) {
				// An idle service takes this playlist; one holding the same playlist is adopted, so
				// the rows show the state the service keeps on it. A different one is left alone.
				Playlist svcPlaylist = podcast.audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.refreshPlaylist();
					podcast.audioService.setActive(downloadEnabled);
				} else if (podcast.playlist.isSamePlaylist(svcPlaylist)) {
					podcast.playlist = svcPlaylist;
					podcast.audioService.refreshPlaylist();
					podcast.audioService.setActive(downloadEnabled);
					PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}
				// A pending auto-start needs the service, so it is retried here through
				// updateListAdapter.
				if (podcast.pendingAutoStart) {
					podcast.updateListAdapter(podcast.getListView());
				}
			}
			// goto_current_track visibility depends on the service, so the menu is rebuilt.
			podcast.invalidateOptionsMenu();
		}

		public void onServiceDisconnected(ComponentName name) {
			podcast.serviceBound = false;
		}
	}

	/**
	 * Stores the cache service, asks it to load this podcast's cache file and points the adapter
	 * at it for row status. On disconnect the adapter's source is cleared, but cacheService stays
	 * set.
	 */
	public static class AudioCacheConnection implements ServiceConnection {
		final Podcast17343 podcast;

		public AudioCacheConnection(Podcast17343 podcast) {
			this.podcast = podcast;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			podcast.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			podcast.audioCacheBound = true;
			// Its LOADED broadcast starts the sync task in the cache receiver.
			podcast.cacheService.requestCache("Podcast17343_cache.dat");
			// The audio service is set active only when it holds this playlist.
			if (podcast.isPlaylistPlaying()) {
				podcast.audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
			if (adapter != null) {
				adapter.setStatusSource(podcast.cacheService);
			}
			podcast.invalidateOptionsMenu();
		}

		public void onServiceDisconnected(ComponentName name) {
			podcast.audioCacheBound = false;
			PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
			if (adapter != null) {
				adapter.setStatusSource((CacheSource) null);
			}
		}
	}

	// Blinks the time view on each ProgressTimer tick; resumeEnabled is the blink phase.
	public static class ProgressUpdateListener implements Runnable {
		final Podcast17343 podcast;

		public ProgressUpdateListener(Podcast17343 podcast) {
			this.podcast = podcast;
		}

		public void run() {
			if (podcast.timeCurrentView != null) {
				podcast.timeCurrentView.setVisibility(podcast.resumeEnabled ? View.VISIBLE : View.INVISIBLE);
				podcast.resumeEnabled = !podcast.resumeEnabled;
			}
		}
	}

	// Moves positionBar to the service position, again every second while playing.
	public static class RefreshRunnable implements Runnable {
		final Podcast17343 podcast;

		public RefreshRunnable(Podcast17343 podcast) {
			this.podcast = podcast;
		}

		public void run() {
			if (podcast.audioService != null && podcast.positionBar != null) {
				int position = podcast.audioService.getPosition();
				// A position of 0 or less resets the bar and shows 0:00.
				if (position > 0) {
					podcast.positionBar.setProgress(position);
					if (podcast.timeCurrentView != null) {
						podcast.timeCurrentView.setText(TimeFormatter.formatMillis(position));
					}
				} else {
					podcast.positionBar.setProgress(0);
					if (podcast.timeCurrentView != null) {
						podcast.timeCurrentView.setText("0:00");
					}
				}
				// Rescheduling stops once the service stops playing; the bar's view queue runs the
				// next tick.
				if (podcast.audioService.isPlaying()) {
					podcast.positionBar.postDelayed(podcast.refreshRunnable, 1000);
				}
			}
		}
	}

	/**
	 * OK and cancel both clear showingTrackInfo, so onSaveInstanceState no longer records the
	 * dialog as showing.
	 */
	public static class TrackInfoOkListener implements DialogInterface.OnClickListener {
		final Podcast17343 podcast;

		public TrackInfoOkListener(Podcast17343 podcast) {
			this.podcast = podcast;
		}

		public void onClick(DialogInterface dialog, int which) {
			podcast.showingTrackInfo = false;
		}
	}

	public static class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
		final Podcast17343 podcast;

		public TrackInfoCancelListener(Podcast17343 podcast) {
			this.podcast = podcast;
		}

		public void onCancel(DialogInterface dialog) {
			podcast.showingTrackInfo = false;
		}
	}

	// Cancelling the "getting track info" dialog stops the fetch behind it.
	public static class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
		final Podcast17343 podcast;

		public TrackInfoProgressCancelListener(Podcast17343 podcast) {
			this.podcast = podcast;
		}

		public void onCancel(DialogInterface dialog) {
			if (podcast.trackInfoLoader != null) {
				podcast.trackInfoLoader.cancel(true);
				podcast.trackInfoLoader = null;
				podcast.trackInfoItem = null;
				// removeDialog discards dialog 3, so the next showDialog(3) creates and prepares
				// it again.
				podcast.removeDialog(3);
			}
		}
	}

	/**
	 * Swaps progress dialog 3 for track info dialog 2 after filling the fields through
	 * setTrackInfo, then logs whether the stream URI is the recorded bad one.
	 */
	public static class TrackInfoLoadedRunnable implements Runnable {
		final Podcast17343 podcast;
		final AudioItem item;
		final LoadedTrack loadedTrack;

		public TrackInfoLoadedRunnable(Podcast17343 podcast, AudioItem item, LoadedTrack loadedTrack) {
			this.podcast = podcast;
			this.item = item;
			this.loadedTrack = loadedTrack;
		}

		public void run() {
			podcast.removeDialog(3);
			setTrackInfo(podcast, item, loadedTrack);
			// Set before showDialog(2) because onPrepareDialog fills the fields only while it is
			// true.
			podcast.showingTrackInfo = true;
			podcast.showDialog(2);
			if (podcast.hasNewHtml(item.getUri())) {
				Analytics.sendEventAll("Podcast", "Show Track Info", "Valid 7.html");
			} else {
				Analytics.sendEventAll("Podcast", "Show Track Info", "Invalid 7.html");
			}
		}
	}

	// The asset could not be opened: only the item's own title and description are shown.
	public static class TrackInfoErrorRunnable implements Runnable {
		final Podcast17343 podcast;
		final AudioItem item;

		public TrackInfoErrorRunnable(Podcast17343 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		public void run() {
			podcast.removeDialog(3);
			podcast.trackInfoTitle = item.getTitle();
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.getDescription();
			podcast.showingTrackInfo = true;
			podcast.showDialog(2);
			Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/**
	 * Removes the progress dialog and tells the user no track info could be loaded.
	 */
	public static class MissingTrackInfoRunnable implements Runnable {
		final Podcast17343 podcast;

		public MissingTrackInfoRunnable(Podcast17343 podcast) {
			this.podcast = podcast;
		}

		public void run() {
			podcast.removeDialog(3);
			Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies trackInfoScrollY, the offset saved in onSaveInstanceState, to the track info scroll
	 * view.
	 */
	public static class TrackInfoScrollRunnable implements Runnable {
		final Podcast17343 podcast;
		final ScrollView scrollView;

		public TrackInfoScrollRunnable(Podcast17343 podcast, ScrollView scrollView) {
			this.podcast = podcast;
			this.scrollView = scrollView;
		}

		public void run() {
			scrollView.scrollTo(0, podcast.trackInfoScrollY);
		}
	}

	// Stream server status for a live stream. Error codes -1 and -3 mark the uri as a bad 7.html.
	public static class ShoutcastInfoListener implements InfoLoadCallback {
		final Podcast17343 podcast;
		final AudioItem item;

		public ShoutcastInfoListener(Podcast17343 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		public void onLoaded(LoadedTrack track) {
			podcast.loadTrackInfo(item, track);
		}

		public void onError(String uri, int reasonCode) {
			switch (reasonCode) {
				case -3:
				case -1:
					podcast.lastBadHtml = uri;
					break;
				default:
					break;
			}
			// Every error still ends in loadTrackInfo with the empty result, so the progress
			// dialog is replaced even on failure.
			podcast.loadTrackInfo(item, LoadedTrack.empty());
		}
	}

	// Tags read from an asset or file; null metadata leaves artist, album and year empty.
	public static class TrackInfoResultListener implements MetadataCallback {
		final Podcast17343 podcast;
		final AudioItem item;

		public TrackInfoResultListener(Podcast17343 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		public void onMetadata(MediaMetadataInfo metadata) {
			// The same teardown as loadTrackInfo, but done directly rather than through uiHandler.
			podcast.trackInfoLoader = null;
			podcast.trackInfoItem = null;
			podcast.removeDialog(3);
			podcast.trackInfoTitle = item.getTitle();
			if (metadata != null) {
				podcast.trackInfoArtist = metadata.getArtist();
				podcast.trackInfoAlbum = metadata.getAlbum();
				podcast.trackInfoYear = metadata.getYear();
			} else {
				podcast.trackInfoArtist = "";
				podcast.trackInfoAlbum = "";
				podcast.trackInfoYear = "";
			}
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.getDescription();
			podcast.showingTrackInfo = true;
			podcast.showDialog(2);
			Analytics.sendEventAll("Podcast", "Show Track Info", "MediaMetadata");
		}
	}
}
