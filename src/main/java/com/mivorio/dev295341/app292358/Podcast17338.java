/*
 * Shows a podcast playlist as a list and drives a bound playback service and a bound download
 * cache service from it. The list stays in step with broadcasts from those services and from a
 * playlist manager service. The playlist is either built from resource arrays in onCreate or
 * loaded or expanded by the manager, whose broadcast installs it, syncs it with the player and
 * refreshes the adapter. onStart binds both services and registers four receivers, and onStop
 * undoes each. Track info is a progress dialog whose preparation starts a background fetch; the
 * fetch callback fills the info fields and opens a second dialog.
 */
package com.mivorio.dev295341.app292358;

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
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.IBinder;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Handles the player buttons itself through onClick. The static nested helpers near the end reach
 * back into the package-visible fields through their activity reference, so renaming or narrowing
 * those fields affects them too.
 */
public class Podcast17338 extends SherlockListActivity implements View.OnClickListener, CacheSyncHost {

	/**
	 * Set when a refresh spinner was requested before the refresh menu item existed.
	 * onCreateOptionsMenu replays the request once the item is found. The flag is saved as
	 * "StartProgressWhenActionReady" so a pending spinner survives recreation.
	 */
	private boolean refreshProgressShown;
	/**
	 * The action bar refresh item. It is null until onCreateOptionsMenu runs, and stays null when
	 * needRefreshAction is false and the item is removed.
	 */
	private MenuItem refreshItem;

	/**
	 * Shared by all instances; onCreate uses it to resolve the home button drawable by name.
	 */
	private static ResourceLookup styleHelper = new ResourceLookup();
    
	/**
	 * -1 means not yet resolved; onCreate fills it from ActionBarHelper, and onStart reapplies it
	 * to the action bar each time.
	 */
	int themeId=-1;
	
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and re-applied in onCreate,
     * so an error shown in the title survives a rotation.
     */
    private String statusText;

	/**
	 * Cached lookup of the track title view. playTrackAt and onStop null it so the next
	 * setTrackTitle finds the view again.
	 */
	private TextView trackTitleView;
    SeekBar seekBar;
    /**
     * Looked up lazily by the position broadcast handler and by ScrollRunnable; ProgressCallback
     * toggles its visibility.
     */
    TextView currentTimeView;
    
    private ImageView backgroundImage;
 
    /**
     * Reused by applyRepeatMode, so repeated mode changes replace the shown text instead of
     * queueing one toast per tap.
     */
    private Toast toast = null;
    
 	/**
 	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set from
 	 * playlistExpandable and saved across recreation.
 	 */
 	private boolean needRefreshAction;
	/**
	 * Result of Playlist.isExpandable on the track resource arrays. It picks the LOAD path in
	 * onCreate, guards the save in onStop and the tracker call in onRestart.
	 */
	private boolean playlistExpandable;
	
    /**
     * Inflated by onCreateDialog for TRACK_INFO, filled by onPrepareDialog, and read by
     * onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    
	AudioService audioService;
	/**
	 * Each Bound and Binding pair follows one rule: Binding is true between bindService and
	 * onServiceConnected, and Bound is true afterwards. Both checks stop a second bind, and either
	 * one being true makes onStop unbind.
	 */
	boolean audioServiceBound=false;
	private boolean audioServiceBinding=false;
	boolean audioCacheBound;
	private boolean audioCacheBinding;
	AudioCacheService audioCacheService;

	/**
	 * Consumed at most once by refreshListAdapter, which starts track 0 when it is set; onCreate
	 * clears it.
	 */
	boolean autoPlayPending;
	
	/**
	 * The three sound flags gate the alarm, notification and ringtone branches in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled=false;
	private boolean notificationMenuEnabled=false;
	private boolean alarmMenuEnabled=false;
	/**
	 * Gates both adding the share entry to the context menu and acting on it.
	 */
	private boolean shareMenuEnabled=true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the action bar share item with a
	 * ShareActionProvider or removes it.
	 */
	private boolean showShareAction=false;
	/**
	 * Static, so it applies to every instance; it gates the two download entries in the context
	 * menu.
	 */
	private static boolean showDownloadActions = true;

	/**
	 * Created when the cache service broadcasts LOADED for this screen's cache file; onStop
	 * cancels it.
	 */
	CacheStateSyncTask cacheLoadTask;
	
	/**
	 * The playlist shown by the adapter. Besides onCreate, it is replaced by the manager's
	 * instance in PlaylistManagerReceiver and by the service's instance in AudioServiceConnection
	 * when both describe the same playlist.
	 */
	Playlist playlist;
	
	/**
	 * ListView state saved in onSaveInstanceState, read back in onRestoreInstanceState and applied
	 * once in onResume, then cleared so a later resume does not jump back.
	 */
	private Parcelable listState;
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Set by onRetainNonConfigurationInstance during a configuration change and cleared on every
	 * onPause.
	 */
	private boolean retainingInstance;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Added to every adapter position, in list clicks and both context menu methods, to get the
	 * playlist index.
	 */
	private int listOffset;
    /**
     * True while the track info dialog is meant to be open. The OK and cancel listeners clear it;
     * it is saved so the dialog contents can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text. onSaveInstanceState captures it and
     * ScrollToTopRunnable restores it.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the contents of the track info dialog. They are written by
     * fillTrackInfo, TrackInfoCallback or PostErrorRunnable, read by onPrepareDialog, and saved
     * one key each in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last live stream whose status fetch failed with code -1 or -3. A later request
     * for the same uri shows blank info without fetching. Declared volatile, so writes are visible
     * across threads.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is wanted. It is set before showDialog(GETTING_TRACK_INFO), read by
     * onPrepareDialog to start the fetch, and cleared when the fetch ends or is cancelled. It is
     * parcelled into instance state while set.
     */
    AudioItem trackInfoItem;

    /**
     * The running info fetch; CancelListener and onDestroy cancel it, and completion paths null
     * it.
     */
    TrackInfoTask trackInfoTask;
    
    CacheSource adapterListener;
    
    /**
     * Created while the activity is constructed, so it posts to the main thread; results posted
     * through it may safely touch dialogs and views.
     */
    final private Handler handler = new Handler();

    boolean loadingFlag=false;
    
