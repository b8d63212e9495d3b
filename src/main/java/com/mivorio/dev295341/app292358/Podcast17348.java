/*
 * Activity that lists the episodes of one podcast playlist and drives playback and downloads for
 * them. In onCreate the playlist is either requested from Podcast17348_PlaylistManager (expandable
 * lists) or built straight from resource arrays. The manager answers with broadcasts that
 * PlaylistManagerReceiver turns into a new `playlist`, which is handed to the bound AudioService
 * and to the list adapter. onStart binds AudioService and AudioCacheService and registers four
 * broadcast receivers, and onStop undoes all of that in reverse. Context-menu and button actions
 * go through the bound services or through start intents when a service is not bound. Track info
 * works in two steps: a progress dialog starts a background fetch, and the fetch's callback fills
 * the `trackInfo*` fields and shows the info dialog.
 */
package com.mivorio.dev295341.app292358;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
import java.util.Date;

/**
 * Acts as the click listener for the transport and indicator buttons; every button id is
 * dispatched in onClick.
 */
public class Podcast17348 extends SherlockListActivity implements View.OnClickListener, CacheSyncHost {

	/**
	 * Gates the Download and Download & Play context entries. It is also the value passed to
	 * setActive when the audio service connects. It is initialized to true.
	 */
	private static boolean showDownloadActions = true;
	
	/**
	 * Resolves drawables by resource name; onCreate uses it to find the "button_grid" home icon.
	 */
	private static ResourceLookup resourceLookup = new ResourceLookup();
	
	/**
	 * -1 means no theme has been resolved yet. onCreate then fills it from ActionBarHelper, and
	 * the value is later passed back to ActionBarHelper for theming and for the share-text app
	 * title.
	 */
	int themeStyle = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	/**
	 * A single Toast created lazily by applyRepeatMode. Each new message replaces the text of this
	 * one instance instead of building another toast.
	 */
	private Toast toast = null;
	CacheSource playlistListener;
		
	/**
	 * Bound is set in onServiceConnected. Binding is set just before bindService. Together they
	 * keep bindService from being called again while a connection is pending, and onStop unbinds
	 * when either one is set.
	 */
	boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * Null until AudioConnectionListener connects, and cleared again in onDestroy. Every use is
	 * preceded by a null check, apart from the prev/next paths that isPlayingPlaylist has already
	 * checked.
	 */
	AudioService audioService;
	
	/**
	 * Remembers a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * replays it, and it is saved in the instance state.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is true only when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Added to every adapter row position to get a playlist index. For example, row 3 with an
	 * offset of 0 is playlist item 3.
	 */
	private int listOffset;
	/**
	 * When set, refreshListAdapter may auto-start track 0 once the playlist and audio service are
	 * both available. onCreate resets it to false.
	 */
	boolean needsRefresh;
	private boolean playlistExpandable;
	/**
	 * Set when a configuration change retains the instance, and cleared on every pause.
	 */
	private boolean configChanging;
	private ImageView backgroundImage;
	private TextView trackTitleView;
	
	/**
	 * Per-action switches for the context menu. Each is checked both when the menu is built and
	 * again when an item is selected.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareProviderEnabled = false;
	/**
	 * The last text put in the track title view. It is saved so that onCreate can show it again
	 * after recreation.
	 */
	private String statusText;

	SeekBar seekBar;
	/**
	 * Uri of the last live stream whose metadata fetch failed with reason -1 or -3. It is
	 * volatile, so a write made from a callback on another thread is visible to reads on the main
	 * thread.
	 */
	volatile String lastHtml;
	/**
	 * Item whose track info is being fetched; non-null means a fetch is pending. It is saved in
	 * the bundle so that a recreated activity knows a fetch was in progress.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * The info dialog's texts. setTrackInfo, ErrorPost and TrackInfoCallback fill them, and
	 * onPrepareDialog reads them. A null or empty value hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * True while the track info dialog should be on screen. The OK and cancel listeners clear it,
	 * and onPrepareDialog only fills the dialog view when it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog. It is captured in onSaveInstanceState and reapplied by
	 * ScrollPost.
	 */
	int trackInfoScrollY;
	boolean savedStateRestored = false;
	
	/**
	 * Created when the activity is constructed. Fetch results are posted through it so the dialog
	 * work runs on that thread.
	 */
	private final Handler mainHandler = new Handler();
	private ServiceConnection audioServiceConnection = new AudioConnectionListener(this);
	
	private int displayRotation = -1;
	
	/**
	 * Updates the seek bar and elapsed time, and reschedules itself every second while audio
	 * plays.
	 */
	Runnable refreshRunnable=new RefreshRunnable(this);

	TextView timeCurrentView;
	/**
	 * Cache-state sync started by the LOADED broadcast. It is replaced on each LOADED event and
	 * cancelled in onStop.
	 */
	CacheStateSyncTask cacheLoadTask;
	/**
	 * The running metadata fetch. The progress dialog's cancel listener and onDestroy cancel it,
	 * and the callbacks clear it.
	 */
	TrackInfoTask trackInfoTask;
	
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private ServiceConnection cacheServiceConnection =
			new CacheConnectionListener(this);
	/**
	 * List view state handed from onRestoreInstanceState to onResume, which applies it once and
	 * then drops it.
	 */
	private Parcelable listState;
	AudioCacheService audioCacheService;
	
	/**
	 * A ProgressTimer driven by ActionListener, whose run toggles the elapsed-time view's
	 * visibility.
	 */
	private ProgressTimer trackInfoCallbacks = new ProgressTimer(new ActionListener(this));

