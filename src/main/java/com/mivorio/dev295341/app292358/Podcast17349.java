/*
 * Shows one podcast's episode list and ties it to the audio playback service, the download cache
 * service and the playlist manager service. onCreate either asks the manager to load a saved
 * playlist, when the track resources are expandable, or builds the playlist from resource arrays.
 * Manager replies arrive through PlaylistManagerReceiver, which sets the package-private playlist
 * field that the receivers and handlers share. onStart binds both services and registers four
 * receivers, and onStop releases them all, so those links exist only between those two calls.
 * Buttons, options items and context-menu items become intents for the services.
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

public class Podcast17349 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Static, so it applies to every instance. When false, the context menu offers no download
	 * entries for remote tracks that are not cached.
	 */
	static boolean showDownloadOption = true;
	/**
	 * Shared lookup used to find the home-button drawable by name in onCreate.
	 */
	private static ResourceLookup resourceHelper = new ResourceLookup();

	// Themeing.
	int themeId = -1;

	/** The current playback mode. */
	private PlayMode playbackMode = PlayMode.STREAM;

	// Dialog type ids
	private static final int DIALOG_ESTIMATING_RECOMMENDATION = 0;
	/**
	 * Ids for showDialog, matched by onCreateDialog and onPrepareDialog; they must stay distinct
	 * from DIALOG_ESTIMATING_RECOMMENDATION, which is 0.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private boolean retainingInstance;

	// Used to show repeat mode messages
	private Toast toast = null;

	// Whether the playlist is expandable.
	private boolean playlistExpandable;

	// Connection to the audio service.
	AudioService audioService;
	/**
	 * Each connection object is created once per activity and passed to both bindService and
	 * unbindService, since unbinding needs the same instance used to bind.
	 */
	private ServiceConnection audioServiceConnection = new PodcastActivityServiceConnection(this);
	private Podcast17349$AudioServiceReceiver audioReceiver;
	/**
	 * serviceBinding marks a bindService call already made. Together with serviceBound it keeps
	 * startAudioService and playTrack from binding twice and tells onStop whether to unbind.
	 */
	boolean serviceBound = false;
	boolean serviceBinding = false;

	// Connection to the audio cache service.
	AudioCacheService audioCacheService;
	/**
	 * Same pair of flags for the cache service, checked in onStart before binding and reset in
	 * onStop after unbinding.
	 */
	boolean audioCacheBound;
	private boolean audioCacheBinding;
	private ServiceConnection cacheServiceConnection = new PodcastCacheServiceConnection(this);
	private Podcast17349$AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Playlist shown in the list. The playlist receiver replaces it, and the receivers and menu
	 * handlers read it, so it may be null until a load, expand or build finishes.
	 */
	Playlist playlist;
	CacheSource trackSource;

	/**
	 * Refresh action item, set only when needRefreshAction was true at menu creation.
	 * refreshInProgress remembers a spinner request made while this item did not yet exist.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	private Podcast17349$SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Flags that gate the ringtone, notification, alarm and share context actions; only sharing
	 * starts enabled, and shareMenuEnabled keeps the share item out of the options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	private Podcast17349$PlaylistManagerReceiver playlistReceiver;
	/**
	 * When true, the next refreshList with a bound service may start track 0. onCreate sets it
	 * false, and refreshList clears it after one check.
	 */
	boolean needsAutoScroll;
	boolean pendingStart = false;
	/**
	 * Added to list positions to turn them into playlist indexes. Context items store the raw
	 * position, and onContextItemSelected adds this offset back.
	 */
	private int listOffset;

	// Cache async task
	CacheRefreshTask cacheLoader;

	// Track Info stuff
	boolean showingTrackInfo;
	/**
	 * Inflated body of the track-info dialog. onPrepareDialog fills it from the trackInfo strings,
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. It is set before a task starts and cleared in
	 * showTrackInfo, so a non-null value saved in the bundle means a fetch was still running.
	 */
	AudioItem infoItem;
	/**
	 * Running info task, cancelled in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Read by isNewHtml to skip refetching a live-stream URI. volatile makes a value written on
	 * another thread visible to the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Built while the activity is constructed on the main thread, so runnables posted to it run
	 * there.
	 */
	private final Handler mainHandler = new Handler();

	// Variables saved during configuration change
	private Parcelable listState;
	/**
	 * Last text passed to showStatus; it is saved in the bundle and shown again after recreation.
	 */
	private String statusText;

	private TextView titleView;
	TextView timeView;
	SeekBar seekBar;
	private ImageView backgroundImage;

	// Stores last screen rotation so changes can be noted
	private int lastRotation = -1;

	private ProgressTimer delayedRunner = new ProgressTimer(new BlinkRunnable(this));
	Runnable updateRunnable = new ProgressUpdater4(this);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * True for a non-null string that differs from lastBadHtml. A null argument is never new, and
	 * while lastBadHtml is null any non-null string is new.
	 */
	boolean isNewHtml(String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			// Play gives the whole playlist to the service and starts at the playlist's current
			// index, or 0 with no playlist. Nothing happens until the service is bound.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();

					final Intent startIntent = new Intent(
							audioService.getPlayAction(),
							null, this,
							audioService.getClass());
					startIntent.putExtra(
							"com.mivorio.dev295341.app292358.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent
							.putExtra(
									"com.mivorio.dev295341.app292358.extra.PLAYER_TYPE",
									2);
					startService(startIntent);

					// Track the play event.
					Analytics.sendEvent("Podcast", "Play", "Podcast17349");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent startIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(startIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent startIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(startIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only when it holds this same playlist.
				// Otherwise only the local playlist cursor moves and the list redraws to mark the
				// new current row, without starting playback.
				if (isServicePlayingPlaylist()) {
					final Intent startIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(startIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					final Intent startIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(startIntent);
				} else {
					if (playlist != null) {
						playlist.next(TrackAdvance.MANUAL);
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				final ShuffleMode mode = getShuffleMode();
				final ShuffleMode newMode;
				final String message;
				if (mode == ShuffleMode.SEQUENTIAL) {
					newMode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat_box) {
				final String message;
				// The repeat state comes from the shared preference file, not from the playlist,
				// with OFF as the default. valueOf throws if the stored name is not a RepeatMode
				// constant.
				final RepeatMode mode = RepeatMode.valueOf(getSharedPreferences(
						"com.mivorio.dev295341.app292358.SoundBoardActivity",
						MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				final RepeatMode newMode;
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step stores the new
				// mode and toasts its message through setRepeatMode.
				switch (mode) {
				case OFF: {
					newMode = RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					setRepeatMode(newMode, message);
				}
					break;
				case ONE_TRACK: {
					newMode = RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(newMode, message);
				}
					break;
				case ALL_TRACKS: {
					newMode = RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(newMode, message);
				}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist when present, then stores it under
	 * REPEAT_MODE in the same preference file the repeat button reads, so the next press continues
	 * the cycle from here. A null or empty message skips the toast, as the options-menu callers
	 * do. One Toast is created on first use and then reused, so quick presses replace its text
	 * instead of queuing several toasts.
	 */
	private void setRepeatMode(final RepeatMode newMode,
			final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(newMode);
		}

		final SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev295341.app292358.SoundBoardActivity",
				MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(
						"REPEAT_MODE",
						newMode.name());
				// commit writes at once, so the stored value is there before the next click reads
				// it.
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Context items carry the list position as item id and the action code as group id, both
		// set in onCreateContextMenu. The position plus listOffset gives the playlist index; for
		// example position 3 with offset 0 addresses item 3. Every known group reports the item
		// consumed even when its guard blocks the action, while an unknown group goes to the
		// superclass.
		boolean consumed = false;
		final int listIndex = item.getItemId();
		// An item id of -1 carries no list position, so the superclass handles the item.
		if (listIndex != -1) {
			final int index = listIndex + listOffset;
			switch (item.getGroupId()) {
			// Groups 1 to 3 set the track as ringtone, notification or alarm sound, each only when
			// its flag is on.
			case 1:
				if (ringtoneEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				consumed = true;
				break;
			case 2:
				if (notificationEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				consumed = true;
				break;
			case 3:
				if (alarmEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				consumed = true;
				break;
			case 4:
				if (shareEnabled) {
					// The share text comes from buildNowPlayingText, with the app title used if it
					// comes back empty. No activity starts when the playlist or the item is
					// missing.
					Intent shareIntent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								final int resId = R.string.listening_to;
								final String appName = ActionBarHelper.getActivityTitle(this,
										themeId);
								shareText = getString(resId, appName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
				consumed = true;
				break;

			case 6:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						// infoItem is recorded before showDialog because onPrepareDialog for
						// DIALOG_GETTING_TRACK_INFO reads it to choose and start the fetch task.
						infoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				consumed = true;
				break;
			// Download and play applies only to remote items that are not live streams. A bound
			// cache service is called directly; otherwise a DOWNLOAD intent with AUTOPLAY true
			// starts the service, and AudioCacheServiceReceiver begins playback when the
			// DOWNLOADED or ALREADY_IN_CACHE broadcast arrives.
			case 11:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null)
							&& audioItem.isRemote()) {
						if (!audioItem.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(
										audioItem.getUri(), false, true);
							} else {
								final Intent intent = new Intent(
										"com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev295341.app292358.extra.FROM_URI",
										audioItem.getUri());
								intent.putExtra(
										"com.mivorio.dev295341.app292358.extra.AUTOPLAY",
										true);
								startService(intent);
							}

							// Track the play event.
							Analytics.sendEvent("Podcast", "Play", "Podcast17349");
						}
					}
				}
				consumed = true;
				break;
			// Download only: the same guards as group 11, with AUTOPLAY false, so the finished
			// download does not start playback.
			case 12:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null)
							&& audioItem.isRemote()) {
						if (!audioItem.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(
										audioItem.getUri(), false, false);
							} else {
								final Intent intent = new Intent(
										"com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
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
				}
				consumed = true;
				break;
			// Cancelling needs the bound cache service; there is no intent fallback here.
			case 13:
				if (playlist != null) {
					if (audioCacheService != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
				}
				consumed = true;
				break;
			// Stream (14) and play (15) both go through playTrack with the same index.
			case 14:
				playTrack(index);
				// Track the play event.
				Analytics.sendEvent("Podcast", "Play", "Podcast17349");
				consumed = true;
				break;
			case 15:
				playTrack(index);
				// Track the play event.
				Analytics.sendEvent("Podcast", "Play", "Podcast17349");
				consumed = true;
				break;
			// Pause (16) and stop (17) act only when the service holds this playlist and the
			// chosen row is its current track. The service is refreshed and marked active before
			// the intent is sent.
			case 16:
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.refreshPlaylist();
						audioService.setActive(true);
						final Intent intent2 = new Intent(
								audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent2);
					}
				}
				consumed = true;
				break;
			case 17:
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.refreshPlaylist();
						audioService.setActive(true);
						final Intent intent2 = new Intent(
								audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent2);
					}

				}
				consumed = true;
				break;
			// Rewind resets the stored position to 0. When the row is the service's current track
			// it also seeks the player to 0. The list redraws only if something changed, so with
			// no cache service a row that is not current is left as it is.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.refreshPlaylist();
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(
									playlist.getUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPosition(
								playlist.getUri(index), 0);
						changed = true;
					}
					if (changed) {
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				consumed = true;
				break;
			// Delete uses the bound cache service or starts it with a DELETE intent; either way
			// the DELETED broadcast is handled by AudioCacheServiceReceiver.
			case 19:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(audioItem.getUri());
						} else {
							final Intent intent = new Intent(
									"com.mivorio.dev295341.app292358.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev295341.app292358.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				consumed = true;
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		Analytics.init(this);

		// Set up the action bar.
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeIndex(this);
		}

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			final int iconId = resourceHelper.getDrawableId(this, "button_grid");
			ActionBarHelper.setHomeButton(actionBar, false, iconId);
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		boolean restoredFromInstanceState = false;
		final ListView view = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(view);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BackgroundImageLoader.loadImage(backgroundImage,
					getResources(),
					R.drawable.podcast17349_background_image);
		}
		final View v = findViewById(R.id.background_frosting);
		if (v != null) {
			v.setBackgroundColor(0x7F333333);
		}

		// Restore state, if present.
		if (savedInstanceState != null) {
			// Restores the track-info fields, the status text and the refresh flags.
			// restoredFromInstanceState is true when a fetch was pending or the dialog was
			// showing, and that turns off reuse of the saved playlist below.
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoredFromInstanceState = (infoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatus(statusText);
			}
			refreshInProgress = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		needsAutoScroll = false;
		// While the manager is already loading or expanding, no new request is made; its reply
		// reaches PlaylistManagerReceiver once onStart registers it.
		if (!Podcast17349_PlaylistManager.isLoadingOrExpanding(this)) {
			// The assignment inside the condition keeps expandability for onSaveInstanceState,
			// onRestart and onStop.
			if ((playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast17349_track_types,
					R.array.Podcast17349_track_files))) {
				// An expandable playlist needs a Refresh option.
				needRefreshAction = true;

				// Reuse a saved playlist for up to a day, unless state was
				// restored.
				final long maxAgeMillis;
				// A fresh start accepts a saved playlist up to 1000 × 60 × 60 × 24 = 86,400,000 ms
				// old; after a restore involving track info the age limit is 0.
				if (!showingTrackInfo && !restoredFromInstanceState) {
					maxAgeMillis = 1000 * 60 * 60 * 24;// 1 day
				} else {
					maxAgeMillis = 0;
				}
				// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
				// receiver turns the second into an expand.
				final Intent intent = new Intent(
						"com.mivorio.dev295341.app292358.Podcast17349.PlaylistManager.action.LOAD", null,
						this,
						Podcast17349_PlaylistManager.class);
				intent.putExtra(
						"com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
						"Podcast17349_playlist.json");
				intent.putExtra(
						"com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillis);
				startService(intent);
			} else {
				// Not expandable, so just build and show the playlist.
				playlist = new PlaylistBuilder(this)
						.setFolder("Podcast17349/podcast_playlist_292358_295341_17349")
						.setTracks(this, R.array.Podcast17349_track_files,
								R.array.Podcast17349_track_titles,
								R.array.Podcast17349_track_descriptions,
								R.array.Podcast17349_track_types)
						.setExpandMode(ExpandMode.MANUAL)
						.setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
						.setDetailActivity("com.mivorio.dev295341.app292358.Podcast17349_Episode").build();

				// onCreate runs before onStart binds the cache service, so the adapter may be
				// built with no status source; later refreshList calls add it.
				refreshList(view);
			}
		} else {
			// With no saved state the flags are computed here; with saved state they were restored
			// above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Podcast17349_track_types,
						R.array.Podcast17349_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expand in progress shows the spinner now, or marks it to show once the menu
			// exists.
			if (Podcast17349_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys in this activity adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		LifecycleTracker.setupLayout(this, contentLayout);

		BannerHelper.setup(this);

		final WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display d = w.getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The cast relies on the menu coming from the list view registered in onCreate.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Each item added below uses the group id as its action code and the raw list position as
		// item id, as onContextItemSelected expects.
		final int index = listOffset + info.position;
		if ((playlist != null) && playlist.isValidIndex(index)) {
			final AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// With no cache service bound, share is the only entry this menu can get.
			if (audioCacheService != null) {
				// Local, live or already cached items get play controls here. Remote items that
				// are not cached get download and stream controls in the other branch. audioItem
				// may be null, so that check comes first.
				if ((audioItem == null) || !audioItem.isRemote()
						|| audioItem.isLiveStream()
						|| audioCacheService.isCached(audioItem.getUri())) {
					// Play.
					final boolean playlistServicePlaying = (audioService != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist());
					final boolean selectedTrackIsServiceCurrentTrack = playlistServicePlaying
							&& playlist.isCurrentIndex(index);
					final PlayerState oldState = playlist.getPlayerState();
					// Play is offered unless this row is the service's current track and the
					// playlist's state is Playing.
					if (!selectedTrackIsServiceCurrentTrack
							|| (oldState != PlayerState.Playing)) {
						menu.add(15, info.position, 0,
								R.string.audio_context_menu_play);
					}

					// If the current track is selected we can choose pause,
					// stop, and rewind. If it's not, then rewind only if
					// there
					// is a progress marker.
					if (selectedTrackIsServiceCurrentTrack) {
						// Pause appears for Playing or Preparing, stop for any state but Stopped,
						// and rewind only once the service has a position past 0.
						if ((oldState == PlayerState.Playing)
								|| (oldState == PlayerState.Preparing)) {
							menu.add(16, info.position, 0,
									R.string.audio_context_menu_pause);
						}
						if (oldState != PlayerState.Stopped) {
							menu.add(17, info.position, 0,
									R.string.audio_context_menu_stop);
						}

						if ((audioService != null)
								&& (audioService.getPosition() > 0)) {
							menu.add(18, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						// For other rows, rewind appears only when the cache holds a saved
						// position past 0.
						if (audioCacheService.getPosition(audioItem.getUri()) > 0) {
							menu.add(18, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					}

					if (audioItem != null) {
						if (audioCacheService.isCached(audioItem.getUri())) {
							menu.add(19, info.position, 0,
									R.string.audio_context_menu_delete);
						}
					}
				} else {
					// Download and play.
					if (showDownloadOption) {
						// Download entries appear only when the status is none of QUEUED,
						// DOWNLOADING, DOWNLOADED or PLAYING; download-and-play is also withheld
						// while STREAMING.
						final CacheStatus status = audioCacheService
								.getStatus(audioItem.getUri());
						// Press to download if the track isn't already
						// downloaded or being downloaded.
						boolean downloadable = ((status != CacheStatus.QUEUED)
								&& (status != CacheStatus.DOWNLOADING)
								&& (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING)) ? true
								: false;

						if (downloadable) {
							if (audioCacheService
									.getStatus(audioItem.getUri()) != CacheStatus.STREAMING) {
								menu.add(11, info.position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, info.position, 0,
									R.string.audio_context_menu_download);
						}
					}

					// Cancel is offered only while the track is DOWNLOADING.
					if (audioCacheService
							.getStatus(audioItem.getUri()) == CacheStatus.DOWNLOADING) {
						menu.add(13, info.position, 0,
								R.string.audio_context_menu_cancel_download);
					}

					// Press to stream if the track isn't already streaming
					// (can
					// stream one instance at a time at most), downloading, or
					// downloaded.
					final CacheStatus streamStatus = audioCacheService
							.getStatus(audioItem.getUri());
					// Streaming is offered unless the track is STREAMING, DOWNLOADING, DOWNLOADED
					// or PLAYING.
					boolean streamable = ((streamStatus != CacheStatus.STREAMING)
							&& (streamStatus != CacheStatus.DOWNLOADING)
							&& (streamStatus != CacheStatus.DOWNLOADED) && (streamStatus != CacheStatus.PLAYING)) ? true
							: false;
					if (streamable) {
						menu.add(14, info.position, 0,
								R.string.audio_context_menu_stream);
					}

					// For these tracks, pause and stop depend on the service's isPlaying and
					// isPaused rather than on the playlist's player state.
					final boolean playlistServicePlaying = ((audioService != null) && playlist
							.isSamePlaylist(audioService.getPlaylist()));
					final boolean selectedTrackIsServiceCurrentTrack = playlistServicePlaying
							&& playlist.isCurrentIndex(index);
					if (selectedTrackIsServiceCurrentTrack
							&& audioService.isPlaying()) {
						menu.add(16, info.position, 0,
								R.string.audio_context_menu_pause);
					}

					if (selectedTrackIsServiceCurrentTrack
							&& (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, info.position, 0,
								R.string.audio_context_menu_stop);

						if ((audioService != null)
								&& (audioService.getPosition() > 0)) {
							menu.add(18, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getPosition(audioItem.getUri()) > 0) {
							menu.add(18, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
				}
			}

			// Share is added for every valid row, whether or not a cache service is bound.
			if (shareEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this once per id; the dialog it returns is kept and then refilled by
		// onPrepareDialog each time it is shown.
		final Dialog d;
		switch (id) {
		case DIALOG_ESTIMATING_RECOMMENDATION: {
			d = DialogFactory.createDialog(this);
		}
			break;
		case DIALOG_GETTING_TRACK_INFO: {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new CancelTrackInfoListener(this));
			d = dialog;
		}
			break;
		case DIALOG_TRACK_INFO:
			final LayoutInflater inflater = LayoutInflater
					.from(this);

			// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
			// reach its child views.
			trackInfoView = inflater
					.inflate(R.layout.audio_track_info, null);

			d = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DismissClickListener(this))
					.setOnCancelListener(
							new DismissCancelListener(
									this)).create();
			break;
		default:
			d = super.onCreateDialog(id);
			break;
		}

		return d;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu,
				menu);

		// With sharing off, as by default, the share item is removed from the inflated menu.
		if (shareMenuEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				final ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem
						.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addCommonMenuItems(inflater, menu);

		// Add refresh option to activity.
		final boolean needRefreshActionNow = needRefreshAction;
		// refreshMenuItem is reset on every menu build. A spinner asked for earlier through
		// refreshInProgress is applied now that the item exists.
		if (needRefreshActionNow) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);

		super.onDestroy();

		final AudioService oldService = audioService;

		// Cancel any pending track info task.
		if (pendingTask != null) {
			// The info task is cancelled and infoItem cleared so no fetch stays tied to this
			// instance.
			pendingTask.cancel(true);
			pendingTask = null;
		}
		infoItem = null;

		// Release (we hope) references to handlers tied to this activity.
		audioService = null;

		// Release (we hope) references to views, images, etc.
		if (backgroundImage != null) {
			// Dropping the drawables releases the background image loaded in onCreate.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative indexes are ignored. The playlist is published through the manager's static
		// holder before the episode screen starts with TRACK_INDEX, and CLEAR_TOP reuses that
		// screen if it is already in the task.
		final int index = listOffset + position;

		if (index >= 0) {
			final Intent intent = new Intent(this,
					Podcast17349_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast17349_PlaylistManager.setCurrentPlaylist(playlist);
			LifecycleTracker.runTask(this, new StartActivityTask(
					this, intent));
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// consumed starts true. Branches that do not act set it false, so the action-bar helper
		// and then the superclass get the item.
		boolean consumed = true;
		final int itemId = item.getItemId();
		switch (itemId) {
		case R.id.stop: {
			if (audioService != null) {
				final Intent startIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(startIntent);
			}
		}
			break;
		case R.id.preferences: {
			final Intent intent = new Intent(this,
					PodcastPreferences.class);
			startActivity(intent);
		}
			break;
		case R.id.refresh: {
			// Refresh first saves the scroll place, so refreshList returns to it after the expand.
			savePlaybackPosition();
			expandPlaylist();

			// Track the refresh.
			Analytics.sendEvent("Podcast", "Refresh", "Podcast17349");

			Analytics.sendEventAll("Podcast", "Refresh", null);
		}
			break;

		case R.id.share: {
			final Intent shareIntent = buildShareIntent();
			startActivity(shareIntent);
		}
			break;
		case R.id.shuffle_mode_on: {
			final ShuffleMode newMode = ShuffleMode.SHUFFLE;
			consumed = false;
		}
			break;
		case R.id.shuffle_mode_off: {
			final ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
			consumed = false;
		}
			break;
		// Repeat items set the mode with no toast, and only when a playlist exists.
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				consumed = false;
			}
		}
			break;
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				consumed = false;
			}
		}
			break;
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				consumed = false;
			}
		}
			break;
		case R.id.goto_current_track: {
			// Go-to-current needs the service to hold this playlist and a current index other than
			// -1; otherwise it shows a toast, matching the visibility rule in
			// onPrepareOptionsMenu.
			if ((playlist != null) && (audioService != null)) {
				final boolean servicePlayingPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				final int position = playlist.getCurrentIndex();
				if (servicePlayingPlaylist && (position != -1)) {
					final Intent intent = new Intent(this,
							Podcast17349_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", position);
					Podcast17349_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
		}
			break;
		default:
			consumed = false;
			break;
		}

		if (!consumed) {
			if (!ActionBarHelper.handleMenuItem(this, item)) {
				consumed = super.onOptionsItemSelected(item);
			} else {
				consumed = true;
			}
		}

		return consumed;
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);

		super.onPause();

		// Saving on every pause keeps the scroll place current before the activity may be stopped
		// or destroyed.
		savePlaybackPosition();

		retainingInstance = false;
	}

	/**
	 * Stores the first visible row and its pixel offset in the activity's private preferences;
	 * refreshList reads them back through setSelectionFromTop. For example, row 5 scrolled up by
	 * 40 px gives listIndex 5 and listTop -40. Player state and current track are written only
	 * when a playlist exists.
	 */
	private void savePlaybackPosition() {
		// Save the list position and selected track.
		final int listIndex = getListView().getFirstVisiblePosition();
		final View item = getListView().getChildAt(0);
		// An empty list has no child view, so the offset is 0.
		final int top = (item == null) ? 0 : item.getTop();
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each field's heading, divider line and text are shown together when the value is
			// non-empty and set to GONE together otherwise, so the layout closes up around missing
			// fields. Only the title falls back to a placeholder.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView text = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (text != null) {
					if ((trackInfoTitle != null)
							&& (trackInfoTitle.length() > 0)) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView
						.findViewById(R.id.year_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// shoutcast
				final View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted to the scroll view's queue so it runs after the new
						// text has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView
									.post(new ScrollToRunnable(
											this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The fetch starts here because this runs on every show. Items that are not live
			// streams read metadata from the asset file or the cache. Live streams fetch stream
			// metadata unless the URI equals lastBadHtml, in which case empty info is shown at
			// once.
			final AudioItem item = infoItem;
			if (item != null) {
				if (!item.getTrackType().isLiveStream()) {
					// The calling thread records the audioitem in infoitem. The
					// background thread
					// that actually gets the metadata checks infoitem before it
					// posts the result to the UI.
					infoItem = item;
					final TrackInfoCallback2 resultCallback = new TrackInfoCallback2(
							this, item);
					if (item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(
								resultCallback);
						pendingTask = task;
						try {
							// Asset paths get the playlist folder as prefix when it is set; folder
							// F and uri a.mp3 open F/a.mp3.
							String filename = item.getUri();
							final String audioFolder = (playlist != null) ? playlist.getFolder() : null;
							if ((audioFolder != null)
									&& !"".equals(audioFolder)) {
								filename = audioFolder + "/" + filename;
							}
							task.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							infoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new TrackInfoErrorRunnable(this,
										item));
							}
						}
					} else {
						final CacheMetadataTask task = new CacheMetadataTask(
								resultCallback);
						pendingTask = task;
						task.execute(item.getUri());
					}
				} else {
					if (isNewHtml(item.getUri())) {
						infoItem = item;
						final InfoCallbackAdapter resultCallback = new InfoCallbackAdapter(
								this, item);
						final MetadataFetchTask task = new MetadataFetchTask(
								resultCallback);
						pendingTask = task;
						task.execute(item.getUri());
					} else {
						showTrackInfo(item, LoadedTrack.empty());
					}
				}
			} else {
				// With no item to look up, a toast runnable is posted and an error event is sent.
				if (mainHandler != null) {
					mainHandler.post(new TrackInfoToastRunnable((this)));
				}
				Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
		}  else if (id == DIALOG_ESTIMATING_RECOMMENDATION) {
			DialogFactory.prepareDialog(dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Enable the current track menu item if there is a current track.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		// The item shows only when the service holds this playlist and a current track is set, the
		// same test the handler applies.
		if (item != null) {
			if ((playlist != null) && (audioService != null)) {
				final boolean servicePlayingPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				final int position = playlist.getCurrentIndex();
				final boolean validTrackSelected = (position != -1);
				item.setVisible(servicePlayingPlaylist && validTrackSelected);
			} else {
				item.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The saved list state is applied once in onResume and then cleared, so later resumes keep
		// the user's scroll.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys written here must match those read in onCreate and onRestoreInstanceState.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// Save any pending getinfoitem
		if (infoItem != null) {
			outState.putParcelable("GettingTrackInfo", infoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog only while it is showing; otherwise
		// TrackInfoScrollY is not written and onCreate reads 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		LifecycleTracker.onStart(this);

		// Update action bar.
		ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);

		// Track the playback mode, since it could have been changed in
		// preferences.
		playbackMode = PodcastPreferences.getPlayMode(this);

		// onStart binds the audio service each time, since onStop unbinds it.
		startAudioService();

		// Both flags guard the bind so repeated calls bind once; onStop resets them after
		// unbinding.
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			bindService(
					new Intent(
							"com.mivorio.dev295341.app292358.AudioCache.action.START",
							null,
							this,
							AudioCacheService.class),
					cacheServiceConnection, 0x0001);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and sets the field to null, so registrations pair one to one across start and stop.
		if (cacheReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast17349$AudioCacheServiceReceiver(
					this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Podcast17349$AudioServiceReceiver(
					this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast17349$SetRingtoneReceiver(
					this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev295341.app292358.Podcast17349.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17349.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17349.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast17349$PlaylistManagerReceiver(
					this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Start the analytics session
		Analytics.trackScreen(this, "Podcast");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Podcast17349_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheLoader != null) {
			cacheLoader.cancel(true);
			cacheLoader = null;
		}

		// Unbinding also happens when only a bind request is outstanding, using the same
		// connection object given to bindService.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			// The adapter drops the cache status source before the cache service is unbound;
			// refreshList sets it again when a cache service is present.
			adapter.setStatusSource((CacheSource) null);
		}

		if (audioCacheBound || audioCacheBinding) {
			unbindService(cacheServiceConnection);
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

		// titleView is looked up again by the next showStatus, and with seekBar null the position
		// handler drops updates.
		titleView = null;
		seekBar = null;

		// Clearing refreshInProgress here keeps the spinner from reappearing on the next menu
		// build.
		hideRefreshProgress();

		LifecycleTracker.onStop(this);

		// Stop the analytics session
		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
		final AudioService currentService = audioService;
	}

	final boolean isServicePlayingPlaylist() {
		boolean playing = false;
		// False when either the service or the playlist is missing; sameness follows
		// isSamePlaylist, not object identity.
		if ((audioService != null) && (playlist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			playing = playlist.isSamePlaylist(servicePlaylist);
		}
		return playing;
	}

	private Intent buildShareIntent() {
		String shareText = "";
		// A prepared service gives its now-playing text, unless it equals the no_track string,
		// followed by a space and its current item's URI. Otherwise the playlist's current item is
		// used when an index is set.
		if ((audioService != null) && audioService.isPrepared()) {
			String title = audioService.getNowPlayingText();
			if ((title != null) && (title.length() > 0)
					&& !title.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, title);
			}
			final AudioItem streamItem = audioService.getCurrentItem();
			if (streamItem != null) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += streamItem.getUri();
			}
		} else if (playlist != null) {
			int trackIndex = playlist.getCurrentIndex();
			if (trackIndex != -1) {
				shareText = buildNowPlayingText(playlist
						.getCurrentItem());
			}
		}
		// With nothing found, the text falls back to the listening_to string filled with the
		// activity title.
		if (shareText.length() == 0) {
			final int resId = R.string.listening_to;
			final String appName = ActionBarHelper.getActivityTitle(this,
					themeId);
			shareText = getString(resId, appName);
		}
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, shareText);
		return share;
	}

	final void startAudioService() {
		// serviceBinding is set before binding, so a second call before the connection completes
		// does nothing. AudioCacheServiceReceiver also calls this after autoplay.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent(
					"com.mivorio.dev295341.app292358.audio.action.START",
					null, Podcast17349.this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE",
					2);
			bindService(intent, audioServiceConnection,
					0x0001);
		}
	}

	final void expandPlaylist() {
		// The manager service expands the resource track lists into a playlist and saves it; its
		// reply, PLAYLIST_EXPANDED or ERROR, ends the spinner started below.
		final Intent intent = new Intent(
				"com.mivorio.dev295341.app292358.Podcast17349.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast17349_PlaylistManager.class);

		final Playlist in = new PlaylistBuilder(
				this)
				.setFolder("Podcast17349/podcast_playlist_292358_295341_17349")
				.setExpandMode(ExpandMode.MANUAL)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setDetailActivity("com.mivorio.dev295341.app292358.Podcast17349_Episode")
				.build();
		// The builder gets the folder and modes but no tracks, and the result goes to the manager
		// through its static holder. A null result leaves the current playlist, shows a toast and
		// redraws.
		if (in != null) {
			Podcast17349_PlaylistManager
					.setCurrentPlaylist(in);
			intent.putExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast17349_track_files);
			intent.putExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast17349_track_titles);
			intent.putExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast17349_track_descriptions);
			intent.putExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast17349_track_types);
			intent.putExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
					"Podcast17349_playlist.json");
			intent.putExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this,
					R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	final void savePlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev295341.app292358.Podcast17349.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast17349_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
				"Podcast17349_playlist.json");
		// The intent carries only the file name, so the playlist reaches the manager through its
		// static holder; a null playlist is passed on as it is.
		Podcast17349_PlaylistManager
				.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private String ringtoneTypeName(
			final int ringtoneType) {
		String name;
		// Any type other than ringtone, notification or alarm throws IllegalArgumentException.
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: "
					+ ringtoneType);
		}
		return name;
	}

	private void setAsRingtone(
			final int inputIndex, final int ringtoneType) {
		final String state = Environment
				.getExternalStorageState();

		// Setting a sound needs mounted external storage, a valid index and an item that is not a
		// live stream; each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			final int actualIndex = inputIndex;

			if (playlist != null) {
				final AudioItem audioItem;
				if (playlist.isValidIndex(actualIndex)) {
					audioItem = playlist.getItem(actualIndex);
				} else {
					audioItem = null;
				}

				if (audioItem != null) {
					if (audioItem.getTrackType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						// A device whose phone type is NONE cannot set a ringtone but may still
						// set notification and alarm sounds.
						boolean onCellular = false;
						final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						if (telephonyManager != null) {
							onCellular = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						}
						// A ringtone can't be set on a device without a phone.
						if (!onCellular
								&& (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// Item, folder and type go to SetRingtoneService, whose result
							// broadcasts are received by SetRingtoneReceiver.
							final Intent intent = new Intent(
									this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra(
									"com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	void showTrackInfo(AudioItem audioItem,
			LoadedTrack loadedTrack) {
		// The task has ended, so clear its reference.
		pendingTask = null;
		// Clearing infoItem here means a state save after this point no longer restarts the fetch.
		// The dialog itself is updated on the main thread through PostedTrackInfo.
		infoItem = null;

		if (mainHandler != null) {
			// Show the track info on the main thread.
			mainHandler.post(new PostedTrackInfo(
					this, audioItem, loadedTrack));
		}
	}

	// Fills the track info fields from the item and its stream metadata.
	void setTrackInfo(final AudioItem audioItem,
			final LoadedTrack loadedTrack) {
		// LoadedTrack.empty() is compared by identity and means there is no stream metadata.
		if ((loadedTrack != null) && (loadedTrack != LoadedTrack.empty())) {
			final String newline = System.getProperty("line.separator");
			if (loadedTrack.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.getTitle() + newline + newline
						+ loadedTrack.getSongTitle();
			} else {
				trackInfoTitle = audioItem.getTitle();
			}
			// One line each for online status (a status of 0 reads offline), current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(loadedTrack.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(loadedTrack.getCurrentListeners()),
							Integer.valueOf(loadedTrack.getUniqueListeners())))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(loadedTrack.getPeakListeners())))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(loadedTrack.getMaxListeners())))
					.append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(loadedTrack.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = audioItem.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked, so onPrepareDialog hides their rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.getDescription();
	}

	// Whether the downloaded file for the uri exists in the cache.
	boolean isDownloaded(final String uri) {
		// True only when a cache service is bound, the URI is non-empty and a file exists at the
		// cache path the service reports for it.
		return (audioCacheService != null) && (uri != null)
				&& (uri.length() > 0)
				&& new File(audioCacheService.getCachedFilePath(uri)).exists();
	}

	// Transfers the playback state of the service's playlist to the new
	// playlist and hands the new playlist to the service.
	void updateServicePlaylist(final Playlist newPlaylist) {
		// Moves the service from its old playlist to newPlaylist while keeping the playing track
		// selected. If the old playlist is neither identical to the activity's nor the same
		// playlist, the method returns and leaves the service alone. Otherwise the old index is
		// kept when it still holds the service's current item; if not, that item is looked up in
		// newPlaylist, first as an item and then by URI. For example, a playing track that moved
		// from 2 to 4 makes 4 current.
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.checkState();
				if (!oldPlaylist.isIdentical(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Current index is the *old* index.
					int current = oldPlaylist.getCurrentIndex();
					if ((current == -1)
							|| !AudioItem.isSame(
									oldPlaylist.getItem(current),
									audioService.getCurrentItem())) {
						// The old index was not the playing track, so look
						// the playing track up in the new playlist.
						final AudioItem actualItem = audioService
								.getCurrentItem();
						if (actualItem != null) {
							current = newPlaylist.indexOf(actualItem);
							if (current == -1) {
								// Not found as an item, so look up its URI.
								current = newPlaylist.indexOfUri(actualItem
										.getUri());
							}
						} else {
							current = -1;
						}
					}
					// An index of -1 or one out of range leaves newPlaylist's own current index.
					if (newPlaylist.isValidIndex(current)) {
						newPlaylist.setCurrentIndex(current);
					}
				}
				// The service's player state is copied to newPlaylist whenever the service already
				// had a playlist.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	void refreshList(final ListView view) {
		if (view != null) {
			// The adapter is built on first use; later calls swap in the current playlist and,
			// when one is bound, the cache status source.
			if (getListAdapter() == null) {
				final PlaylistAdapter adapter = new PlaylistAdapter(
						this, playlist, audioCacheService,
						R.layout.podcast_list_row_podcast17349);
				setListAdapter(adapter);
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setStatusSource(audioCacheService);
					}
				}
			}

			// Restores the place saved by savePlaybackPosition, or row 0 at offset 0 when nothing
			// was saved.
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final int listPosition = prefs.getInt("listIndex", 0);
				final int listTop = prefs.getInt("listTop", 0);

				final ListView listView = getListView();
				listView.setSelectionFromTop(listPosition, listTop);
			}

			// Track 0 starts when the service is stopped, or paused on another playlist; the flag
			// is then cleared after this one check.
			if (needsAutoScroll && (playlist != null) && (audioService != null)) {
				final boolean servicePlayingPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !servicePlayingPlaylist)) {
					playTrack(0);
				}
				needsAutoScroll = false;
			}
		}
	}

	private void showRefreshProgress() {
		// Without a refresh item the request is kept in refreshInProgress for onCreateOptionsMenu;
		// once applied, the flag is cleared.
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	final ShuffleMode getShuffleMode() {
		// Prefers the playlist's mode, then the service's, then SEQUENTIAL.
		ShuffleMode oldMode = null;
		if (oldMode == null) {
			if (playlist != null) {
				oldMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				oldMode = audioService.getShuffleMode();
			} else {
				oldMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return oldMode;
	}

	void playTrack(int trackIndex) {
		// The playlist cursor moves first, then the item at the same index is taken from the list
		// adapter, which must already be set.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		final AudioItem audioItem = (AudioItem) getListAdapter()
				.getItem(trackIndex);

		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setActive(true);

			final Intent intent = new Intent(audioService.getPlayAction(), null,
					Podcast17349.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX",
					trackIndex);
			// A stored cache position of 0 or more is sent as SEEK_TO so playback resumes where it
			// stopped.
			if (audioCacheService != null) {
				final int progress = audioCacheService.getPosition(
						audioItem.getUri());
				if (progress >= 0) {
					intent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", progress);
				}
			}

			startService(intent);

			titleView = null;
			// If not bound, it binds with the same PLAY intent and marks serviceBinding so
			// startAudioService will not bind again.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection,
						0x0001);
			}
		}
	}
	
	void showStatus(final String text) {
		statusText = text;
		// The title view is looked up once and kept until onStop clears it.
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private String buildNowPlayingText(final AudioItem item) {
		String nowPlayingText = "";

		// Builds the title, then a bracket of album, artist and date listing only the non-empty
		// parts, then the URI. For example, title T, artist A, no album or date, and URI U give T
		// (A) U. Dates are parsed by DateParser and shown as abbreviated dates.
		if (item != null) {
			String itemTitle = item.getTitle();

			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getDate();
				boolean hasAlbum = (album != null)
						&& (album.length() > 0);
				boolean hasArtist = (artist != null)
						&& (artist.length() > 0);
				boolean hasYear = (year != null)
						&& (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					itemTitle = itemTitle + " ";
					itemTitle = itemTitle + "(";
					if (hasAlbum) {
						itemTitle = itemTitle + album;

						if (hasArtist) {
							itemTitle = itemTitle + ", " + artist;
						}

						if (hasYear) {
							// Convert format before displaying.
							itemTitle = itemTitle
									+ ", "
									+ DateUtils.formatDateTime(
											this,
											DateParser.parse(
													year)
													.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						itemTitle = itemTitle + artist;

						if (hasYear) {
							// Convert format before displaying.
							itemTitle = itemTitle
									+ ", "
									+ DateUtils.formatDateTime(
											this,
											DateParser.parse(
													year)
													.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						itemTitle = itemTitle
								+ DateUtils.formatDateTime(
										this,
										DateParser.parse(year).getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
					}

					itemTitle = itemTitle + ")";
				}
				if (itemTitle.length() > 0) {
					itemTitle += " ";
				}
				itemTitle += item.getUri();
				if ((itemTitle != null) && (itemTitle.length() > 0)) {
					nowPlayingText = itemTitle;
				}
			} else {
				// With no title only the URI is used; with neither, the text stays empty.
				String itemFileName = item.getUri();
				if ((itemFileName != null) && (itemFileName.length() > 0)) {
					itemTitle = item.getUri();
					nowPlayingText = itemTitle;
				}
			}
		}
		final int resId = R.string.listening_to;
		// The result is always wrapped in the listening_to string, even when the text is empty.
		nowPlayingText = getString(resId, nowPlayingText);
		return nowPlayingText;
	}

}