	/**
	 * Both connections hold this activity and write the service and flag fields directly when the
	 * system connects or disconnects.
	 */
	private ServiceConnection playerConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);

	/**
	 * Dialog ids for showDialog. The nested runnables and listeners use the literals 2 and 3, so
	 * TRACK_INFO and GETTING_TRACK_INFO must keep these values.
	 */
	private static final int STATIC_DIALOG = 0;
    
	private static final int TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;

    /**
     * Each tick runs ProgressCallback, which flips the current-time view between visible and
     * invisible.
     */
    private ProgressTimer trackInfoLoader=new ProgressTimer(new ProgressCallback(this));

    /**
     * ScrollRunnable reposts this same instance every second while the service is playing.
     */
    Runnable scrollTask = new ScrollRunnable(this);
    
    /**
     * Builds the share text for one item. With a title it is "title (album, artist, date) uri",
     * leaving out the parts that are empty. For example, title "Ep 1", album "Show", artist "Band"
     * and no date give "Ep 1 (Show, Band) " plus the uri. With no title only the uri is used. The
     * result is always passed through the listening_to format string, even when the item is null
     * and the text inside is empty.
     */
    private String buildTrackLabel(AudioItem item) {
    	
    	String message = "";
    	if (item != null) {
    		String title = item.getTitle();
    		if (title != null && (title.length() > 0)) {
	    		String album = item.getAlbum();
	    		String artist = item.getArtist();
	    		String year = item.getDate();
	    		boolean hasAlbum = (album != null) && (album.length() > 0);
	    		boolean hasArtist = (artist != null) && (artist.length() > 0);
	    		boolean hasYear = (year != null) && (year.length() > 0);
	    		message = title;
	    		if (hasAlbum || hasArtist || hasYear) {
	        		message = title + " (";
	        		if (hasAlbum) {
	        			message += album;
	        			if (hasArtist) {
	        				message += ", " + artist;
	        			}
	        			if (hasYear) {
	        				// The raw date string is parsed by DateParser and shown as an
	        				// abbreviated locale date. The same formatting repeats in each branch
	        				// that includes a date.
	        				message += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	        			}
	        		} else if (hasArtist) {
	        			message += artist;
	        			if (hasYear) {
	        				message += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	        			}
	        		} else if (hasYear) {
	        			message += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	        		}
	        		message += ")";
	    		}
	    		if (message.length() > 0) {
	    			message+=" ";
	    		}
	    		message += item.getUri();
    		} else {
	    		String alternate = item.getUri();
	    		if (alternate != null && (alternate.length() > 0)) {
	    			message =  item.getUri();
	    		}
    		}
    	}
		message = getString(R.string.listening_to, message);
    	return message;
    }

    /**
     * Asks SetRingtoneService to install the item at positionInList as a ringtone, notification or
     * alarm sound. The checks run in this order: external storage is mounted, a playlist exists,
     * the index is valid, the item is not a live stream, and for ringtones only, the device has a
     * phone radio. Each failure shows a toast and stops. The service's outcome arrives later as a
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int positionInList, int ringtoneType) {
    	
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
    		if (playlist != null) {
    			AudioItem item = null;
    			if (playlist.isValidIndex(positionInList)) {
    				item = playlist.getItem(positionInList);
    			}
    			if (item != null) {
    				//Check for live stream
    				if (item.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    				} else {
        				//Check phone here and don't allow ringtones on WIFI-only
    					boolean canMakeRingtones = true;

    					// PHONE_TYPE_NONE means the device has no telephony radio. Only
    					// TYPE_RINGTONE is refused in that case; notification and alarm sounds
    					// still go ahead.
    					TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    					if (telephonyManager != null) {
    						if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
    							canMakeRingtones = false;
    						}
    					}

    					if (!canMakeRingtones && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
    						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    					} else {
    						// The item, the playlist folder and the ringtone type travel as
    						// extras; the service resolves the file from these.
    						Intent intent = new Intent(this, SetRingtoneService.class);
    						intent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_ITEM", item);
    						intent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
    						intent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    						startService(intent);
    					}
    				}
    			} else {
        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
        } else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Creates the PlaylistAdapter the first time, and later points the existing one at the current
     * playlist and cache service. It then restores the scroll position written by saveListPosition
     * and handles a pending autoplay. It does nothing when listView is null.
     */
    private void refreshListAdapter(ListView listView) {
    	
    	if (listView != null) {
        	if (getListAdapter() == null) {
	    		setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast17338));
	    	} else {
	    		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
	    		if (adapter != null) {
	    			adapter.setPlaylist(playlist);
	    			if (audioCacheService != null) {
	    				// A null cache service leaves the adapter's previous status source in
	    				// place. onStop clears that source explicitly.
	    				adapter.setStatusSource(audioCacheService);
	    			}
	    		}
	    	}

    		//Restore position
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    	if (prefs != null) {
	        	// Missing keys default to index 0 with offset 0, the top of the list.
	        	int listIndex = prefs.getInt("listIndex", 0);
	        	int top = prefs.getInt("listTop", 0);
	    		getListView().setSelectionFromTop(listIndex, top);
	    	}
	    	
	    	//Should we play immediately?
	    	if (autoPlayPending && (playlist != null) && (audioService != null)) {
	    		// Autoplay starts track 0 only when the service is stopped, or paused on a
	    		// different playlist; a pause on this playlist is left alone. The flag is cleared
	    		// either way, so the check runs once.
	    		boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
	    			playTrackAt(0);
	    		}
	    		autoPlayPending = false;
	    	}
    	}
        
    }
    
	/**
	 * Called by the fetch callbacks. It clears the in-flight markers at once, then defers the
	 * dialog work to the handler so removeDialog and showDialog run on the main thread.
	 */
	private void applyTrackInfo(AudioItem item, LoadedTrack trackInfo) {
    	
    	trackInfoTask = null;
    	trackInfoItem = null;
    	
    	if (handler != null) {
    		handler.post(new ApplyTrackInfoRunnable(this, item, trackInfo));
    	}
    	
    }

	/**
	 * Fills the dialog fields for a live stream. When the track is non-empty, a non-empty song
	 * title goes under the item title after a blank line, and the server figures are built as five
	 * lines: status, current and unique listeners, peak, max, bitrate. A status of 0 reads as
	 * offline and any other value as online. LoadedTrack.empty() is compared by identity, so only
	 * that shared instance counts as no data. Artist, album and year are always cleared here.
	 */
	void fillTrackInfo(AudioItem item, LoadedTrack trackInfo) {
		if (trackInfo != null && trackInfo != LoadedTrack.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(trackInfo.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackInfo.getCurrentListeners()), Integer.valueOf(trackInfo.getUniqueListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.getPeakListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.getBitrate())))
					.toString();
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
     * Applies a repeat mode to the service and the playlist and stores its enum name under
     * REPEAT_MODE. The repeat indicator in onClick reads that name back to pick the next mode. A
     * null or empty toastMessage shows nothing, which is how the options menu calls it.
     */
    private void applyRepeatMode (RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences playerPrefs = getSharedPreferences("com.mivorio.dev295341.app292358.SoundBoardActivity", Context.MODE_PRIVATE);
		if (playerPrefs != null) {
		    SharedPreferences.Editor prefsEditor = playerPrefs.edit();
		    if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the next onClick read already sees the new mode.
				prefsEditor.commit();
		    }
		}
		if (toastMessage != null && (toastMessage.length() > 0)) {
			if (toastMessage != null && (toastMessage.length() > 0)) {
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
	 * False when the cache service is not bound or the uri is null or empty. Otherwise it checks
	 * for a file at the path the cache service gives for the uri.
	 */
	public boolean cachedFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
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
	 * True only for a non-null uri that differs from lastBadHtml. For example, with lastBadHtml
	 * null and uri "x" it returns true; with both "x" it returns false, and a null uri always
	 * returns false.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		boolean different = false;
		if (html != null && !html.equals(lastBadHtml)) {
			different = true;
		}
		return different;
	}
	
    /**
     * Starts playback at index. It moves the playlist cursor, hands the playlist to the service,
     * and sends the service's play action with the index. The item is read through the adapter, so
     * index must be a valid adapter position. If the service is not bound yet nothing is sent,
     * because audioService is null.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null) {
	        if (audioService != null) {
	        	audioService.setPlaylist(playlist);
	        	audioService.refreshPlaylist();
	            audioService.setActive(true);
	            Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast17338.this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", index);
				if (audioCacheService != null) {
					// A stored resume position of 0 or more is sent as SEEK_TO; a negative value
					// means none is stored, and playback starts from the beginning.
					int position = audioCacheService.getPosition(item.getUri());
					if (position >= 0) {
						playIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", position);
					}
				}
				startService(playIntent);
				// Forces setTrackTitle to look the title view up again.
				trackTitleView = null;
				
				// Binding marks the bind as in flight, so startAudioService and onStop see it
				// before onServiceConnected runs.
				if (!audioServiceBound) {
					audioServiceBinding = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
	        }
        }
    }

	/**
	 * Gives newPlaylist to the service while keeping the service's place in it. If the service
	 * holds another instance of a different playlist, the method returns and the service keeps its
	 * own. For another instance of the same playlist, the service's index is reused when its item
	 * matches the service's current item. Otherwise the current item is searched in newPlaylist,
	 * first as an item and then by uri, and only a valid index is applied. The player state is
	 * copied whenever the service has a playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isIdentical((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Example: the service is on index 3 and its item 3 is the current item, so
					// newPlaylist also gets index 3. If the lists were reordered, indexOf or
					// indexOfUri finds the new position, and -1 leaves the cursor unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}
    
	/**
	 * Also records the text in statusText, so it is saved even when the title view is missing from
	 * the layout.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException; setAsSound is only called with the three supported types.
     */
    private String ringtoneTypeName(int ringtoneType) {
    	String name;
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
    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
		
    	return name;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. The new
     * playlist shell carries the folder and modes, and it is stored as the manager's current
     * playlist before the EXPAND request starts. The result returns as a PLAYLIST_EXPANDED or
     * ERROR broadcast, which hides the spinner started here. SAVE_AFTER_EXPANDING asks the manager
     * to save the result, which is why the EXPANDED handler does not call savePlaylist.
     */
    final void expandPlaylist() {    	

		Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17338.PlaylistManager.action.EXPAND", 
				null, 
				getApplicationContext(), 
				Podcast17338_PlaylistManager.class);

		Playlist newPlaylist = new PlaylistBuilder(this).setFolder("Podcast17338/podcast_playlist_292358_295341_17338").setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setDetailActivity("com.mivorio.dev295341.app292358.Podcast17338_Episode").build();
		if (newPlaylist != null) {
			Podcast17338_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast17338_track_files);
			intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast17338_track_titles);
			intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast17338_track_descriptions);
			
			intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast17338_track_types);

			intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17338_playlist.json");
			intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    		
			startService(intent);
			showRefreshProgress();
		} else {
			// If the builder returns null, the old playlist stays and the adapter is redrawn with
			// it.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
    }
    
	/**
	 * The shuffle mode comes from the playlist first, then from the service, and falls back to
	 * SEQUENTIAL when neither exists.
	 */
	final ShuffleMode getShuffleMode() {
    	ShuffleMode mode = null;
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.getShuffleMode();
    		} else if (audioService != null) {
    			mode = audioService.getShuffleMode();
    		} else {
    			mode = ShuffleMode.SEQUENTIAL;
    		}
    	}
		return mode;
    }
    
    /**
     * Stores the first visible row and its pixel offset in this activity's private preferences;
     * refreshListAdapter reads them back. Example: row 7 scrolled 20 px off the top gives
     * listIndex 7 and listTop -20. The player state and current track are saved too when a
     * playlist exists.
     */
    private void saveListPosition() {
    	
		int listIndex = getListView().getFirstVisiblePosition();
		View firstView = getListView().getChildAt(0);
		// An empty list has no child view, so the offset falls back to 0.
		int top = (firstView == null) ? 0 : firstView.getTop();
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
    	    SharedPreferences.Editor prefsEditor = settings.edit();
    	    if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", listIndex);
				prefsEditor.putInt("listTop", top);
				if (playlist != null) {
		            prefsEditor.putString("playerState", playlist.getPlayerState().name());
		            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
        	    prefsEditor.commit();
        	}
        }
    }

    /**
     * True only when both exist and the service's playlist is the same playlist as the one shown.
     * Receivers and the prev and next buttons use this to decide whether the service or the local
     * cursor is in charge.
     */
    final boolean isCurrentPlaylist() {
    	boolean value = false;
		if (audioService != null && playlist != null) {
			value = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return value;
    }
    
    /**
     * Builds the share intent text. A prepared service supplies its now-playing text, unless it is
     * the no-track string, followed by the current uri. Otherwise the text is the playlist's
     * current item label. If both give nothing, the activity title goes into the listening_to
     * string.
     */
    private Intent buildShareIntent() {
    	String label = "";
		if (audioService != null && audioService.isPrepared()) {
			String songName = audioService.getNowPlayingText();
			if (songName != null && (songName.length() > 0)
					&& !songName.equals(getString(R.string.no_track))) {
				label = getString(R.string.listening_to, songName);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (label.length() > 0) {
					label += " ";
				}
				label += item.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			label = buildTrackLabel(playlist.getCurrentItem());
		}
		if (label.length() == 0) {
			label = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, label);

		return intent;
    	
    }
    
    /**
     * Reacts to cache service broadcasts. A status change redraws the rows. DOWNLOADED or
     * ALREADY_IN_CACHE with the AUTOPLAY extra for a track in this playlist starts that track.
     * DELETED shows a toast when the uri belongs here, LOADED for this screen's cache file starts
     * the sync task, and ERROR shows its message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		final Podcast17338 activity;
    	
    	public AudioCacheServiceReceiver(Podcast17338 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				final BaseAdapter adapter=(BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String fileUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {

					// -1 means the uri is not in this playlist, and broadcasts for other playlists
					// are ignored.
					int trackIndex = -1;
					if (playlist != null) {
						trackIndex = playlist.indexOfUri(fileUri);
					}
					if (trackIndex != -1) {
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
						if (autoplay) {
							
							//Hand the current playlist to the player
					    	if (audioService != null) {
					    		// The playlist is given to the service before the play intent so
					    		// TRACK_INDEX refers to this list.
					    		audioService.setPlaylist(playlist);
					    		audioService.refreshPlaylist();
					            audioService.setActive(true);
					    	}

					    	//Start downloaded item
					    	Intent playIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.PLAY", null, activity, AudioService.class);
							playIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", trackIndex);
							// Player type 2 is the same value used by startAudioService and the
							// play button.
							playIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);

							startService(playIntent);
							// Binds the service if needed, so later broadcasts and menus see it.
							startAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED".equals(action)) {

				String fileUri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (playlist != null) {
						int trackIndex = playlist.indexOfUri(fileUri);
						if (trackIndex != -1) {
							Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
				
			} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED".equals(action)) {

				String cacheFilename = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
				// Must match the file name the cache connection passes to requestCache; LOADED
				// broadcasts for other files are ignored.
				if (cacheFilename != null && cacheFilename.equals("Podcast17338_cache.dat")) {
			    	Podcast17338.this.cacheLoadTask = new CacheStateSyncTask(Podcast17338.this);
			        if (Podcast17338.this.cacheLoadTask != null) {
			        	Podcast17338.this.cacheLoadTask.execute();
			        }
					final BaseAdapter adapter=(BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

			} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR".equals(action)) {

				final String msg=intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
				if (msg != null && (msg.length() > 0)) {
					Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
				}
				
			}
		}
    }
    
    /**
     * Reacts to playback service broadcasts, but only while the service's playlist is this one.
     * State changes redraw the rows, position changes move the seek bar and time text, and errors
     * replace the track title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		final Podcast17338 activity;
    	
    	public AudioServiceReceiver(Podcast17338 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (isCurrentPlaylist()) {
				
		        if ("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED".equals(action)) {
	
		        	String state = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.STATE");
		        	int playerType = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 0);
	
					final BaseAdapter adapter=(BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
	
		        } else if ("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED".equals(action)) {
	
					if (seekBar != null) {
						// The position is in milliseconds; TimeFormatter turns it into the time
						// label.
						int position = intent.getIntExtra("com.mivorio.dev295341.app292358.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatMillis(position));
						}
					}
	
		        } else if ("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	
		        } else if ("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED".equals(action)) {
	
		        } else if ("com.mivorio.dev295341.app292358.broadcast.ERROR".equals(action)) {
	
		        	String error = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
					if (error != null) {
			        	setTrackTitle(error);
					}
		        	
		        }
			}
		}
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {

    	final Podcast17338 activity;
    	
    	public SetRingtoneReceiver(Podcast17338 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
	        if ("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR".equals(action)) {
	        }
		}
    }
    
    /**
     * Installs playlists delivered by the manager. LOADED and EXPANDED replace the field with the
     * manager's current playlist, force repeat OFF and keep the current shuffle mode, sync the
     * service, redraw, and refresh the menu. NOT_LOADED falls back to expanding from resources. An
     * ERROR whose status is ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

    	final Podcast17338 activity;
    	
    	public PlaylistManagerReceiver(Podcast17338 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
	        if ("com.mivorio.dev295341.app292358.Podcast17338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	
	        	// Decided before the field is replaced, so it compares the service against the
	        	// previous playlist. It is true only when a service exists and holds no playlist
	        	// or this one, which is why the later audioService calls need no null check.
	        	boolean shouldPlay=false;
	        	if (audioService != null) {
	        		if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) {
	        			shouldPlay = true;
	        		}
	        	}
	        	RepeatMode repeatMode = RepeatMode.OFF;
	        	ShuffleMode shuffleMode = getShuffleMode();
	        	Playlist loadedPlaylist = Podcast17338_PlaylistManager.getCurrentPlaylist();
	        	if (loadedPlaylist != null) {
	        		playlist = loadedPlaylist;
	        		playlist.setRepeatMode(repeatMode);
	        		playlist.setShuffleMode(shuffleMode);
	        		syncServicePlaylist(playlist);
	        		refreshListAdapter(getListView());
	        		// Only the LOADED path saves here; expansion asks the manager to save by
	        		// itself.
	        		savePlaylist();
	        		if (shouldPlay) {
	        			audioService.setPlaylist(playlist);
	        			audioService.refreshPlaylist();
	        		}
	        		invalidateOptionsMenu();
	        	}
				
	        } else if ("com.mivorio.dev295341.app292358.Podcast17338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	
	        	expandPlaylist();
	        	
	        } else if ("com.mivorio.dev295341.app292358.Podcast17338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	
	        	boolean shouldPlay=false;
	        	if (audioService != null) {
	        		if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) {
	        			shouldPlay = true;
	        		}
	        	}
	        	RepeatMode repeatMode = RepeatMode.OFF;
	        	ShuffleMode shuffleMode = getShuffleMode();
	        	Playlist expandedPlaylist = Podcast17338_PlaylistManager.getCurrentPlaylist();
	        	if (expandedPlaylist != null) {
	        		playlist = expandedPlaylist;
	        		playlist.setRepeatMode(repeatMode);
	        		playlist.setShuffleMode(shuffleMode);
	        		syncServicePlaylist(playlist);
	        		refreshListAdapter(getListView());
	        		if (shouldPlay) {
	        			audioService.setPlaylist(playlist);
	        			audioService.refreshPlaylist();
	        		}
	        		invalidateOptionsMenu();
	        	}
	        	hideRefreshProgress();

			} else if ("com.mivorio.dev295341.app292358.Podcast17338.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
	        } else if ("com.mivorio.dev295341.app292358.Podcast17338.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	
	        	String statusText = intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS");
	    		if (statusText != null) {
	    			// valueOf throws for a status name that is not a PlaylistStatus constant.
	    			PlaylistStatus status = PlaylistStatus.valueOf(statusText);
	    			switch (status) {
	    			case ERROR_EXPANDING:
	    				hideRefreshProgress();
	    				break;
	    			default:
	    				break;
	    			}
	    		}

	        }
		}
    }
    
    /**
     * With the menu item present it swaps in the spinner at once and clears the pending flag.
     * Without it, only the flag is set, and onCreateOptionsMenu calls back here when the item
     * exists.
     */
    private void showRefreshProgress() {
    	if (refreshItem != null) {
    		refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		refreshProgressShown = false;
    	} else {
    		refreshProgressShown = true;
    	}
    }

    /**
     * Clears the pending flag too, so a hidden spinner is not replayed by the next menu creation.
     */
    final void hideRefreshProgress() {
    	if (refreshItem != null) {
    		refreshItem.setActionView(null);
    	}
    	refreshProgressShown = false;
    }

    /**
     * Group ids for context menu entries. onCreateContextMenu stores the action as the group and
     * the row position as the item id, and onContextItemSelected switches on the group. The values
     * must stay distinct.
     */
    static final int RINGTONE_MENU = 1;
    static final int NOTIFICATION_MENU = 2;
    static final int ALARM_MENU = 3;
    static final int SHARE_MENU = 4;
    static final int TRACK_INFO_MENU = 6;
    static final int DOWNLOAD_AUDIO_MENU = 11;
    static final int DOWNLOAD_MENU = 12;
    static final int CANCEL_DOWNLOAD_MENU = 13;
    static final int STREAM_AUDIO_MENU = 14;
    static final int PLAY_AUDIO_MENU = 15;
    static final int PAUSE_AUDIO_MENU = 16;
    static final int STOP_AUDIO_MENU = 17;
    static final int REWIND_AUDIO_MENU = 18;
    static final int DELETE_DOWNLOADED_FILE_MENU = 19;

    /**
     * Publishes the playlist as the manager's current one before starting the SAVE request, since
     * the request carries only the file name.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17338.PlaylistManager.action.SAVE", 
								null, 
								Podcast17338.this, 
								Podcast17338_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17338_playlist.json");
		Podcast17338_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
    
    /**
     * Binds the playback service once, with player type 2. The flag is set before bindService so a
     * second call while the connection is pending does nothing.
     */
    final void startAudioService()
    {
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null, Podcast17338.this, AudioService.class);
	        serviceIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
    }    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Player controls. Play hands the playlist to the service and plays its current index, or 0
	 * without a playlist. Prev and next go to the service when it holds this playlist, and
	 * otherwise only move the local cursor and redraw. The repeat indicator cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
		            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Player type 2 matches the value sent by startAudioService.
					intent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
					startService(intent);
	
					Analytics.sendEvent("Podcast", "Play", "Podcast17338");
	
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
		            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
	        		if (playlist != null) {
	        			playlist.previous();
	        			BaseAdapter adapter = (BaseAdapter) getListAdapter();
	        			if (adapter != null) {
	        				adapter.notifyDataSetChanged();
	        			}
	        		} else {
	        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
	        		if (playlist != null) {
	        			playlist.next(TrackAdvance.MANUAL);
	        			BaseAdapter adapter = (BaseAdapter) getListAdapter();
	        			if (adapter != null) {
	        				adapter.notifyDataSetChanged();
	        			}
	        		} else {
	        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat_box) {
				// The stored name defaults to OFF; valueOf throws if the stored text is not a
				// RepeatMode name, and applyRepeatMode only ever stores enum names.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev295341.app292358.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (repeatMode) {
				case OFF:
					applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * Runs the action chosen in the context menu. An item id of -1 goes to the superclass. Any
	 * other id is the adapter position, and listOffset is added to get the playlist index. Unknown
	 * groups return the superclass result directly.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		int positionInList;
		Intent intent;
		boolean handled = true;
		int itemId = menuItem.getItemId();
		switch (itemId) {
		case -1:
			handled = super.onContextItemSelected(menuItem);
			break;
		default:
			positionInList = itemId + listOffset;
			switch (menuItem.getGroupId()) {
			case ALARM_MENU:
				if (alarmMenuEnabled) {
					setAsSound(positionInList, RingtoneManager.TYPE_ALARM);
				}
				break;

			case NOTIFICATION_MENU:
				if (notificationMenuEnabled) {
					setAsSound(positionInList, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case RINGTONE_MENU:
				if (ringtoneMenuEnabled) {
					setAsSound(positionInList, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			// Stores the item and opens the progress dialog; onPrepareDialog for that dialog
			// starts the actual fetch.
			case TRACK_INFO_MENU:
        		if (playlist != null) {
        			AudioItem item = playlist.getItem(positionInList);
        			if (item != null) {
        				item.getTrackType().isLiveStream();
            			trackInfoItem = item;
            			showDialog(GETTING_TRACK_INFO);
        			}
            	}
        		break;
			
			case SHARE_MENU:
				if (shareMenuEnabled) {

					intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(positionInList);
						if (item != null) {
							String message = buildTrackLabel(item);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
		        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
	        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
				
			// Play and stream entries both go through playTrackAt; the cache service decides
			// between the local file and the network.
			case PLAY_AUDIO_MENU:
				playTrackAt(positionInList);
				
				Analytics.sendEvent("Podcast", "Play", "Podcast17338");
				
				break;
				
			case STREAM_AUDIO_MENU:
				playTrackAt(positionInList);

				Analytics.sendEvent("Podcast", "Play", "Podcast17338");

            	break;
            	
			// Only remote, non-live items are downloaded. With the cache service bound the request
			// goes through download(); otherwise a DOWNLOAD intent with AUTOPLAY true starts the
			// service. Its DOWNLOADED broadcast then plays the track in AudioCacheServiceReceiver.
			// This entry differs from DOWNLOAD_MENU only in the last download flag and the
			// AUTOPLAY extra.
			case DOWNLOAD_AUDIO_MENU:
            	
            	if (playlist != null) {
            		AudioItem item = playlist.getItem(positionInList);
            		if (item != null && item.isRemote() && !item.getTrackType().isLiveStream()) {
            			String fileId = item.getUri();
            			if (audioCacheService != null) {
            				audioCacheService.download(fileId, false, true);
            			} else {
            				//Not bound yet: send the request to the service directly
            				Intent downloadIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            				downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", item.getUri());
            				downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
            				startService(downloadIntent);
            			}

            			Analytics.sendEvent("Podcast", "Play", "Podcast17338");
            			
            		}
            	}
            	break;
            	
			case DOWNLOAD_MENU:
            	
            	if (playlist != null) {
            		AudioItem item = playlist.getItem(positionInList);
            		if (item != null && item.isRemote() && !item.getTrackType().isLiveStream()) {
            			String fileId = item.getUri();
            			if (audioCacheService != null) {
            				audioCacheService.download(fileId, false, false);
            			} else {
            				//Not bound yet: send the request to the service directly
            				Intent downloadIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            				downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", item.getUri());
            				downloadIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
            				startService(downloadIntent);
            			}
            		}
            	}
            	break;
            	
			// Cancelling needs the bound cache service; there is no intent fallback.
			case CANCEL_DOWNLOAD_MENU:
				if ((playlist != null) && (audioCacheService != null)) {
            		AudioItem item = playlist.getItem(positionInList);
            		if (item != null) {
            			String fileId = item.getUri();
            			audioCacheService.cancelDownload(fileId);
            		}
            	}
            	break;
            	
			// Uses the same bound-or-intent pattern as the download entries, with the DELETE
			// action.
			case DELETE_DOWNLOADED_FILE_MENU:
            	if (playlist != null) {
            		AudioItem item = playlist.getItem(positionInList);
            		if (item != null) {
            			String fileId = item.getUri();
            			if (audioCacheService != null) {
            				audioCacheService.delete(fileId);
            			} else {
            				//Not bound yet: send the request to the service directly
            				Intent deleteIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            				deleteIntent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", item.getUri());
            				startService(deleteIntent);
            			}
            		}
            	}
				break;
				
			// Stop and pause act only when the row is the current track of the playlist the
			// service is playing; other rows are ignored.
			case STOP_AUDIO_MENU:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(positionInList)) {
						audioService.refreshPlaylist();
						audioService.setActive(true);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;

			case PAUSE_AUDIO_MENU:
				if (audioService != null) {
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(positionInList)) {
						audioService.refreshPlaylist();
						audioService.setActive(true);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;

			// Rewind on the current track seeks the service to 0 and clears its stored position.
			// On any other row it only clears the stored position, which needs the cache service.
			// Rows are redrawn only when something changed.
			case REWIND_AUDIO_MENU:
				if (audioService != null && playlist != null) {
					boolean doUpdate;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(positionInList)) {
						audioService.refreshPlaylist();
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUri(positionInList), 0);
						}
						doUpdate = true;
					} else if (audioCacheService != null) {
						//Not current: just clear the stored position
						audioCacheService.setPosition(playlist.getUri(positionInList), 0);
						doUpdate = true;
					} else {
						doUpdate = false;
					}
					if (doUpdate) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			default:
				return super.onContextItemSelected(menuItem);
			}
		}
		return handled;
	}

	/**
	 * Sets up the layout, theme, action bar and background, then restores the saved state. It then
	 * picks the playlist source. If the manager is already loading, its broadcast will deliver the
	 * playlist. An expandable playlist is requested with LOAD, and any other playlist is built
	 * from the resource arrays and shown at once.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

        Analytics.init(this);
		
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeIndex(this);
		}
		
		boolean useAsHomeButton = false;
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Passing false keeps the home icon from acting as an up button.
			ActionBarHelper.setHomeButton(actionBar, useAsHomeButton, styleHelper.getDrawableId(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

        final ListView listView = getListView();
        // Context menu entries are built per row in onCreateContextMenu.
        registerForContextMenu(listView);
        
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17338_background_image);
		}
		//Frosting: translucent dark overlay
		View frostView = findViewById(R.id.background_frosting);
		if (frostView != null) {
			frostView.setBackgroundColor(0x7F333333);
		}
		
		// The keys read here must match those written in onSaveInstanceState, including the odd
		// "LastBad7Html".
		if (savedInstanceState != null) {
			
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			String msg = "got mLastBad7Html: " + lastBadHtml;
			
    		trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null) {
	        	setTrackTitle(statusText);
	        }
            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		autoPlayPending = false;
		// A load started before recreation is still running. Expandability is recomputed only on a
		// fresh start, because saved state already holds it. The spinner is shown again if the
		// manager is expanding.
		if (Podcast17338_PlaylistManager.isLoading(this)) {
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Podcast17338_track_types, R.array.Podcast17338_track_files);
        		needRefreshAction = playlistExpandable;
        	}
			if (Podcast17338_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast17338_track_types, R.array.Podcast17338_track_files);
			if (playlistExpandable) {

				needRefreshAction = true;
				// Example: 24 * 1000 * 60 * 60 = 86,400,000 ms, 24 hours, sent as the maximum
				// playlist age. While a track info dialog is open or pending, 0 is sent instead.
				long cacheMilliSecs = 0;
				boolean checkForExpiredCache = !showingTrackInfo && (trackInfoItem == null);
				if (checkForExpiredCache) {
					cacheMilliSecs = 24 * 1000L * 60 * 60;
				}

				Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17338.PlaylistManager.action.LOAD",
						null,
						this,
						Podcast17338_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17338_playlist.json");

				intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMilliSecs);
				startService(intent);
			} else {

				// Non-expandable playlists need no manager; the builder reads titles,
				// descriptions, files and types from the resource arrays.
				playlist = new PlaylistBuilder(this).setFolder("Podcast17338/podcast_playlist_292358_295341_17338").setTracks(this, R.array.Podcast17338_track_files, R.array.Podcast17338_track_titles, R.array.Podcast17338_track_descriptions, R.array.Podcast17338_track_types).setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setDetailActivity("com.mivorio.dev295341.app292358.Podcast17338_Episode").build();
				refreshListAdapter(listView);
			}
		}

		
		// Lets the volume keys control music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		LifecycleTracker.setupLayout(this, (LinearLayout)findViewById(R.id.contentLayout));
        BannerHelper.setup(this);
        
        Display screenDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (screenDisplay != null) {
        	displayRotation = screenDisplay.getRotation();
        }

    }
	
	/**
	 * Builds entries for one row. Each entry uses the action as group id and the raw adapter
	 * position as item id. Play, download and rewind entries appear only while the cache service
	 * is bound; share depends only on its flag. Remote, uncached, non-live items get download,
	 * cancel, stream and live-state entries. Other items get play, pause, stop, rewind and delete,
	 * chosen from the playlist's stored player state.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int positionInList = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(positionInList)) {
			AudioItem item = playlist.getItem(positionInList);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				// isCurrent needs both this playlist in the service and this row at the playlist's
				// cursor.
				boolean isPlaylistCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrent = isPlaylistCurrent && playlist.isCurrentIndex(positionInList);

				if (item != null && item.isRemote() && !item.isLiveStream() && !audioCacheService.isCached(item.getUri())) {
					if (showDownloadActions) {
						if (isAudioFileDownloadable(item)) {
							// Download-and-play is left out while the item is streaming; a plain
							// download is still offered.
							if (!isAudioFileStreaming(item)) {
								menu.add(DOWNLOAD_AUDIO_MENU, info.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(DOWNLOAD_MENU, info.position, 0, R.string.audio_context_menu_download);
						}
					}

					if (isAudioFileBeingDownloaded(item)) {
						menu.add(CANCEL_DOWNLOAD_MENU, info.position, 0, R.string.audio_context_menu_cancel_download);
					}

					if (isAudioFileStreamable(item)) {
						menu.add(STREAM_AUDIO_MENU, info.position, 0, R.string.audio_context_menu_stream);
					}

					// For remote items the live service state is used; the local branch below uses
					// the playlist's stored player state.
					if (isCurrent && audioService.isPlaying()) {
						menu.add(PAUSE_AUDIO_MENU, info.position, 0, R.string.audio_context_menu_pause);
					}
					
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(STOP_AUDIO_MENU, info.position, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(REWIND_AUDIO_MENU, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						// Items that are not playing offer rewind only when the cache holds a
						// resume position past 0.
						if (audioCacheService.getPosition(item.getUri()) > 0) {
							menu.add(REWIND_AUDIO_MENU, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					PlayerState playerState = playlist.getPlayerState();
					// Play is offered unless this exact row is already playing.
					if (!isCurrent || playerState != PlayerState.Playing) {
						menu.add(PLAY_AUDIO_MENU, info.position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if ((playerState == PlayerState.Playing)
								|| (playerState == PlayerState.Preparing)) {
							menu.add(PAUSE_AUDIO_MENU, info.position, 0, R.string.audio_context_menu_pause);
						}
						if ((playerState != PlayerState.Stopped)) {
							menu.add(STOP_AUDIO_MENU, info.position, 0, R.string.audio_context_menu_stop);
						}
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(REWIND_AUDIO_MENU, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getPosition(item.getUri()) > 0) {
							menu.add(REWIND_AUDIO_MENU, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}

					if (item != null && audioCacheService.isCached(item.getUri())) {
						menu.add(DELETE_DOWNLOADED_FILE_MENU, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			
			if (shareMenuEnabled) {
				menu.add(SHARE_MENU, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds each dialog once per id. onPrepareDialog refreshes the contents on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
		switch(id) {
		case STATIC_DIALOG:
        	dialog = DialogFactory.createDialog(this);
        	break;
            
		case GETTING_TRACK_INFO:
			{
				ProgressDialog progress=new ProgressDialog(this);
				dialog=progress;
		
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch, so no result dialog appears
				// later.
				progress.setOnCancelListener(new CancelListener(this));
			}
	        break;
            
		case TRACK_INFO:
			LayoutInflater factory=LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// views.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
		
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new OkListener(this))
				.setOnCancelListener(new DismissListener(this))
				.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Inflates the options menu. The share item keeps a provider whose intent is a snapshot from
	 * buildShareIntent, refreshed whenever the menu is rebuilt. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction) {
			com.actionbarsherlock.view.MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				ShareActionProvider provider = (ShareActionProvider) share.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Common items are added before the refresh item is looked up, the same order as in
		// onCreateOptionsMenu.
		ActionBarHelper.addCommonMenuItems(inflater, menu);

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any info fetch and drops the service reference; onStop has already unbound it. The
	 * background drawables are cleared so the image view holds no bitmap after destruction.
	 */
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();

		AudioService tempService = audioService;
		
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        
        trackInfoItem = null;
        audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
		
	}

	/**
	 * Opens the episode screen for the tapped row. The playlist is published to the manager's
	 * static slot and only TRACK_INDEX travels in the intent. CLEAR_TOP reuses an existing episode
	 * screen instance in the task.
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {

        int positionInList = position + listOffset;
        
        if (positionInList >= 0) {
    		Intent intent = new Intent(this, Podcast17338_Episode.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		
    		intent.putExtra("TRACK_INDEX", positionInList);
    		Podcast17338_PlaylistManager.setCurrentPlaylist(playlist);
    		
    		LifecycleTracker.runTask(this, new StartActivityTask(this, intent));
    		
        }
        
        super.onListItemClick(list, view, position, id);
	}

	/**
	 * Handles the action bar items. Items left unhandled, such as shuffle or repeat with no
	 * playlist, go to ActionBarHelper and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
	    int itemId = item.getItemId();
	    boolean handled = true;
	    switch(itemId)
	    {
		case R.id.stop:
            if (audioService != null) {
            	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
			break;
        
		case R.id.preferences:
			{
				Intent settingsActivity = new Intent(this, PodcastPreferences.class);
				startActivity(settingsActivity);
				break;
			}
        
		case R.id.refresh:
			// The position is saved before expanding so refreshListAdapter can restore it after
			// the new playlist arrives.
			saveListPosition();
			expandPlaylist();

			Analytics.sendEvent("Podcast", "Refresh", "Podcast17338");
			Analytics.sendEventAll("Podcast", "Refresh", null);
			
			break;

		case R.id.share:
    		Intent intent = buildShareIntent();
    		startActivity(intent);
			
        	break;
        	
		case R.id.shuffle_mode_on:
			{
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}
        	
		case R.id.shuffle_mode_off:
			{
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}
        	
		case R.id.repeat_mode_off:
    		if (playlist != null) {
    			applyRepeatMode(RepeatMode.OFF, null);
    		} else {
    			handled = false;
    		}
        	break;
        	
		case R.id.repeat_mode_single:
    		if (playlist != null) {
    			applyRepeatMode(RepeatMode.ONE_TRACK, null);
    		} else {
    			handled = false;
    		}
        	break;
        	
		case R.id.repeat_mode_all:
    		if (playlist != null) {
    			applyRepeatMode(RepeatMode.ALL_TRACKS, null);
    		} else {
    			handled = false;
    		}
        	break;
 
        // Opens the current track only when the service holds this playlist and it has a current
        // index; otherwise a toast is shown.
        case R.id.goto_current_track:
    		if ((playlist != null) && (audioService != null)) {
    			boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
    			int index = playlist.getCurrentIndex();
    			if (match && (index != -1)) {
    				Intent trackIntent = new Intent(this, Podcast17338_Episode.class);
    				trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		   	    
    				trackIntent.putExtra("TRACK_INDEX", index);
    				Podcast17338_PlaylistManager.setCurrentPlaylist(playlist);
    				startActivity(trackIntent);
    			} else {
    				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    			}
    		} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
	    	break;
	    	
        default:
        	handled = false;
        }
        if (!handled) {
        	if (ActionBarHelper.handleMenuItem(this, item)) {
        		handled = true;
        	} else {
        		handled = super.onOptionsItemSelected(item);
        	}
        }
        return handled;
	}

	/**
	 * Saves the scroll position on every pause, so a later adapter refresh starts where the user
	 * left off.
	 */
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		saveListPosition();
        retainingInstance = false;
	}

    /**
     * Refreshes a dialog before each showing. TRACK_INFO writes the saved strings into the view,
     * hiding each heading, line and text when its value is empty. GETTING_TRACK_INFO starts the
     * fetch that fits the item: live streams use the stream status task, assets are read through a
     * file descriptor, and anything else goes through the cache metadata task. Each showing of the
     * progress dialog starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
        switch (id) {
        case STATIC_DIALOG:
        	DialogFactory.prepareDialog(dialog);
        	break;
        	
        case TRACK_INFO:
        	if (showingTrackInfo && trackInfoView != null) {
        		
        		TextView textView;
        		
    			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
    			if (textView != null) {
    				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        				textView.setText(trackInfoTitle);
    				} else {
        				// An empty title shows a placeholder instead of a blank line.
        				textView.setText(getString(R.string.track_has_no_title));
    				}
    			}

    			View heading = trackInfoView.findViewById(R.id.artist_heading);
    			View line = trackInfoView.findViewById(R.id.artist_line);
    			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
    			if (trackInfoArtist != null && (trackInfoArtist.length() > 0)) {
    				if (heading != null) {heading.setVisibility(View.VISIBLE);}
    				if (line != null) {line.setVisibility(View.VISIBLE);}
    				if (textView != null) {
    					textView.setText(trackInfoArtist);
    					textView.setVisibility(View.VISIBLE);
    				}
				} else {
    				if (heading != null) {heading.setVisibility(View.GONE);}
    				if (line != null) {line.setVisibility(View.GONE);}
    				if (textView != null) {textView.setVisibility(View.GONE);}
				}

    			heading = trackInfoView.findViewById(R.id.album_heading);
    			line = trackInfoView.findViewById(R.id.album_line);
    			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && (trackInfoAlbum.length() > 0)) {
    				if (heading != null) {heading.setVisibility(View.VISIBLE);}
    				if (line != null) {line.setVisibility(View.VISIBLE);}
    				if (textView != null) {
    					textView.setText(trackInfoAlbum);
    					textView.setVisibility(View.VISIBLE);
    				}
				} else {
    				if (heading != null) {heading.setVisibility(View.GONE);}
    				if (line != null) {line.setVisibility(View.GONE);}
    				if (textView != null) {textView.setVisibility(View.GONE);}
				}

    			heading = trackInfoView.findViewById(R.id.year_heading);
    			line = trackInfoView.findViewById(R.id.year_line);
    			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && (trackInfoYear.length() > 0)) {
    				if (heading != null) {heading.setVisibility(View.VISIBLE);}
    				if (line != null) {line.setVisibility(View.VISIBLE);}
    				if (textView != null) {
    					textView.setText(trackInfoYear);
    					textView.setVisibility(View.VISIBLE);
    				}
				} else {
    				if (heading != null) {heading.setVisibility(View.GONE);}
    				if (line != null) {line.setVisibility(View.GONE);}
    				if (textView != null) {textView.setVisibility(View.GONE);}
				}

    	    	heading = trackInfoView.findViewById(R.id.shoutcast_heading);
    	    	line = trackInfoView.findViewById(R.id.shoutcast_line);
    			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    				if (heading != null) {heading.setVisibility(View.VISIBLE);}
    				if (line != null) {line.setVisibility(View.VISIBLE);}
    				if (textView != null) {
    					textView.setText(trackInfoShoutcast);
    					textView.setVisibility(View.VISIBLE);
    				}
				} else {
    				if (heading != null) {heading.setVisibility(View.GONE);}
    				if (line != null) {line.setVisibility(View.GONE);}
    				if (textView != null) {textView.setVisibility(View.GONE);}
				}

    			heading = trackInfoView.findViewById(R.id.description_heading);
    			line = trackInfoView.findViewById(R.id.description_line);
    			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
    			if (trackInfoDescription != null && (trackInfoDescription.length()>0)) {
    				if (heading != null) {heading.setVisibility(View.VISIBLE);}
    				if (line != null) {line.setVisibility(View.VISIBLE);}
    				if (textView != null) {
    					textView.setText(trackInfoDescription);
    					textView.setVisibility(View.VISIBLE);

        	    		//Go to top
                		final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                		if (scrollView != null) {
                			 // Posted so the scroll happens after layout; it restores the saved
                			 // offset, 0 for a fresh dialog.
                			 scrollView.post(new ScrollToTopRunnable(this, scrollView));
                		}
    				}
				} else {
    				if (heading != null) {heading.setVisibility(View.GONE);}
    				if (line != null) {line.setVisibility(View.GONE);}
    				if (textView != null) {textView.setVisibility(View.GONE);}
				}
			}
        	
        	break;
           
        case GETTING_TRACK_INFO:
    		
        	if (trackInfoItem != null) {
        		
        		AudioItem item = trackInfoItem;
				boolean live = false;
            	if (item != null) {
            		live = item.getTrackType().isLiveStream();
            	}
            	if (live) {
            		
            		//Fetch only if different from the last bad response
        			if (isDifferentFromLastHtml(item.getUri())) {
    					trackInfoItem = item;
        				StreamInfoCallback callback = new StreamInfoCallback(this, item);
        				MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(item.getUri());
        			} else {

        				//Show blank
        				applyTrackInfo(item, LoadedTrack.empty());

        			}
            		
        		} else {
				
	        		trackInfoItem = item;
	        		TrackInfoCallback callback = new TrackInfoCallback(this, item);
	        		
	        		if (item.isAsset()) {
	    				AssetInfoTask task = new AssetInfoTask(callback);
	   					trackInfoTask = task;
	    			
	   					try {
	   						String path = item.getUri();
	       					String plFolder = playlist != null ? playlist.getFolder() : null;
	       					// Asset paths are relative to the playlist folder. For example, folder
	       					// "f" and uri "a.mp3" open "f/a.mp3"; a null or empty folder uses the
	       					// uri as is.
	       					if (plFolder != null && (!"".equals(plFolder))) {
       							path = plFolder + "/" + path;
	       					}
	   						task.execute(getAssets().openFd(path));
	   					} catch (IOException e) {
	   						e.printStackTrace();
	   	    				trackInfoTask=null;
	   	    				trackInfoItem=null;

	   	    				if (handler != null) {
	   	    					handler.post(new PostErrorRunnable(this, item));
	   	    				}

	   					}
	                	
	        		} else {
	        			
	            		CacheMetadataTask task = new CacheMetadataTask(callback);
	   					trackInfoTask = task;

	            		task.execute(item.getUri());
	        		}
        			
				}
        		
        	} else {

				// No item to fetch: the handler removes the progress dialog and shows a toast.
				if (handler != null) {
					handler.post(new NullItemRunnable(this));
				}
				
				Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AudioItem null)");
				
        	}

        	break;
        }
    }
	
	/**
	 * Shows the go-to-current-track item only when the service holds this playlist and it has a
	 * current index. It hides the item when either one is missing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		com.actionbarsherlock.view.MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null && audioService != null) {
				boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				item.setVisible(match && (index != -1));
			} else {
				item.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists report the restart to LifecycleTracker.
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		// Applies the list state restored in onRestoreInstanceState once, after the adapter has
		// its data.
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleTracker.onResume(this);
	}
	
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();  
    }
	
    /**
     * Saves the list state and every track info field under the keys onCreate reads. The scroll
     * offset is taken from the live dialog only while it is showing; otherwise the earlier
     * trackInfoScrollY is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        //Save list position/selection
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        
        if (trackInfoItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
    		final View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    			trackInfoScrollY = scrollView.getScrollY();
    			savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reloads the play mode, binds the playback and cache services, and registers four receivers.
     * Each bind and registration is guarded by its flag or field, so a second onStart before
     * onStop does not add duplicates. onStop reverses all of them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        LifecycleTracker.onStart(this);

		ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);
        
        playbackMode = PodcastPreferences.getPlayMode(this);

		startAudioService();
		
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
	        // The cache connection's onServiceConnected requests this screen's cache file, and the
	        // resulting LOADED broadcast starts the sync task.
	        Intent cacheIntent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null, Podcast17338.this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
        if (audioCacheReceiver == null) {
        	final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
        	intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
        	intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
        	intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
        	intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
        	intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
        	intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioCacheReceiver = new AudioCacheServiceReceiver(this);
        	if (audioCacheReceiver != null) {
	            registerReceiver(audioCacheReceiver, intentFilter);
        	}
        }
        
        if (audioServiceReceiver == null) {
        	final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
        	intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
        	intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
        	intentFilter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver(this);
        	if (audioServiceReceiver != null) {
	            registerReceiver(audioServiceReceiver, intentFilter);
        	}
        }

        if (ringtoneReceiver == null) {
        	final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET");
        	intentFilter.addAction("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	ringtoneReceiver = new SetRingtoneReceiver(this);
        	if (ringtoneReceiver != null) {
	            registerReceiver(ringtoneReceiver, intentFilter);
        	}
        }
        
        if (playlistManagerReceiver == null) {
        	final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app292358.Podcast17338.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	intentFilter.addAction("com.mivorio.dev295341.app292358.Podcast17338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	intentFilter.addAction("com.mivorio.dev295341.app292358.Podcast17338.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	intentFilter.addAction("com.mivorio.dev295341.app292358.Podcast17338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	intentFilter.addAction("com.mivorio.dev295341.app292358.Podcast17338.PlaylistManager.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        	playlistManagerReceiver = new PlaylistManagerReceiver(this);
        	if (playlistManagerReceiver != null) {
	            registerReceiver(playlistManagerReceiver, intentFilter);
        	}
        }
        
        Analytics.trackScreen(this, "Podcast");
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, and unbinds both services. The adapter is detached from the cache service
     * before that service is unbound. Then it unregisters the receivers, drops cached views and
     * hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
        	if (!Podcast17338_PlaylistManager.isSaving(this)) {
        		savePlaylist();
        	}
        }
              
        if (cacheLoadTask != null) {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }
        
		// Binding counts as well, because a bind still in flight must also be released.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(playerConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			adapter.setStatusSource((CacheSource) null);
		}
        if (audioCacheBound || audioCacheBinding) {
        	unbindService(cacheConnection);
        	
        	audioCacheBound = false;
        	audioCacheBinding = false;
        }
		
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
        
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
        
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
        
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;;
		seekBar = null;
		
		hideRefreshProgress();
        
        LifecycleTracker.onStop(this);
        
        Analytics.endSession(this);
    }

	@Override
	protected void onUserLeaveHint() {
		AudioService tempService = audioService;
	}

	/**
	 * False while the cache service is unbound. Otherwise it is true for any status except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, so a streaming or unknown item can still be downloaded.
	 */
	private boolean isAudioFileDownloadable(final AudioItem item) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus status = audioCacheService.getStatus(item.getUri());
		return !((status == CacheStatus.QUEUED)
				|| (status ==  CacheStatus.DOWNLOADING)
				|| (status == CacheStatus.DOWNLOADED)
				|| (status == CacheStatus.PLAYING));
	}

	private boolean isAudioFileBeingDownloaded(final AudioItem item) {
		return audioCacheService != null && audioCacheService.getStatus(item.getUri()) == CacheStatus.DOWNLOADING;
	}

	/**
	 * Called only from onCreateContextMenu inside its check that audioCacheService is non-null.
	 */
	private boolean isAudioFileStreaming(final AudioItem item) {
		return audioCacheService.getStatus(item.getUri()) == CacheStatus.STREAMING;
	}

	/**
	 * Like isAudioFileDownloadable, but a QUEUED item stays streamable while a STREAMING one does
	 * not.
	 */
	private boolean isAudioFileStreamable(final AudioItem item) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus status = audioCacheService.getStatus(item.getUri());
		return !((status == CacheStatus.STREAMING)
				|| (status ==  CacheStatus.DOWNLOADING)
				|| (status == CacheStatus.DOWNLOADED)
				|| (status == CacheStatus.PLAYING));
	}

	/**
	 * Receives the playback service. It stores the binder's service, marks it bound, and syncs the
	 * playlists: an empty service gets this playlist, and a service already holding the same
	 * playlist has its instance adopted. A pending autoplay is retried, and the menu is rebuilt
	 * for the go-to-track item.
	 */
	public static class AudioServiceConnection implements ServiceConnection {
	    final Podcast17338 activity;

	    public AudioServiceConnection(Podcast17338 activity) {
	        this.activity = activity;
	    }

	    public void onServiceConnected(ComponentName name, IBinder service) {
	        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
	        activity.audioServiceBound = true;
	        activity.audioServiceBinding = false;
	        if (activity.playlist != null && activity.audioService != null) {
	            // An idle service gets this playlist; one holding the same playlist is adopted, so
	            // the rows show the state the service keeps on it. A different one is left alone.
	            Playlist svcPlaylist = activity.audioService.getPlaylist();
	            if (svcPlaylist == null || svcPlaylist.size() == 0) {
	                activity.audioService.setPlaylist(activity.playlist);
	                activity.audioService.refreshPlaylist();
	                activity.audioService.setActive(true);
	            } else if (activity.playlist.isSamePlaylist(svcPlaylist)) {
	                activity.playlist = svcPlaylist;
	                activity.audioService.refreshPlaylist();
	                activity.audioService.setActive(true);
	                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
	                if (adapter != null) {
	                    adapter.setPlaylist(svcPlaylist);
	                }
	            }
	            if (activity.autoPlayPending) {
	                activity.refreshListAdapter(activity.getListView());
	            }
	        }
	        activity.invalidateOptionsMenu();
	    }

	    /**
	     * Only the flags are reset; audioService keeps its reference until onDestroy.
	     */
	    public void onServiceDisconnected(ComponentName name) {
	        activity.audioServiceBound = false;
	        activity.audioServiceBinding = false;
	    }
	}

	/**
	 * Receives the cache service. It requests this screen's cache file, marks the player active
	 * when it holds this playlist, and makes the adapter read cache status from it. On disconnect
	 * the adapter's status source is cleared.
	 */
	public static class CacheServiceConnection implements ServiceConnection {
	    final Podcast17338 activity;

	    public CacheServiceConnection(Podcast17338 activity) {
	        this.activity = activity;
	    }

	    public void onServiceConnected(ComponentName name, IBinder service) {
	        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
	        activity.audioCacheBound = true;
	        activity.audioCacheBinding = false;
	        // Its LOADED broadcast starts the sync task in the cache receiver.
	        activity.audioCacheService.requestCache("Podcast17338_cache.dat");
	        if (activity.isCurrentPlaylist()) {
	            activity.audioService.setActive(true);
	        }
	        PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
	        if (adapter != null) {
	            adapter.setStatusSource(activity.audioCacheService);
	        }
	        activity.invalidateOptionsMenu();
	    }

	    public void onServiceDisconnected(ComponentName name) {
	        activity.audioCacheBound = false;
	        activity.audioCacheBinding = false;
	        PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
	        if (adapter != null) {
	            adapter.setStatusSource((CacheSource) null);
	        }
	    }
	}

	// Blinks the time view on each ProgressTimer tick.
	public static class ProgressCallback implements Runnable {
	    final Podcast17338 activity;

	    public ProgressCallback(Podcast17338 activity) {
	        this.activity = activity;
	    }

	    public void run() {
	        if (activity.currentTimeView != null) {
	            activity.currentTimeView.setVisibility(
	                    activity.currentTimeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
	        }
	    }
	}

	// Moves the seek bar to the service position, again every second while playing.
	public static class ScrollRunnable implements Runnable {
	    final Podcast17338 activity;

	    public ScrollRunnable(Podcast17338 activity) {
	        this.activity = activity;
	    }

	    /**
	     * Shows 0:00 for any position of 0 or less. It reposts through the seek bar only while
	     * playing, so the loop ends once playback stops.
	     */
	    public void run() {
	        if (activity.audioService != null && activity.seekBar != null) {
	            int position = activity.audioService.getPosition();
	            if (activity.currentTimeView == null) {
	                activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
	            }
	            if (position > 0) {
	                activity.seekBar.setProgress(position);
	                if (activity.currentTimeView != null) {
	                    activity.currentTimeView.setText(TimeFormatter.formatMillis(position));
	                }
	            } else {
	                activity.seekBar.setProgress(0);
	                if (activity.currentTimeView != null) {
	                    activity.currentTimeView.setText("0:00");
	                }
	            }
	            if (activity.audioService.isPlaying()) {
	                activity.seekBar.postDelayed(activity.scrollTask, 1000);
	            }
	        }
	    }
	}

	/**
	 * OK in the track info dialog clears showingTrackInfo, so saved state and the playlist load in
	 * onCreate treat the dialog as closed.
	 */
	public static class OkListener implements DialogInterface.OnClickListener {
	    final Podcast17338 activity;

	    public OkListener(Podcast17338 activity) {
	        this.activity = activity;
	    }

	    public void onClick(DialogInterface dialog, int which) {
	        activity.showingTrackInfo = false;
	    }
	}

	/**
	 * Back or outside touch on the track info dialog has the same effect as OK.
	 */
	public static class DismissListener implements DialogInterface.OnCancelListener {
	    final Podcast17338 activity;

	    public DismissListener(Podcast17338 activity) {
	        this.activity = activity;
	    }

	    public void onCancel(DialogInterface dialog) {
	        activity.showingTrackInfo = false;
	    }
	}

	// Cancelling the "getting track info" dialog stops the fetch behind it.
	public static class CancelListener implements DialogInterface.OnCancelListener {
	    final Podcast17338 activity;

	    public CancelListener(Podcast17338 activity) {
	        this.activity = activity;
	    }

	    /**
	     * Nothing happens when no fetch is running. Otherwise the fetch is cancelled, the markers
	     * are cleared and dialog 3, GETTING_TRACK_INFO, is removed.
	     */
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
	 * Runs on the handler after a stream fetch. It removes the progress dialog, fills the fields
	 * and shows dialog 2, TRACK_INFO. The analytics label depends on lastBadHtml, which
	 * StreamInfoCallback sets before posting, so failures with code -1 or -3 are logged as
	 * invalid.
	 */
	public static class ApplyTrackInfoRunnable implements Runnable {
	    final Podcast17338 activity;
	    final AudioItem item;
	    final LoadedTrack info;

	    public ApplyTrackInfoRunnable(Podcast17338 activity, AudioItem item, LoadedTrack info) {
	        this.activity = activity;
	        this.item = item;
	        this.info = info;
	    }

	    public void run() {
	        activity.removeDialog(3);
	        activity.fillTrackInfo(item, info);
	        activity.showingTrackInfo = true;
	        activity.showDialog(2);
	        if (activity.isDifferentFromLastHtml(item.getUri())) {
	            Analytics.sendEventAll("Podcast", "Show Track Info", "Valid 7.html");
	        } else {
	            Analytics.sendEventAll("Podcast", "Show Track Info", "Invalid 7.html");
	        }
	    }
	}

	// The asset could not be opened: only the item's own title and description are shown.
	public static class PostErrorRunnable implements Runnable {
	    final Podcast17338 activity;
	    final AudioItem item;

	    public PostErrorRunnable(Podcast17338 activity, AudioItem item) {
	        this.activity = activity;
	        this.item = item;
	    }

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
	 * Posted when the progress dialog was prepared without an item; it removes that dialog and
	 * reports the failure in a toast.
	 */
	public static class NullItemRunnable implements Runnable {
	    final Podcast17338 activity;

	    public NullItemRunnable(Podcast17338 activity) {
	        this.activity = activity;
	    }

	    public void run() {
	        activity.removeDialog(3);
	        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}

	/**
	 * Scrolls the info text to trackInfoScrollY, which holds the saved offset after a rotation.
	 */
	public static class ScrollToTopRunnable implements Runnable {
	    final Podcast17338 activity;
	    final ScrollView scrollView;

	    public ScrollToTopRunnable(Podcast17338 activity, ScrollView scrollView) {
	        this.activity = activity;
	        this.scrollView = scrollView;
	    }

	    public void run() {
	        scrollView.scrollTo(0, activity.trackInfoScrollY);
	    }
	}

	// Stream server status for a live stream. Error codes -1 and -3 mark the uri as a bad 7.html.
	public static class StreamInfoCallback implements InfoLoadCallback {
	    final Podcast17338 activity;
	    final AudioItem item;

	    public StreamInfoCallback(Podcast17338 activity, AudioItem item) {
	        this.activity = activity;
	        this.item = item;
	    }

	    public void onLoaded(LoadedTrack track) {
	        activity.applyTrackInfo(item, track);
	    }

	    /**
	     * Either way the dialog still opens, with blank stream figures from LoadedTrack.empty().
	     */
	    public void onError(String uri, int reasonCode) {
	        switch (reasonCode) {
	            case -3:
	            case -1:
	                activity.lastBadHtml = uri;
	                break;
	            default:
	                break;
	        }
	        activity.applyTrackInfo(item, LoadedTrack.empty());
	    }
	}

	// Tags read from an asset or file; null metadata leaves artist, album and year empty.
	public static class TrackInfoCallback implements com.mivorio.dev295341.app292358.MetadataCallback {
	    final Podcast17338 activity;
	    final AudioItem item;

	    public TrackInfoCallback(Podcast17338 activity, AudioItem item) {
	        this.activity = activity;
	        this.item = item;
	    }

	    /**
	     * Runs the same steps as the other completion paths, but calls removeDialog and showDialog
	     * directly rather than through the handler. Null metadata leaves artist, album and year
	     * empty instead of null.
	     */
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