	/**
	 * Build a label for a track based on the title, album, artist, and/or year.
	 * @param audioItem	the current track
	 * @return	the track label
	 */
	private String getTrackLabel(AudioItem audioItem) {

		// The label stays empty when there is no item or neither a title nor a uri. In that case
		// the result is the listening_to string with an empty argument.
		String trackLabel="";
		
		if (audioItem!=null) {
			
			String title = audioItem.getTitle();
			if (title != null && title.length() > 0) {
				String albumTitle = audioItem.getAlbum();
				boolean hasAlbum = albumTitle != null
						&& albumTitle.length() > 0;
				String artist = audioItem.getArtist();
				boolean hasArtist = artist != null && artist.length() > 0;
				String yearString = audioItem.getDate();
				boolean hasYear = yearString != null
						&& yearString.length() > 0;
				// Worked example: title "Ep1", album "Show", no artist or year gives "Ep1 (Show) "
				// followed by the uri. An artist alone gives "Ep1 (Artist) uri". Missing parts
				// never leave stray commas, because each comma is added only after an earlier
				// part.
				String info = title;
				if (hasAlbum || hasArtist || hasYear) {
					info += " (";
					if (hasAlbum) {
						info += albumTitle;
						if (hasArtist) {
							info += ", " + artist;
						}
						if (hasYear) {
							// The date string is parsed and then formatted as a locale-dependent
							// abbreviated date, so the label never shows the raw date text.
							Date d = DateParser.parse(yearString);
							String date = DateUtils.formatDateTime(this, d
									.getTime(), DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
							info += ", " + date;
						}
					} else if (hasArtist) {
						info += artist;
						if (hasYear) {
							Date d = DateParser.parse(yearString);
							String date = DateUtils.formatDateTime(this, d
									.getTime(), DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
							info += ", " + date;
						}
					} else if (hasYear) {
						Date d = DateParser.parse(yearString);
						String date = DateUtils.formatDateTime(this, d
								.getTime(), DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
						info += date;
					}
					info += ")";
				}
				// The title is non-empty in this branch, so a space always separates the label
				// from the uri.
				if (info.length() > 0) {
					info += " ";
				}
				info += audioItem.getUri();
				trackLabel=info;
			} else {
				// Without a title the label is the bare uri. If the uri is also missing, the label
				// stays empty.
				String mediaUri=audioItem.getUri();
				if (mediaUri!=null && mediaUri.length()>0) {
					trackLabel=audioItem.getUri();
				}
			}
		}
		
		String listeningTo=getString(R.string.listening_to,trackLabel);
		return listeningTo;
	}

	/**
	 * Checks run in a fixed order: mounted storage, a playlist, a valid item, not a live stream,
	 * and phone capability for ringtones. The first check that fails shows its own toast and
	 * stops. Only when all pass does it start SetRingtoneService with the item, the playlist
	 * folder and the type.
	 */
	private void setRingtone(int index, int type) {
		final String state = Environment.getExternalStorageState();
		// Only the MEDIA_MOUNTED state counts as writable; a read-only or missing card takes the
		// final else branch.
		boolean isSdCardWriteable = Environment.MEDIA_MOUNTED.equals(state);
		if (isSdCardWriteable) {
			if (playlist!=null) {
				AudioItem item=null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item!=null) {
					// Live streams cannot be saved as sounds. The message names the requested type
					// through getRingtoneTypeLabel.
					if (item.getTrackType().isLiveStream()) {
						String text=getString(R.string.unable_to_set_live_stream,getRingtoneTypeLabel(type));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager tm=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						// The device counts as a phone unless TelephonyManager reports
						// PHONE_TYPE_NONE, so a missing TelephonyManager still counts as a phone.
						// Only TYPE_RINGTONE is refused on non-phones; notification and alarm
						// sounds are still allowed.
						boolean isPhone=!(tm!=null && tm.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE);
						if (!isPhone && type==RingtoneManager.TYPE_RINGTONE) {
							int text=R.string.unable_to_set_ringtone_on_wifi;
							Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						} else {
							Intent setIt=new Intent(this, SetRingtoneService.class);
							 setIt.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_ITEM", item);
			    			 setIt.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			    			 setIt.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_TYPE", type);
			    			 startService(setIt);
						}
					}
				} else {
					int text=R.string.error_could_not_get_selected_item;
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				}
			} else {
				int text=R.string.error_no_playlist;
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			}
		} else {
			String text=getString(R.string.unable_to_set_no_external_storage,getRingtoneTypeLabel(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates or refreshes the list adapter.
	 * @param lv	the list view.
	 */
	private void refreshListAdapter(ListView lv) {
		// A null list view makes the whole call a no-op, including the auto-play check.
		if (lv!=null) {
			// The first call creates the adapter with the current playlist and cache service.
			// Later calls swap in the playlist, and the status source only when a cache service is
			// bound, so a null service keeps the adapter's previous source.
			if (getListAdapter()==null) {
				setListAdapter(new PlaylistAdapter(this,
						playlist,
						audioCacheService, R.layout.podcast_list_row_podcast17348));
			} else {
				PlaylistAdapter a = (PlaylistAdapter)getListAdapter();
				if (a!=null) {
					a.setPlaylist(playlist);
					if (audioCacheService!=null) {
						a.setStatusSource(audioCacheService);
					}
				}
			}
			// Restores the scroll saved by savePlaybackPosition. With no saved values, index 0 and
			// top 0 put the list at its start.
			SharedPreferences preferences=getPreferences(Context.MODE_PRIVATE);
			if (preferences!=null) {
				int index = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// Because && binds tighter than ||, track 0 starts when the service is stopped, or
			// when it is paused on a different playlist. needsRefresh is then cleared so this
			// happens at most once per request.
			if (needsRefresh && playlist!=null && audioService!=null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioPlaylist);
				if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
					playTrackAt(0);
				}
				needsRefresh = false;
			}
		}
	}

	/**
	 * Clears the pending-fetch state first, so a later dialog request starts a fresh fetch. It
	 * then posts TrackInfoPost to the main handler, which swaps the progress dialog for the info
	 * dialog. CacheTrackCallback calls it, and so does onPrepareDialog when a live uri is known to
	 * fail.
	 */
	void postTrackInfo(AudioItem audioItem, LoadedTrack loadedTrack) {
		trackInfoTask=null;
		trackInfoItem=null;
		
		if (mainHandler!=null) {
			mainHandler.post(new TrackInfoPost(this,audioItem, loadedTrack));
		}

	}

	/**
	 * Fills the track info fields, adding stream metadata when it is available.
	 */
	void setTrackInfo(AudioItem audioItem, LoadedTrack loadedTrack) {
		// LoadedTrack.empty() is compared by identity. That instance, or null, means no stream
		// metadata, so only the item's own title is used.
		if (loadedTrack!=null && loadedTrack!=LoadedTrack.empty()) {
			String newline=System.getProperty("line.separator");
			// A non-empty song title goes under the item title after two line separators, for
			// example "Show" + sep + sep + "Song".
			if (loadedTrack.getSongTitle().length()>0) {
				trackInfoTitle=audioItem.getTitle() + newline + newline + loadedTrack.getSongTitle();
			} else {
				trackInfoTitle=audioItem.getTitle();
			}
			// Builds five lines: online or offline (any non-zero status counts as online), current
			// and unique listeners, peak listeners, maximum listeners, and bitrate.
			trackInfoShoutcast=new StringBuilder()
					.append(loadedTrack.getStatus()!=0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(loadedTrack.getCurrentListeners()), Integer.valueOf(loadedTrack.getUniqueListeners())))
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
			trackInfoTitle=audioItem.getTitle();
			trackInfoShoutcast="";
		}
		// Artist, album and year are always blanked on this path, so the info dialog hides those
		// three sections for streams.
		trackInfoArtist="";
		trackInfoAlbum="";
		trackInfoYear="";
		trackInfoDescription=audioItem.getDescription();
	}

	/**
	 * Checks whether the cached copy of a track exists on storage.
	 */
	public boolean cachedFileExists(String uri) {
		// Short-circuits to false when the cache service is unbound or the uri is null or empty,
		// so getCachedFilePath is only asked for real uris.
		return audioCacheService!=null && uri!=null && uri.length()>0
				&& new File(audioCacheService.getCachedFilePath(uri)).exists();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public AudioService getAudioService() {
		return audioService;
	}

	public AudioCacheService getAudioCacheService() {
		return audioCacheService;
	}

	/**
	 * Applies the mode to both the service and the playlist, then stores its name under
	 * REPEAT_MODE in the PREFS_KEY file, where the repeat button reads it back to cycle. A null or
	 * empty msg makes the change silent, as the options-menu items use it.
	 */
	private void applyRepeatMode(RepeatMode rm, String msg) {
		if (audioService!=null) {
			audioService.setRepeatMode(rm);
		}
		if (playlist!=null) {
			playlist.setRepeatMode(rm);
		}
		// This is the named PREFS_KEY file, separate from the per-activity getPreferences file
		// that holds the list position.
		SharedPreferences prefs=getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor ed=prefs.edit();
			if (ed!=null) {
				ed.putString("REPEAT_MODE", rm.name());
				ed.commit();
			}
		}
		if (msg!=null && msg.length()>0) {
			if (msg!=null && msg.length()>0) {
				if (toast==null) {
					toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast!=null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	/**
	 * See if the cached HTML is for a new track to download
	 * @param newHtml	the new HTML to be downloaded
	 * @return	true if this track has not been downloaded
	 */
	boolean isNewHtml(String newHtml) {
		// A null argument is never new. While lastHtml is null, every non-null uri is new. Once a
		// uri has failed and been stored, that exact uri is no longer new.
		boolean isNew=newHtml!=null && !newHtml.equals(lastHtml);
		return isNew;
	}

	/**
	 * Requires a list adapter, since the item is read from the adapter at the same index. Without
	 * an audio service only the playlist's current index changes. With one, the playlist is pushed
	 * to the service, a play intent is started, and the service is bound if needed.
	 */
	void playTrackAt(int index) {
		if (playlist!=null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem ai=(AudioItem)getListAdapter().getItem(index);
    	if (ai!=null) {
    		if (audioService!=null) {
    			audioService.setPlaylist(playlist);
    			audioService.refreshPlaylist();
    			audioService.setActive(true);
    			Intent playAt = new Intent(audioService.getPlayAction(), null,
    	                this, audioService.getClass());
    	        playAt.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", index);
    	        // See if we have a cached position to restore.
    	        if (audioCacheService!=null) {
    	        	// A negative cached position means no saved position. 0 or more, including 0,
    	        	// is sent as SEEK_TO so playback resumes there.
    	        	int cachedPosition=audioCacheService.getPosition(ai.getUri());
    	        	if (cachedPosition>=0) {
    	        		playAt.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO",cachedPosition);
    	        	}
    	        }
    			startService(playAt);
    	        // Dropping the cached view makes the next showTrackTitle look it up again.
    	        trackTitleView = null;

    			// Binds with the same play intent so that the activity gets the service handle
    			// once it connects.
    			if (!audioServiceBound) {
    				audioServiceBinding = true;
    				bindService(playAt, audioServiceConnection,Context.BIND_AUTO_CREATE);
    			}
    		}
    	}
	}

	/**
	 * Hands the new playlist to the audio service, keeping the current track
	 * selected if the service is playing from the same list.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Does nothing unless both the service and the new playlist exist.
		if (audioService!=null && newPlaylist!=null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist!=null) {
				Playlist.checkState();
				// Compares against the current `playlist` field. If the service holds a different
				// playlist than the new one, it returns early and leaves the service's playlist in
				// place.
				if (!audioPlaylist.isIdentical(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keeps the service's index when its item there matches the item now playing.
					// Otherwise it searches the new list by item, then by uri, and falls back to
					// -1.
					int currentIndex = audioPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSame(audioPlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						// Find current track by item, then by its link
						AudioItem ai = audioService.getCurrentItem();
						if (ai != null) {
							currentIndex = newPlaylist.indexOf(ai);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(ai.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					// An invalid index, such as -1, leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's player state is copied onto the new playlist, so its row markers
				// show Playing or Paused.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			// Also reached when the service had no playlist, so an idle service always receives
			// the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * Stores the text in statusText so it survives recreation, and finds the view lazily because
	 * onStop clears the reference.
	 */
	private void showTrackTitle(String linkName) {
		statusText=linkName;
        if (trackTitleView==null) {
        	trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView!=null) {
        	trackTitleView.setText(linkName);
        }
	}

	/**
	 * Maps the three RingtoneManager types to labels. Any other value throws
	 * IllegalArgumentException, and every caller passes one of the three constants.
	 */
	private String getRingtoneTypeLabel(int type) {
		String label="";
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				label=getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label=getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				label=getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	/**
	 * Builds an empty playlist shell and publishes it through the manager's static
	 * current-playlist slot. It then starts an EXPAND request carrying the resource array ids and
	 * the file name, with save-after-expanding on. The result arrives as PLAYLIST_EXPANDED or
	 * ERROR.
	 */
	final void expandPlaylist() {
		Intent createIt=new Intent("com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager.action.EXPAND", null,
    			getApplicationContext(),Podcast17348_PlaylistManager.class);
    	
    	// Repeat is fixed to OFF here whatever the stored preference, and shuffle is carried over
    	// from getShuffleMode.
    	Playlist pl=new PlaylistBuilder(this)
    			.setFolder("Podcast17348/podcast_playlist_292358_295341_17348")
    			.setExpandMode(ExpandMode.MANUAL)
    			.setShuffleMode(getShuffleMode())
    			.setRepeatMode(RepeatMode.OFF)
    			.setDetailActivity("com.mivorio.dev295341.app292358.Podcast17348_Episode")
    			.build();
    	if (pl!=null) {
    		Podcast17348_PlaylistManager.setCurrentPlaylist(pl);
    		createIt.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast17348_track_files);
    		createIt.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast17348_track_titles);
    		createIt.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast17348_track_descriptions);
    		createIt.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast17348_track_types);
    		createIt.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME","Podcast17348_playlist.json");
    		createIt.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    		
    		startService(createIt);
    		// Shows the spinner now, or defers it until the menu exists; the EXPANDED and
    		// ERROR_EXPANDING broadcasts hide it.
    		showRefreshSpinner();
    	} else {
    		// If the builder returns null, no request is sent and the list is redrawn with the
    		// current playlist.
    		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
    		ListView lv=getListView();
    		refreshListAdapter(lv);
    	}
	}


	/**
	 * Precedence is the playlist's mode, then the service's, then SEQUENTIAL. On a fresh instance
	 * in onCreate both fields are still null, so it yields SEQUENTIAL.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode sm=null;
		if (sm==null) {
			if (playlist!=null) {
				sm=playlist.getShuffleMode();
			} else if (audioService!=null) {
				sm=audioService.getShuffleMode();
			} else {
				sm=ShuffleMode.SEQUENTIAL;
			}
		}
		return sm;
	}
	
	/**
	 * Name of the shared-preferences file that holds REPEAT_MODE.
	 */
	private static String PREFS_KEY="com.mivorio.dev295341.app292358.SoundBoardActivity";

	/**
	 * Records the scroll position: the first visible row and its top offset, or 0 when no row is
	 * laid out. It also records the player state name and the current track. For example, row 5
	 * scrolled up 20 pixels is stored as listIndex 5, listTop -20. Called on pause and before a
	 * refresh.
	 */
	private void savePlaybackPosition() {
		ListView lv=getListView();
		int currentIndex = lv.getFirstVisiblePosition();
		View v = lv.getChildAt(0);
		int currentTop = (v == null)?0:v.getTop();
		SharedPreferences prefs=getPreferences(Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putInt("listIndex", currentIndex);
				editor.putInt("listTop", currentTop);
				
				if (playlist!=null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is bound, a playlist exists, and the service holds the same
	 * playlist. The audio receiver and prev/next rely on this test.
	 */
	final boolean isPlayingPlaylist() {
		boolean isPlayingPl=audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist());
		return isPlayingPl;
	}

	/**
	 * Chooses the share text in order. If the service is prepared, it is the now-playing text
	 * wrapped in listening_to (unless it equals the no_track string), then a space and the item's
	 * uri. Otherwise it is the label of the playlist's current item. If still empty, it is the
	 * activity title wrapped in listening_to.
	 */
	private Intent buildShareIntent() {
		String subject = "";
		if (audioService != null && audioService.isPrepared()) {
			String audioTitle = audioService.getNowPlayingText();
			if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
				subject = getString(R.string.listening_to, audioTitle);
			}
			AudioItem ai = audioService.getCurrentItem();
			if (ai != null) {
				if (subject.length() > 0) {
					subject += " ";
				}
				subject += ai.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			subject = getTrackLabel(playlist.getCurrentItem());
		}
		if (subject.length() == 0) {
			String appName = ActionBarHelper.getActivityTitle(this, themeStyle);
			subject = getString(R.string.listening_to, appName);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, subject);

		return intent;
	}

	/**
	 * When the refresh item is not created yet, the request is parked in progressWhenReady, and
	 * onCreateOptionsMenu calls this again.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem!=null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenReady=false;
		} else {
			progressWhenReady=true;
		}
	}
	
	/**
	 * Clears the parked flag even without a menu item, so that a later menu creation does not
	 * start the spinner.
	 */
	final void hideRefreshSpinner() {
		if (refreshMenuItem!=null) {
			refreshMenuItem.setActionView(null);
		}
		progressWhenReady=false;
	}

	/**
	 * Publishes the playlist through the manager's static slot before starting SAVE, because the
	 * intent carries only the file name. The PLAYLIST_SAVED reply is ignored by the receiver.
	 */
	final void savePlaylistFile() {
		Intent saveIt=new Intent("com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager.action.SAVE", null,
				this, Podcast17348_PlaylistManager.class);
		saveIt.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17348_playlist.json");
		Podcast17348_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIt);
	}

	/**
	 * Binds only, with BIND_AUTO_CREATE and player type 2. Setting the binding flag first stops a
	 * second call made before onServiceConnected from binding twice.
	 */
	final void ensureServiceStarted() {
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding=true;
			Intent startIt=new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, this,
					AudioService.class);
			startIt.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
			bindService(startIt, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	// Track cache service events
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		final Podcast17348 activity;
		
		public AudioCacheServiceReceiver(Podcast17348 activity) {
			this.activity=activity;
		}

		/**
		 * Dispatches on the broadcast action. Actions outside the filter registered in onStart
		 * never arrive here.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Podcast17348 act=activity;
			String action = intent.getAction();
			// Any cache status change redraws the rows so their download markers follow the cache.
			if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				BaseAdapter ba=(BaseAdapter)activity.getListAdapter();
				if (ba!=null) {
					ba.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Switch to playing the file if it was requested with autoplay.
				String fromUri=intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
				// Only uris found in the current playlist matter, and autoplay defaults to false.
				// For example, a finished download of item 4 with AUTOPLAY true plays index 4.
				if (fromUri!=null && fromUri.length()>0) {
					int index=activity.playlist!=null?activity.playlist.indexOfUri(fromUri):-1;
					if (index!=-1) {
						boolean autoplay=intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
						if (autoplay) {
							if (activity.audioService!=null) {
								activity.audioService.setPlaylist(activity.playlist);
								activity.audioService.refreshPlaylist();
								activity.audioService.setActive(true);
							}
							// Uses the fixed PLAY action with player type 2, then ensures the
							// service is bound so the activity gets its handle.
							Intent playIntent=new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null,
				                      	      activity, AudioService.class);
							playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
							activity.startService(playIntent);
							activity.ensureServiceStarted();
						}
					}
				}
			} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {
				// Alert the user to a deleted download
				String fromUri=intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
				if (fromUri!=null && fromUri.length()>0) {
					int index=act.playlist!=null?act.playlist.indexOfUri(fromUri):-1;
					if (index!=-1) {
						Toast.makeText(act, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName=intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
				// Only the cache file this activity uses triggers a new sync task, which replaces
				// any previous one in cacheLoadTask.
				if (fileName!=null && fileName.equals(PLAYLIST_CACHE_FILENAME)) {
					
					act.cacheLoadTask = new CacheStateSyncTask(act);
			        if (act.cacheLoadTask != null) {
			            act.cacheLoadTask.execute();
			        }
			        
					BaseAdapter ba=(BaseAdapter)activity.getListAdapter();
					if (ba!=null) {
						ba.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do for a cancelled download
			} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {
				// An empty or missing message shows nothing.
				String errorText=intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
				if (errorText!=null && errorText.length()>0) {
					Toast.makeText(act, errorText,
					Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private AudioCacheServiceReceiver audioCacheReceiver;

	// Track audio service events

	public class AudioServiceReceiver extends BroadcastReceiver {

		final Podcast17348 activity;

		public AudioServiceReceiver(Podcast17348 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every event is ignored unless the service is playing this activity's playlist.
			boolean isCurrentPlaylist = activity.isPlayingPlaylist();
			if (isCurrentPlaylist) {
				// Redraws the rows so their markers follow the new player state.
				if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
					BaseAdapter ba=(BaseAdapter)activity.getListAdapter();
					if (ba!=null) {
						ba.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
					// Needs the seek bar, which onStop clears. The position is formatted by
					// TimeFormatter.formatMillis into the elapsed-time view, which is looked up
					// lazily.
					if (activity.seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						if (activity.timeCurrentView==null) {
							activity.timeCurrentView=(TextView)activity.findViewById(R.id.time_current);
						}
						if (activity.timeCurrentView!=null) {
							activity.timeCurrentView.setText(TimeFormatter.formatMillis(position));
						}
					}
				} else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Now-playing text is not shown in the list
				} else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
					// Track changes need no update here
				} else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
					// The error text replaces the track title and is kept in statusText.
					String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
					if (errorMessage!=null) {
			    		activity.showTrackTitle(errorMessage);
			    	}
				}
			}
		}

	}

	private AudioServiceReceiver audioServiceReceiver;

	// Track ringtone set events
	public class SetRingtoneReceiver extends BroadcastReceiver {

		final Podcast17348 activity;
		
		public SetRingtoneReceiver(Podcast17348 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Both outcomes are consumed without any UI.
			if ("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to show when the ringtone was set
			} else if ("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported here
			}
		}

	}

	private SetRingtoneReceiver ringtoneReceiver;

	// Track playlist service events

    public class PlaylistManagerReceiver extends BroadcastReceiver    {

		final Podcast17348 activity;
		
		public PlaylistManagerReceiver(Podcast17348 activity) {
			this.activity = activity;
		}

    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			
    			// Computed before the playlist is replaced: true when the service is bound and
    			// either holds no playlist or holds the same playlist as the old one.
    			boolean resumingPlayback = activity.audioService!=null
    					&& (activity.audioService.getPlaylist()==null
    						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

    			// The loaded playlist gets repeat OFF and the shuffle mode of the playlist it
    			// replaces, read before the swap.
    			RepeatMode rm=RepeatMode.OFF;
    			ShuffleMode sm=activity.getShuffleMode();
    			// The manager hands the result over through its static slot. A null leaves
    			// everything as it was.
    			Playlist pl = Podcast17348_PlaylistManager.getCurrentPlaylist();
    			if (pl!=null) {
    				activity.playlist = pl;
    				activity.playlist.setRepeatMode(rm);
    				activity.playlist.setShuffleMode(sm);
    				
    				// updateServicePlaylist copies the service's player state onto the new
    				// playlist; the repeat mode set above stays.
    				activity.updateServicePlaylist(activity.playlist);
    				
    				activity.refreshListAdapter(activity.getListView());

    				// Writes the loaded playlist back through the manager.
    				activity.savePlaylistFile();

    				// Refresh the service if we are playing it.
    				if (resumingPlayback) {
    					activity.audioService.setPlaylist(activity.playlist);
    					activity.audioService.refreshPlaylist();
    				}

        			activity.invalidateOptionsMenu();
    			}
    		} else if ("com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// Falls back to expanding the playlist from the resource arrays.
    			activity.expandPlaylist();
    		} else if ("com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			boolean resumingPlayback = activity.audioService!=null
    					&& (activity.audioService.getPlaylist()==null
    						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
    			
    			RepeatMode rm=RepeatMode.OFF;
    			ShuffleMode sm=activity.getShuffleMode();
    			Playlist pl = Podcast17348_PlaylistManager.getCurrentPlaylist();
    			if (pl!=null) {
    				activity.playlist = pl;
    				activity.playlist.setRepeatMode(rm);
    				activity.playlist.setShuffleMode(sm);
    				
    				// No save follows here, because the expand request already carried
    				// SAVE_AFTER_EXPANDING.
    				activity.updateServicePlaylist(activity.playlist);
    				
    				activity.refreshListAdapter(activity.getListView());
    				
    				// Refresh the service if we are playing it.
    				if (resumingPlayback) {
    					activity.audioService.setPlaylist(activity.playlist);
    					activity.audioService.refreshPlaylist();
    				}

        			activity.invalidateOptionsMenu();
    			}
    			// The spinner is hidden even when no playlist was delivered.
    			activity.hideRefreshSpinner();
    		} else if ("com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    			
    		} else if ("com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName=intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS");
				if (statusName!=null) {
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING has an effect, which is to
					// hide the spinner.
					PlaylistStatus status=PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
			    			activity.hideRefreshSpinner();
			    			break;
						default:
							break;
					}
				}
    		}
    	}

    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The playlist shown in the list. It is null until built or loaded, and it is replaced by the
     * manager receiver and when the connected service already holds the same playlist.
     */
    Playlist playlist;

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
     * Play pushes this playlist to the service and starts the current index, or 0 without a
     * playlist. Pause and stop send the service's own actions. Prev and next let the service skip
     * when it plays this playlist; otherwise only the playlist's cursor moves and the rows redraw.
     */
    @Override
    public void onClick(View v) {
        if (v!=null) {
        	int id=v.getId();
        	switch (id) {
            case R.id.play:
            	if (audioService!=null) {
        			audioService.setPlaylist(playlist);
        			audioService.refreshPlaylist();
        			Intent playIt = new Intent(audioService.getPlayAction(), null, this,
        					audioService.getClass());
        			int index = playlist != null ? playlist.getCurrentIndex() : 0;
		        	playIt.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", index);
		        	playIt.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
    	            startService(playIt);
    	            Analytics.sendEvent("Podcast", "Play", "Podcast17348");
            	}
	        	break;
            case R.id.pause:
            	if (audioService!=null) {
        			Intent pauseIt=new Intent(audioService.getPauseAction(), null, this,
        					audioService.getClass());
        			startService(pauseIt);
        		}
            	break;
            case R.id.stop:
            	if (audioService!=null) {
        			Intent stopIt=new Intent(audioService.getStopAction(), null, this,
    					audioService.getClass());
    			startService(stopIt);
        		}
            	break;
            case R.id.prev:
            	if (isPlayingPlaylist()) {
            		Intent skipIt=new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	            	startService(skipIt);
            	} else if (playlist!=null) {
	            	playlist.previous();
	            	BaseAdapter ba=(BaseAdapter)getListAdapter();
					if (ba!=null) {
						ba.notifyDataSetChanged();
					}
            	} else {
					int msg = R.string.error_no_playlist;
					Toast.makeText(this, msg, Toast.LENGTH_LONG)
							.show();
            	}
	        	break;
            case R.id.next:
            	if (isPlayingPlaylist()) {
            		Intent skipIt=new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	            	startService(skipIt);
            	} else if (playlist!=null) {
	            	playlist.next(TrackAdvance.MANUAL);
	            	BaseAdapter ba=(BaseAdapter)getListAdapter();
					if (ba!=null) {
						ba.notifyDataSetChanged();
					}
            	} else {
					int msg = R.string.error_no_playlist;
					Toast.makeText(this, msg, Toast.LENGTH_LONG)
							.show();
            	}
	        	break;
            case R.id.indicator_shuffle_box:
            	ShuffleMode sm=getShuffleMode();
            	if (sm==ShuffleMode.SEQUENTIAL) {
            		sm=ShuffleMode.SHUFFLE;
					String msg=getString(R.string.audio_shuffle_is_on);
				} else {
					sm=ShuffleMode.SEQUENTIAL;
					String msg=getString(R.string.audio_shuffle_is_off);
				}
            	break;
            case R.id.indicator_repeat_box:
            	SharedPreferences repeatPrefs=getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
            	// The stored repeat name is read back, with a missing value treated as OFF. Each
            	// tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and shows the
            	// matching message.
            	RepeatMode rm=RepeatMode.valueOf(repeatPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				String msg=null;
				switch (rm) {
				case ALL_TRACKS:
					rm=RepeatMode.OFF;
					msg=getString(R.string.repeat_is_off);
					break;
				case ONE_TRACK:
					rm=RepeatMode.ALL_TRACKS;
					msg=getString(R.string.repeating_all_songs);
					break;
				case OFF:
					rm=RepeatMode.ONE_TRACK;
					msg=getString(R.string.repeating_current_song);
					break;
				}
				applyRepeatMode(rm, msg);
            	break;
        	}
        }
    }

    /**
     * The item id is the adapter row that onCreateContextMenu stored, and the group id selects the
     * action. Row plus listOffset is the playlist index. Unknown groups return super's result
     * directly and skip setting handled to true.
     */
    @Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;

	    int index = item.getItemId();

	    if (index!=-1) {
	    	
	    	int groupId = item.getGroupId();
	        switch (groupId) {
		        case CONTENT_MENU_RINGTONE: {
		        	if (ringtoneMenuEnabled) {
		        		setRingtone(listOffset + index, RingtoneManager.TYPE_RINGTONE);
		        	}
		        	break;
		        }
		        case CONTENT_MENU_NOTIFICATION: {
		        	if (notificationMenuEnabled) {
		        		setRingtone(listOffset + index, RingtoneManager.TYPE_NOTIFICATION);
		        	}
		        	break;
		        }
		        case CONTENT_MENU_ALARM: {
		        	if (alarmMenuEnabled) {
		        		setRingtone(listOffset + index, RingtoneManager.TYPE_ALARM);
		        	}
		        	break;
		        }
		        case CONTENT_MENU_SHARE: {
		        	if (shareMenuEnabled) {
			        	Intent sendIntent = null;
			        	if (playlist!=null) {
							AudioItem audioItem = playlist.getItem(listOffset + index);
							if (audioItem!=null) {
					            String subject = getTrackLabel(audioItem);
					            if (subject.length()== 0) {
					            	String appName=ActionBarHelper.getActivityTitle(this, themeStyle);
				                	subject = getString(R.string.listening_to,appName);
				            	}
				            	sendIntent = new Intent(Intent.ACTION_SEND);
				                sendIntent.setType("text/plain");
				                sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
							} else {
								int text=R.string.error_could_not_get_selected_item;
								Toast.makeText(this, text, Toast.LENGTH_LONG).show();
							}
						} else {
							int text=R.string.error_no_playlist;
							Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						}
			            
			            if (sendIntent != null) {
		                    startActivity(sendIntent);
		                }
		        	}
		        	break;
		        }
		        case CONTENT_MENU_SHOW_TRACK_INFO: {
					AudioItem audioItem=null;
					if (playlist!=null) {
						AudioItem pl = playlist.getItem(listOffset + index);
						audioItem = pl;
					}
					if (audioItem!=null) {
						audioItem.getTrackType().isLiveStream();
						trackInfoItem=audioItem;
						// Shows the progress dialog; its onPrepareDialog starts the fetch for
						// trackInfoItem.
						showDialog(DIALOG_GETTING_INFO);

					}
		        	break;
		        }
		        case CONTENT_MENU_DOWNLOAD_AND_PLAY: {
		        	if (playlist != null) {
						AudioItem ai = playlist.getItem(listOffset + index);
						// Only remote items that are not live streams are downloaded. The bound
						// service gets true as its third argument, matching the AUTOPLAY true that
						// the intent fallback sends, and the later DOWNLOADED broadcast then
						// starts playback.
						if (ai != null && ai.isRemote() && !ai.getTrackType().isLiveStream()) {
							if (audioCacheService!=null) {
					        	audioCacheService.download(
					        			ai.getUri(),
									    false,
									    true);
							} else {
								// Without a bound cache service, the same request is sent as a
								// start intent to AudioCacheService.
								Intent intent=new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", ai.getUri());
								intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
								startService(intent);
							}
							Analytics.sendEvent("Podcast", "Play", "Podcast17348");
						}
		        	}
		        	break;
		        }
		        case CONTENT_MENU_DOWNLOAD: {
		        	if (playlist != null) {
						AudioItem ai = playlist.getItem(listOffset + index);
						// The same checks apply here, but the service call and the intent both ask
						// for no autoplay.
						if (ai != null && ai.isRemote() && !ai.getTrackType().isLiveStream()) {
							if (audioCacheService!=null) {
					        	audioCacheService.download(
					        			ai.getUri(),
					        			false,
					        			false);
							} else {
								Intent intent=new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", ai.getUri());
								intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
		        	}
		        	break;
		        }
		        case CONTENT_MENU_CANCEL_DOWNLOAD: {
		        	// Cancel has no intent fallback and needs the bound cache service.
		        	if (playlist != null && audioCacheService != null) {
						AudioItem ai = playlist.getItem(listOffset + index);
						if (ai != null) {
							audioCacheService.cancelDownload(ai.getUri());
						}
		        	}
		        	break;
		        }
		        case CONTENT_MENU_DELETE: {
		        	if (playlist != null) {
		        		AudioItem ai = playlist.getItem(listOffset + index);
		        		if (ai != null) {
		        			// Delete falls back to a DELETE start intent when the cache service is
		        			// not bound.
		        			if (audioCacheService!=null) {
		        				audioCacheService.delete(ai.getUri());
		        			} else {
		        				Intent intent=new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", ai.getUri());
								startService(intent);
		        			}
		        		}
		        	}
		        	break;
		        }
		        // Stream and Play both start the row through playTrackAt.
		        case CONTENT_MENU_STREAM: {
		        	playTrackAt(listOffset + index);
		        	Analytics.sendEvent("Podcast", "Play", "Podcast17348");
		        	break;
		        }
		        case CONTENT_MENU_PLAY: {
		        	playTrackAt(listOffset + index);
		        	Analytics.sendEvent("Podcast", "Play", "Podcast17348");
		        	break;
		        }
		        case CONTENT_MENU_PAUSE: {
					int trackWindow=listOffset + index;
					// Pause and stop act only when the row is the current track of the playlist
					// the service holds.
					boolean isCurrentAudioItem=audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) &&  playlist.isCurrentIndex(trackWindow);
		        	if (audioService!=null && (playlist!=null && isCurrentAudioItem)) {
			            audioService.refreshPlaylist();
			            audioService.setActive(true);
			        	Intent pauseIntent=new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			            startService(pauseIntent);
		        	}
		        	break;
		        }
		        case CONTENT_MENU_STOP: {
		        	int trackWindow=listOffset + index;
					boolean isCurrentAudioItem=audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) &&  playlist.isCurrentIndex(trackWindow);
					if (audioService!=null && (playlist!=null && isCurrentAudioItem)) {
			            audioService.refreshPlaylist();
			            audioService.setActive(true);
			        	Intent stopIntent=new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			            startService(stopIntent);
		        	}
		        	break;
		        }
		        case CONTENT_MENU_REWIND: {
		        	if (audioService != null && playlist != null) {
			        	int trackWindow = listOffset + index;
						boolean isCurrentAudioItem = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackWindow);
						boolean updated = false;
						// For the current track, the service seeks to 0 and the cached position is
						// reset. For any other row, only the cached position is reset, which needs
						// the cache service. The rows redraw only when something changed.
						if (isCurrentAudioItem) {
							audioService.refreshPlaylist();
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService!=null) {
								audioCacheService.setPosition(playlist.getUri(trackWindow), 0);
							}
							updated = true;
						} else if (audioCacheService!=null) {
							audioCacheService.setPosition(playlist.getUri(trackWindow), 0);
							updated = true;
						}
						if (updated) {
							BaseAdapter ba = (BaseAdapter) getListAdapter();
							if (ba != null) {
								ba.notifyDataSetChanged();
							}
						}
		        	}
		        	break;
		        }
		        default:
		        	return super.onContextItemSelected(item);
	        }
	        handled = true;
	    } else {
	    	handled = super.onContextItemSelected(item);
	    }
	    return handled;
	}

    /**
     * Sets up the layout, theme and background, restores the saved dialog and status state, and
     * then obtains the playlist. Either a LOAD request goes to the manager, or the playlist is
     * built directly, or an operation already running in the manager is awaited. Service binding
     * is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);
        Analytics.init(this);
        
        // Resolve theme style if not already restored from saved state or preset
        if (themeStyle==-1) {
        	themeStyle=ActionBarHelper.getThemeIndex(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) {
            ActionBarHelper.setHomeButton(actionBar,false,resourceLookup.getDrawableId(this, "button_grid"));
            ActionBarHelper.applyTheme(this, actionBar, themeStyle);
        }
        
        ListView lv = getListView();
        registerForContextMenu(lv);
        
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17348_background_image);
        }
        View frost = findViewById(R.id.background_frosting);
        if (frost != null) {
            frost.setBackgroundColor(2134061875);
        }

        boolean restoringTrackInfo = false;
        
        if (savedInstanceState!=null) {
        	showingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastHtml=savedInstanceState.getString("LastBad7Html");
        	String errorExpl = "got mLastBad7Html: " + lastHtml;
        	trackInfoItem=savedInstanceState.getParcelable("GettingTrackInfo");
        	// Track info is being restored when a fetch was pending or the info dialog was
        	// showing; this shortens the saved-playlist age below.
        	restoringTrackInfo = trackInfoItem!=null || showingTrackInfo;
        	
        	trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear=savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText=savedInstanceState.getString("StatusText");
            if (statusText!=null) {
            	showTrackTitle(statusText);
            }
            
            progressWhenReady=savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        needsRefresh=false;
        
        // When the manager is already loading or expanding, as after a rotation, no second request
        // is started.
        boolean loadingOrExpanding = Podcast17348_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
        	playlistExpandable=Playlist.isExpandable(this, R.array.Podcast17348_track_types, R.array.Podcast17348_track_files);

        	if (playlistExpandable) {
	    		needRefreshAction=true;
				
				// Accept a saved playlist up to one day old unless track info is being restored.
				long maxExpandAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;

				// The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
				// expandPlaylist.
				Intent createIt = new Intent(
						"com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager.action.LOAD",
						null, this, Podcast17348_PlaylistManager.class);
				createIt.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17348_playlist.json");
				createIt.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxExpandAge);
				startService(createIt);
			} else {
				// Non-expandable lists are built straight from the four resource arrays and shown
				// at once.
				playlist = new PlaylistBuilder(this)
						.setFolder("Podcast17348/podcast_playlist_292358_295341_17348")
						.setTracks(
								this, R.array.Podcast17348_track_files,
								R.array.Podcast17348_track_titles,
								R.array.Podcast17348_track_descriptions,
								R.array.Podcast17348_track_types).setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setDetailActivity(
								"com.mivorio.dev295341.app292358.Podcast17348_Episode").build();
				
				refreshListAdapter(lv);
			}
        } else {
        	// With saved state the flags come from the bundle; only a fresh start recomputes them.
        	if (savedInstanceState==null) {
        		needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast17348_track_types, R.array.Podcast17348_track_files);
        	}
        	boolean expanding = Podcast17348_PlaylistManager.isExpanding(this);
        	if (expanding) {
        		showRefreshSpinner();
        	}
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        View content=findViewById(R.id.contentLayout);
        LifecycleTracker.setupLayout(this,(LinearLayout)content);
        BannerHelper.setup(this);
        Display d=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d!=null) {
        	displayRotation = d.getRotation();
        }
    }

    /**
     * Context-menu group ids; each menu item's id is the adapter row. Values must stay distinct
     * for onContextItemSelected to tell the actions apart.
     */
    final static int CONTENT_MENU_RINGTONE=1;
    final static int CONTENT_MENU_NOTIFICATION=2;
    final static int CONTENT_MENU_ALARM=3;
    final static int CONTENT_MENU_SHARE=4;
    final static int CONTENT_MENU_SHOW_TRACK_INFO=6;
    final static int CONTENT_MENU_DOWNLOAD_AND_PLAY=11;
    final static int CONTENT_MENU_DOWNLOAD=12;
    final static int CONTENT_MENU_CANCEL_DOWNLOAD=13;
    final static int CONTENT_MENU_STREAM=14;
    final static int CONTENT_MENU_PLAY=15;
    final static int CONTENT_MENU_PAUSE=16;
    final static int CONTENT_MENU_STOP=17;
    final static int CONTENT_MENU_REWIND=18;
    final static int CONTENT_MENU_DELETE=19;
    
    /**
     * Lists actions for the row at info.position plus listOffset. An invalid index adds nothing,
     * not even Share. Without a cache service only Share is offered.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info=
	            (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index=info.position;
		int menuItemIndex = listOffset + index;
		if (playlist!=null && playlist.isValidIndex(menuItemIndex)) {
			AudioItem ai=playlist.getItem(menuItemIndex);
			if (ai!=null) {
				menu.setHeaderTitle(ai.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// True for remote items that are not live and not cached; those get the download
				// and stream branch. Local, live or cached items take the play branch instead.
				boolean downloedAlreadyOnDevice = ai!=null && ai.isRemote() && !ai.isLiveStream();
				downloedAlreadyOnDevice = downloedAlreadyOnDevice && !audioCacheService.isCached(ai
						.getUri());
				if (downloedAlreadyOnDevice) {
					if (Podcast17348.showDownloadActions) {
						// Show Download and Download&Play unless already in the process
						String linkName = ai.getUri();
						CacheStatus status;
						// Download needs a status other than QUEUED, DOWNLOADING, DOWNLOADED or
						// PLAYING. Download & Play also excludes STREAMING, so a streaming item
						// shows only Download.
						boolean isDownloadable = audioCacheService != null
								&& (status = audioCacheService.getStatus(linkName)) != CacheStatus.QUEUED
								&& status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED
								&& status != CacheStatus.PLAYING;
						
						if (isDownloadable) {
							if (audioCacheService.getStatus(ai.getUri()) != CacheStatus.STREAMING) {
								menu.add(
										CONTENT_MENU_DOWNLOAD_AND_PLAY,
										info.position,
										0,
										R.string.audio_context_menu_download_and_play);
							}

							menu
									.add(
											CONTENT_MENU_DOWNLOAD,
											info.position,
											0,
											R.string.audio_context_menu_download);
						}
					}
					// Show Cancel Download if currently downloading
					String linkName = ai.getUri();
					// Cancel is offered only while DOWNLOADING, not while merely QUEUED.
					boolean isInDownloadQueue = audioCacheService != null
							&& audioCacheService.getStatus(linkName) == CacheStatus.DOWNLOADING;
					if (isInDownloadQueue) {

						menu
								.add(
										CONTENT_MENU_CANCEL_DOWNLOAD,
										info.position,
										0,
										R.string.audio_context_menu_cancel_download);
					}
					// Show Stream unless already streaming or downloading
					linkName = ai.getUri();
					CacheStatus status;
					// Stream is hidden while streaming, downloading, downloaded or playing; a
					// QUEUED item can still be streamed.
					boolean isStreamable = audioCacheService != null
							&& (status = audioCacheService.getStatus(linkName)) != CacheStatus.STREAMING
							&& status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING;
					if (isStreamable) {
						menu
								.add(CONTENT_MENU_STREAM, info.position, 0,
										R.string.audio_context_menu_stream);
					}
					
					// For the service's current item, Pause appears while playing, and Stop while
					// playing or paused. Rewind appears when the service position is above 0. Any
					// other row shows Rewind only when its cached position is above 0.
					boolean isCurrentAudioItem = audioService!=null && playlist.isSamePlaylist(audioService.getPlaylist()) &&  playlist.isCurrentIndex(menuItemIndex);
					if (isCurrentAudioItem && audioService.isPlaying()) {
						// Show Pause if playing
						menu.add(CONTENT_MENU_PAUSE, info.position, 0,
								R.string.audio_context_menu_pause);
					}
					if (isCurrentAudioItem &&
							(audioService.isPlaying() || audioService.isPaused())) {
						// Show Stop if playing or paused
						menu.add(CONTENT_MENU_STOP, info.position, 0,
								R.string.audio_context_menu_stop);
						// Show Restart if past zero position
						if (audioService!=null && audioService.getPosition()>0) {
							menu.add(CONTENT_MENU_REWIND, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getPosition(ai
							.getUri()) > 0) {
						menu.add(CONTENT_MENU_REWIND, info.position, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
		        	boolean isCurrentAudioItem = audioService!=null && playlist.isSamePlaylist(audioService.getPlaylist()) &&  playlist.isCurrentIndex(menuItemIndex);
		        	// This branch reads the player state from the playlist, which
		        	// updateServicePlaylist copies from the service.
		        	PlayerState playerState=playlist.getPlayerState();
					// Show Play if not playing this item
					if (!isCurrentAudioItem || playerState!=PlayerState.Playing) {
						menu.add(CONTENT_MENU_PLAY, info.position, 0,
								R.string.audio_context_menu_play);
					}
					if (isCurrentAudioItem) {
						if (playerState==PlayerState.Playing
								|| playerState==PlayerState.Preparing) {
						// Show Pause if playing/preparing
						menu.add(CONTENT_MENU_PAUSE, info.position, 0,
								R.string.audio_context_menu_pause);
						}
						if (playerState!=PlayerState.Stopped) {
							// Show Stop unless stopped
							menu.add(CONTENT_MENU_STOP, info.position, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService!=null && audioService.getPosition()>0) {
							// Show Restart if past zero position
							menu.add(CONTENT_MENU_REWIND, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getPosition(ai
							.getUri()) > 0) {
						menu.add(CONTENT_MENU_REWIND, info.position, 0,
								R.string.audio_context_menu_rewind);
					}
					
					// Delete is offered only for items the cache reports as cached.
					boolean fileExists=ai!=null && audioCacheService.isCached(ai
							.getUri());
					if (fileExists) {
						// Show Delete if cached
						menu
								.add(CONTENT_MENU_DELETE, info.position, 0,
										R.string.audio_context_menu_delete);
					}
				}

			}
			
			if (shareMenuEnabled) {
				menu.add(CONTENT_MENU_SHARE, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
		

	}

	/**
	 * Must equal the name passed to requestCache in CacheConnectionListener, because the LOADED
	 * handler starts the sync only for this file.
	 */
	private final static String PLAYLIST_CACHE_FILENAME = "Podcast17348_cache.dat";

	/**
	 * TrackInfoPost and the other inner classes use the literal values 2 and 3 for these ids, so
	 * changing a value here means changing those too.
	 */
	private final static int DIALOG_CANCELABLE=0;
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_INFO = 3;
    
    /* Dialog builder */
	@Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once per id, and onPrepareDialog refreshes it before every show.
        // The track info view is kept in a field so that onPrepareDialog and onSaveInstanceState
        // can reach its children.
        Dialog d;
        switch (id) {
            case DIALOG_CANCELABLE:
            	d=DialogFactory.createDialog(this);
            	break;
            case DIALOG_TRACK_INFO: {
            	LayoutInflater layoutInflater=LayoutInflater.from(this);
            	trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
            	d = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,new OkListener(this))
					.setOnCancelListener(new CancelListener(this))
					.create();
            	break;
            }
            case DIALOG_GETTING_INFO: {
            	d=new ProgressDialog(this);
            	((ProgressDialog)d).setMessage(getString(R.string.getting_track_info));
            	((ProgressDialog)d).setIndeterminate(true);
            	((ProgressDialog)d).setOnCancelListener(new ProgressCancelListener(this));
            	break;
            }
            default:
                d=super.onCreateDialog(id);
        }
        return d;
    }

    /**
     * The share provider is used only when shareProviderEnabled is set, which is false at start;
     * otherwise the item is removed and onOptionsItemSelected shares. The refresh item is kept
     * only when needRefreshAction is set, and any spinner that was deferred is started once it
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater=getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareProviderEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	            ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
	            if (provider != null) {
	                provider.setShareHistoryFileName("share_history.xml");
	                // Set the share intent
	                Intent shareIntent = buildShareIntent();
	                provider.setShareIntent(shareIntent);
	            }
	        }
        } else {
        	menu.removeItem(R.id.share);
        }

        // Theme-specific menu items
        ActionBarHelper.addCommonMenuItems(inflater, menu);

        if (needRefreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (progressWhenReady) {
	        	showRefreshSpinner();
	        }
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * Cancels any pending info fetch, drops the service reference, and detaches the background
	 * drawables so the image view no longer holds them.
	 */
	@Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
    	super.onDestroy();
        AudioService svc=audioService;
        if (trackInfoTask!=null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask=null;
        }
        trackInfoItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    // Open the selected episode
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		// Opens the episode screen at the playlist index. The playlist travels through the
		// manager's static slot, and the start goes through LifecycleTracker.runTask.
		int menuItemIndex = listOffset + position;
		if (menuItemIndex>=0) {
		  Intent i = new Intent(this, Podcast17348_Episode.class);
		  i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		  i.putExtra("TRACK_INDEX", menuItemIndex);
		  Podcast17348_PlaylistManager.setCurrentPlaylist(playlist);
		  LifecycleTracker.runTask(this, new StartActivityTask(this, i));
		}
	    super.onListItemClick(l, v, position, id);
    }

	/**
	 * Refresh saves the scroll position first, so the re-expanded list can return to it. The
	 * repeat items work only with a playlist, and silently. Items not handled here go to
	 * ActionBarHelper and then to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
       boolean result=false;
		
		// Handle item selection
	    switch (item.getItemId()) {
            case R.id.refresh:
            	savePlaybackPosition();
                expandPlaylist();
                Analytics.sendEvent("Podcast", "Refresh", "Podcast17348");
	        	Analytics.sendEventAll("Podcast", "Refresh", null);
            	result=true;
                break;
            case R.id.preferences:
            	Intent render=new Intent(this, PodcastPreferences.class);
            	startActivity(render);
            	result=true;
                break;
            case R.id.stop:
            	if (audioService!=null) {
        			Intent stopIt=new Intent(audioService.getStopAction(), null, this,
    					audioService.getClass());
    			startService(stopIt);
        		}
            	result=true;
            	break;
            case R.id.share:
            	Intent shareIntent=buildShareIntent();
            	startActivity(shareIntent);
            	result=true;
            	break;
            case R.id.repeat_mode_off:
        		if (playlist!=null) {
        			applyRepeatMode(RepeatMode.OFF,null);
        			result=true;
        		}
        		break;
           case R.id.repeat_mode_single:
        		if (playlist!=null) {
        			applyRepeatMode(RepeatMode.ONE_TRACK,null);
        			result=true;
        		}
        		break;
           case R.id.repeat_mode_all:
        		if (playlist!=null) {
        			applyRepeatMode(RepeatMode.ALL_TRACKS,null);
        			result=true;
        		}
        		break;
           case R.id.shuffle_mode_on: {
        		ShuffleMode sm=ShuffleMode.SHUFFLE;
        		result=false;
        		break;
           }
           case R.id.shuffle_mode_off: {
        		ShuffleMode sm=ShuffleMode.SEQUENTIAL;
        		result=false;
        		break;
           }
           // Opens the current episode only when the service plays this playlist and it has a
           // current index; otherwise it toasts no_current_track.
           case R.id.goto_current_track:
        	   if (playlist!=null && audioService!=null) {
        		   boolean isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        		   
        		   int selectNodeIndex = playlist.getCurrentIndex();
        		   boolean isCurrentMenu = isCurrentlyPlaying && selectNodeIndex!=-1;
        		   if (isCurrentMenu) {
                  	  // Open the current episode
                  	  Intent i = new Intent(this, Podcast17348_Episode.class);
       	              i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       	              i.putExtra("TRACK_INDEX", selectNodeIndex);
       	              Podcast17348_PlaylistManager.setCurrentPlaylist(playlist);
                	  startActivity(i);
                  } else {
				  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                  }
        	   } else {
				  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	   }
        	   result=true;
        	   break;
	    }
		
	    return result || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saves scroll and player state on every pause. It also clears configChanging, which
	 * onRetainNonConfigurationInstance sets again during a configuration change.
	 */
	@Override
	protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();

        savePlaybackPosition();
        
        configChanging=false;
    }
	
	/**
	 * For track info, each of the five sections shows its heading, rule and text when its value is
	 * non-empty, and is set to GONE otherwise. The title falls back to track_has_no_title. Nothing
	 * is filled unless showingTrackInfo is true.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      
      switch(id) {
      case DIALOG_TRACK_INFO: {
    	  if (showingTrackInfo) {
    		if (trackInfoView!=null) {
	    		TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText!=null) {
			    	if (trackInfoTitle!=null &&
							trackInfoTitle.length()>0) {
						String titleLabel=trackInfoTitle;
						titleText.setText(titleLabel);
					} else {
						String noTitleLabel=getString(R.string.track_has_no_title);
						titleText.setText(noTitleLabel);
					}
				}
				View artistHead = trackInfoView.findViewById(R.id.artist_heading);
				View artistRule = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				boolean showArtist = trackInfoArtist!=null && trackInfoArtist.length()>0;
				if (showArtist) {
					if (artistHead!=null) {
						artistHead.setVisibility(View.VISIBLE);
					}
					if (artistRule!=null) {
						artistRule.setVisibility(View.VISIBLE);
					}
					if (artistText!=null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHead!=null) {
						artistHead.setVisibility(View.GONE);
					}
					if (artistRule!=null) {
						artistRule.setVisibility(View.GONE);
					}
					if (artistText!=null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHead = trackInfoView.findViewById(R.id.album_heading);
				View albumRule = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				boolean showAlbum = trackInfoAlbum!=null && trackInfoAlbum.length()>0;
				if (showAlbum) {
					if (albumHead!=null) {
						albumHead.setVisibility(View.VISIBLE);
					}
					if (albumRule!=null) {
						albumRule.setVisibility(View.VISIBLE);
					}
					if (albumText!=null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHead!=null) {
						albumHead.setVisibility(View.GONE);
					}
					if (albumRule!=null) {
						albumRule.setVisibility(View.GONE);
					}
					if (albumText!=null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHead = trackInfoView.findViewById(R.id.year_heading);
				View yearRule = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				boolean showYear = trackInfoYear!=null && trackInfoYear.length()>0;
				if (showYear) {
					if (yearHead!=null) {
						yearHead.setVisibility(View.VISIBLE);
					}
					if (yearRule!=null) {
						yearRule.setVisibility(View.VISIBLE);
					}
					if (yearText!=null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHead!=null) {
						yearHead.setVisibility(View.GONE);
					}
					if (yearRule!=null) {
						yearRule.setVisibility(View.GONE);
					}
					if (yearText!=null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				boolean showShoutcast = trackInfoShoutcast!=null && trackInfoShoutcast.length()>0;
				if (showShoutcast) {
					if (shoutcastHead!=null) {
						shoutcastHead.setVisibility(View.VISIBLE);
					}
					if (shoutcastRule!=null) {
						shoutcastRule.setVisibility(View.VISIBLE);
					}
					if (shoutcastText!=null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHead!=null) {
						shoutcastHead.setVisibility(View.GONE);
					}
					if (shoutcastRule!=null) {
						shoutcastRule.setVisibility(View.GONE);
					}
					if (shoutcastText!=null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
				View descriptionRule = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				boolean showDescription = trackInfoDescription != null && trackInfoDescription.length()>0;
				if (showDescription) {
					if (descriptionHead != null) {
						descriptionHead.setVisibility(View.VISIBLE);
					}
					if (descriptionRule != null) {
						descriptionRule.setVisibility(View.VISIBLE);
					}
					if (descriptionText!=null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollPost(this,scrollView));
						}
					}
				} else {
					if (descriptionHead != null) {
						descriptionHead.setVisibility(View.GONE);
					}
					if (descriptionRule != null) {
						descriptionRule.setVisibility(View.GONE);
					}
					if (descriptionText!=null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
      		}
      	}
    	  break;
      }
      case DIALOG_GETTING_INFO: {
    	  // Chooses a fetch by item type. A live stream uses MetadataFetchTask, unless its uri
    	  // already failed, in which case empty info is posted at once. An asset is read through
    	  // an asset file descriptor, and anything else through CacheMetadataTask with its uri. A
    	  // null item only toasts.
    	  if (trackInfoItem!=null) {
              if (trackInfoItem.getTrackType().isLiveStream()) {
            	  String url=trackInfoItem.getUri();
                  if (isNewHtml(url)) {
                	  AudioItem audioItem=trackInfoItem;
                	  trackInfoItem=audioItem;
                	  CacheTrackCallback callback=new CacheTrackCallback(this, audioItem);
                	  MetadataFetchTask task=new MetadataFetchTask(callback);
                      trackInfoTask=task;
        	        	task.execute(url);
                  } else {
                	  AudioItem ai=trackInfoItem;
                      postTrackInfo(ai,LoadedTrack.empty());
                  }
              } else {
            	  AudioItem key=trackInfoItem;
            	  trackInfoItem=key;
            	  TrackInfoCallback callback=new TrackInfoCallback(this, key);
            	  if (key.isAsset()) {
		        	  // Read the metadata from the asset file descriptor
            		  AssetInfoTask task=new AssetInfoTask(callback);
	        		  trackInfoTask=task;
	        		  try {
	        			 String assetFileName=key.getUri();
	        			 // Asset paths are relative to the playlist folder; for example, folder
	        			 // "F" and uri "a.mp3" open "F/a.mp3".
	        			 String baseFolder=playlist!=null ? playlist.getFolder() : null;
	        			 if (baseFolder!=null && !"".equals(baseFolder)) {
	        				 assetFileName=baseFolder + "/" + assetFileName;
	        			 }
        				 task.execute(getAssets().openFd(assetFileName));
        			  } catch (IOException ioe) {
        				  ioe.printStackTrace();
        				  trackInfoTask=null;
        	        	  trackInfoItem=null;
        	              if (mainHandler!=null) {
        	            	  mainHandler.post(new ErrorPost(this,key));
        	              }
        			  }
	        	  } else {
	        		  CacheMetadataTask task=new CacheMetadataTask(callback);
	        		  trackInfoTask=task;
	        		  String uriString=key.getUri();
		        	  task.execute(uriString);
	        	  }
              }
          } else {
            	if (mainHandler!=null) {
            		mainHandler.post(new NullItemPost(this));
            	}
            	Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
    	  break;
      }
      case DIALOG_CANCELABLE: {
	        DialogFactory.prepareDialog(dialog);
	        break;
      }
      }
    }

    /**
     * Go-to-current is visible only while the service plays this playlist with a current index.
     * The connection listeners and the manager receiver call invalidateOptionsMenu to recompute
     * it.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem currentItem=menu.findItem(R.id.goto_current_track);
		if (currentItem!=null) {
			if (playlist!=null && audioService!=null) {
				boolean isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int selectedNodeIndex = playlist.getCurrentIndex();
		        boolean hasCurrentTrack=isCurrentlyPlaying && selectedNodeIndex!=-1;
				currentItem.setVisible(hasCurrentTrack);
			} else {
				currentItem.setVisible(false);
			}
		}
		
		boolean superResult=super.onPrepareOptionsMenu(menu);
		return superResult;
	}

	@Override
    protected void onRestart() {
        super.onRestart();
        // LifecycleTracker is told about a restart only for expandable playlists.
        if (this.playlistExpandable) {
            LifecycleTracker.onRestart();
        }
    }

	@Override
    protected void onRestoreInstanceState(Bundle state) {
		// Always called after onStart()
        super.onRestoreInstanceState(state);
        // Kept until onResume, which applies it after the list has its adapter.
        listState=state.getParcelable("listState");
    }

	@Override
    protected void onResume() {
        super.onResume();
        
        if (listState!=null) {
        	getListView().onRestoreInstanceState(listState);
        	listState=null;
        }
        
        LifecycleTracker.onResume(this);
    }
	
	@Override
    public Object onRetainNonConfigurationInstance() {
        // Marks the pause in progress as a configuration change; onPause clears the mark.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

	/**
	 * Saves list state, the pending fetch item, the failed uri, the dialog flag and texts, and the
	 * spinner and menu flags. The scroll offset is saved only while the dialog shows. Keys must
	 * match the ones read back in onCreate.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
    	
		super.onSaveInstanceState(outState);

		ListView lv = getListView();
		listState=lv.onSaveInstanceState();
		outState.putParcelable("listState", listState);
        
        if (trackInfoItem!=null) {
	        outState.putParcelable("GettingTrackInfo",
	        		trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if (showingTrackInfo && trackInfoView!=null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView!=null) {
				trackInfoScrollY=scrollView.getScrollY();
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
	
	/**
	 * Binds the audio and cache services, then registers the four receivers. Each step runs only
	 * when its flag or field shows it is not already done, so a repeated onStart neither binds
	 * twice nor registers twice. onStop reverses each step.
	 */
	@Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.refreshTheme(getSupportActionBar(), themeStyle);
       	playerMode=PodcastPreferences.getPlayMode(this);
        ensureServiceStarted();
        
        if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding=true;
			Intent intent=new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null,
					this,AudioCacheService.class);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
	    
	    if (audioCacheReceiver==null) {
			IntentFilter statefilter = new IntentFilter(
					"com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
			statefilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
			statefilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
			statefilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
			statefilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
			statefilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
			statefilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
			statefilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, statefilter);
			}
		}
	     
	    if (audioServiceReceiver==null) {
    		IntentFilter statefilter=new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
    		statefilter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		statefilter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
    		statefilter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
    		statefilter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
    		statefilter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new AudioServiceReceiver(this);
    		if (audioServiceReceiver!=null) {
    			registerReceiver(audioServiceReceiver, statefilter);
    		}
	    }

	    if (ringtoneReceiver==null) {
    		IntentFilter statefilter=new IntentFilter("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET");
    		statefilter.addAction("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR");
    		statefilter.addCategory(Intent.CATEGORY_DEFAULT);
    		ringtoneReceiver = new SetRingtoneReceiver(this);
    		if (ringtoneReceiver!=null) {
    			registerReceiver(ringtoneReceiver, statefilter);
    		}
	    }

	    if (playlistReceiver==null) {
	    	// Register for playlist manager events
			IntentFilter statefilter = new IntentFilter(
					"com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager.broadcast.PLAYLIST_LOADED");
			statefilter.addAction("com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			statefilter.addAction("com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager.broadcast.PLAYLIST_SAVED");
			statefilter.addAction("com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			statefilter.addAction("com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager.broadcast.ERROR");
			statefilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, statefilter);
			}
		}
	    
	  Analytics.trackScreen(this,"Podcast");
    }

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, and
	 * cancels the cache sync. It unbinds both services, including any connection still pending,
	 * and detaches the adapter from the cache before that unbind. It then unregisters all
	 * receivers, drops the cached views and hides the spinner.
	 */
	@Override
    protected void onStop() {
        super.onStop();
        
        // Don't save if the manager is handling it itself.
        if (playlistExpandable && !Podcast17348_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylistFile();
        }
        
        if (this.cacheLoadTask!=null) {
            this.cacheLoadTask.cancel(true);
            this.cacheLoadTask = null;
        }
	    	
	    if (audioServiceBound || audioServiceBinding) {
    		unbindService(audioServiceConnection);
    		audioServiceBound=false;
    		audioServiceBinding=false;
    	}

	    // The adapter stops reading cache status before the cache service is unbound.
	    PlaylistAdapter statusListenerAdapter = (PlaylistAdapter)getListAdapter();
	    if (statusListenerAdapter != null) {
	        statusListenerAdapter.setStatusSource((CacheSource)null);
	    }
	    
	    if (cacheServiceBound || cacheServiceBinding) {
	        unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
	    }
	    
	    if (audioCacheReceiver!=null) {
	    	unregisterReceiver(audioCacheReceiver);
	    	audioCacheReceiver = null;
	    }
	    
	    if (audioServiceReceiver!=null) {
	    	unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
	    }
	    
	    if (ringtoneReceiver!=null) {
	    	unregisterReceiver(ringtoneReceiver);
	    	ringtoneReceiver = null;
	    }
	    
	    if (playlistReceiver!=null) {
	    	unregisterReceiver(playlistReceiver);
	    	playlistReceiver = null;
	    }
	    
	    this.trackTitleView=null;
	    this.seekBar=null;
	    
	    hideRefreshSpinner();
	    
	    LifecycleTracker.onStop(this);
       	Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService svc=audioService;
    }

	
	/**
	 * Receives the audio service handle and reconciles playlists. An idle service is given this
	 * playlist, and one already holding the same playlist is adopted with its live state. A
	 * different one is left playing.
	 */
	public class AudioConnectionListener implements ServiceConnection {

		final Podcast17348 activity;

		public AudioConnectionListener(Podcast17348 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder; getService gives the AudioService instance.
			activity.audioService = (AudioService) ((ServiceBinder) service).getService();
			activity.audioServiceBound = true;
			activity.audioServiceBinding = false;
			if (activity.playlist != null && activity.audioService != null) {
				// An idle service gets this playlist. One holding the same playlist is adopted, so
				// the rows show the state the service keeps on it. A different one is left alone.
				Playlist svcPlaylist = activity.audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
					activity.audioService.setActive(showDownloadActions);
				} else if (activity.playlist.isSamePlaylist(svcPlaylist)) {
					activity.playlist = svcPlaylist;
					activity.audioService.refreshPlaylist();
					activity.audioService.setActive(showDownloadActions);
					PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}
				// Runs the deferred refresh, which may auto-start track 0 now that the service is
				// known.
				if (activity.needsRefresh) {
					activity.refreshListAdapter(activity.getListView());
				}
			}
			activity.invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioServiceBound = false;
			activity.audioServiceBinding = false;
		}
	}

	/**
	 * Receives the cache service handle, asks it to load this activity's cache file, and makes the
	 * adapter read download status from it.
	 */
	public class CacheConnectionListener implements ServiceConnection {

		final Podcast17348 activity;

		public CacheConnectionListener(Podcast17348 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			activity.cacheServiceBound = true;
			activity.cacheServiceBinding = false;
			// Its LOADED broadcast starts the cache sync task in the cache receiver.
			activity.audioCacheService.requestCache("Podcast17348_cache.dat");
			// Activates the audio service only when it already plays this playlist.
			if (activity.audioService != null && activity.playlist != null
					&& activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())) {
				activity.audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.setStatusSource(activity.audioCacheService);
			}
			activity.invalidateOptionsMenu();
		}

		/**
		 * On a lost connection the adapter stops reading status, and the bound flags allow a new
		 * bind on the next onStart.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.cacheServiceBound = false;
			activity.cacheServiceBinding = false;
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.setStatusSource((CacheSource) null);
			}
		}
	}

	// Blinks the time view on each ProgressTimer tick.
	public class ActionListener implements Runnable {

		final Podcast17348 activity;

		public ActionListener(Podcast17348 activity) {
			this.activity = activity;
		}

		/**
		 * Each call flips the elapsed-time view between VISIBLE and INVISIBLE; a GONE view becomes
		 * VISIBLE. INVISIBLE keeps the view's layout space, so the row does not shift.
		 */
		@Override
		public void run() {
			if (activity.timeCurrentView != null) {
				activity.timeCurrentView.setVisibility(activity.timeCurrentView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	// Moves the seek bar to the service position, again every second while playing.
	public class RefreshRunnable implements Runnable {

		final Podcast17348 activity;

		public RefreshRunnable(Podcast17348 activity) {
			this.activity = activity;
		}

		/**
		 * A position of 0 or less shows 0 and "0:00"; otherwise the seek bar and text follow the
		 * position. It reschedules itself on the seek bar one second later only while the service
		 * is playing, and stops without a service or seek bar.
		 */
		@Override
		public void run() {
			if (activity.audioService != null && activity.seekBar != null) {
				int position = activity.audioService.getPosition();
				if (activity.timeCurrentView == null) {
					activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
				}
				if (position > 0) {
					activity.seekBar.setProgress(position);
					if (activity.timeCurrentView != null) {
						activity.timeCurrentView.setText(TimeFormatter.formatMillis(position));
					}
				} else {
					activity.seekBar.setProgress(0);
					if (activity.timeCurrentView != null) {
						activity.timeCurrentView.setText("0:00");
					}
				}
				if (activity.audioService.isPlaying()) {
					activity.seekBar.postDelayed(activity.refreshRunnable, 1000);
				}
			}
		}
	}

	/**
	 * OK clears showingTrackInfo, so a saved or restored state no longer treats the dialog as
	 * open.
	 */
	public class OkListener implements DialogInterface.OnClickListener {

		final Podcast17348 activity;

		public OkListener(Podcast17348 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.showingTrackInfo = false;
		}
	}

	/**
	 * Back or touching outside likewise clears showingTrackInfo.
	 */
	public class CancelListener implements DialogInterface.OnCancelListener {

		final Podcast17348 activity;

		public CancelListener(Podcast17348 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			activity.showingTrackInfo = false;
		}
	}

	// Cancelling the "getting track info" dialog stops the fetch behind it.
	public class ProgressCancelListener implements DialogInterface.OnCancelListener {

		final Podcast17348 activity;

		public ProgressCancelListener(Podcast17348 activity) {
			this.activity = activity;
		}

		/**
		 * Acts only while a fetch is pending: cancels it, clears the pending item and discards the
		 * progress dialog so the next request builds it again.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			if (activity.trackInfoTask != null) {
				activity.trackInfoTask.cancel(true);
				activity.trackInfoTask = null;
				activity.trackInfoItem = null;
				activity.removeDialog(3);
			}
		}
	}

	/**
	 * Runs on the main handler. It removes the progress dialog, fills the fields, marks the info
	 * dialog as showing and opens it. The analytics label follows isNewHtml, so after onError has
	 * stored this uri the Invalid label is sent.
	 */
	public class TrackInfoPost implements Runnable {

		final Podcast17348 activity;
		final AudioItem item;
		final LoadedTrack info;

		public TrackInfoPost(Podcast17348 activity, AudioItem item, LoadedTrack info) {
			this.activity = activity;
			this.item = item;
			this.info = info;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
			activity.setTrackInfo(item, info);
			activity.showingTrackInfo = true;
			activity.showDialog(2);
			if (activity.isNewHtml(item.getUri())) {
				Analytics.sendEventAll("Podcast", "Show Track Info", "Valid 7.html");
			} else {
				Analytics.sendEventAll("Podcast", "Show Track Info", "Invalid 7.html");
			}
		}
	}

	// The asset could not be opened: only the item's own title and description are shown.
	public class ErrorPost implements Runnable {

		final Podcast17348 activity;
		final AudioItem item;

		public ErrorPost(Podcast17348 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		/**
		 * Shows the info dialog with only the item's own title and description, all other sections
		 * empty.
		 */
		@Override
		public void run() {
			activity.removeDialog(3);
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.getDescription();
			activity.showingTrackInfo = true;
			activity.showDialog(2);
			Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/**
	 * Removes the progress dialog and toasts that no item was available.
	 */
	public class NullItemPost implements Runnable {

		final Podcast17348 activity;

		public NullItemPost(Podcast17348 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reads trackInfoScrollY when it runs, not when it is posted, so the latest saved offset is
	 * applied.
	 */
	public class ScrollPost implements Runnable {

		final Podcast17348 activity;
		final ScrollView scrollView;

		public ScrollPost(Podcast17348 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		}
	}

	// Stream server status for a live stream. Error codes -1 and -3 mark the uri as a bad 7.html.
	public class CacheTrackCallback implements InfoLoadCallback {

		final Podcast17348 activity;
		final AudioItem item;

		public CacheTrackCallback(Podcast17348 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onLoaded(LoadedTrack track) {
			activity.postTrackInfo(item, track);
		}

		/**
		 * Reasons -3 and -1 record the uri in lastHtml, so the next request for it skips the
		 * fetch; other reasons do not. Every failure still posts empty info, so the dialog opens
		 * with the item's own title.
		 */
		@Override
		public void onError(String uri, int reasonCode) {
			switch (reasonCode) {
			case -3:
			case -1:
				activity.lastHtml = uri;
				break;
			default:
				break;
			}
			activity.postTrackInfo(item, LoadedTrack.empty());
		}
	}

	// Tags read from an asset or file; null metadata leaves artist, album and year empty.
	public class TrackInfoCallback implements MetadataCallback {

		final Podcast17348 activity;
		final AudioItem item;

		public TrackInfoCallback(Podcast17348 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		/**
		 * Clears the pending state and removes the progress dialog before filling the fields. Null
		 * metadata blanks artist, album and year. Null values inside the metadata simply hide
		 * their sections in onPrepareDialog.
		 */
		@Override
		public void onMetadata(MediaMetadataInfo metadata) {
			activity.trackInfoTask = null;
			activity.trackInfoItem = null;
			activity.removeDialog(3);
			activity.trackInfoTitle = item.getTitle();
			if (metadata != null) {
				activity.trackInfoArtist = metadata.getArtist();
				activity.trackInfoAlbum = metadata.getAlbum();
				activity.trackInfoYear = metadata.getYear();
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.getDescription();
			activity.showingTrackInfo = true;
			activity.showDialog(2);
			Analytics.sendEventAll("Podcast", "Show Track Info", "MediaMetadata");
		}
	}

}
