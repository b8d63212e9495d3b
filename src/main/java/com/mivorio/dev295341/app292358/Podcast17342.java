/*
 * Shows a podcast playlist as a list screen and controls playback, downloads and track info for it
 * through a bound audio service and a bound cache service. onCreate either asks the playlist
 * manager to load a saved expandable playlist, whose result arrives through the playlist receiver,
 * or builds a fixed playlist from resource arrays. onStart binds both services and registers four
 * receivers; onStop releases all of them and saves an expandable playlist. The list adapter and
 * both menus read the shared fields playlist, audioService and audioCacheService, each of which
 * can be null until loading or binding finishes. Commands reach the services as intents whose
 * track index is a playlist position.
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
import android.content.res.AssetFileDescriptor;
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

public class Podcast17342 extends SherlockListActivity implements View.OnClickListener
{
	/* Context menu groups */
	private static final int MNU_SET_AS_RINGTONE = 1;
	/**
	 * These values are menu group ids, not item ids. onCreateContextMenu passes the row position
	 * as the item id, and onContextItemSelected switches on the group.
	 */
	private static final int MNU_SET_AS_NOTIFICATION = 2;
	private static final int MNU_SET_AS_ALARM = 3;
	private static final int MNU_SHARE_TRACK = 4;
	private static final int MNU_FILE_PROPERTIES = 6;
	private static final int MNU_DOWNLOAD_AND_PLAY_TRACK = 11;
	private static final int MNU_DOWNLOAD_TRACK = 12;
	private static final int MNU_CANCEL_DOWNLOAD = 13;
	private static final int MNU_STREAM_TRACK = 14;
	private static final int MNU_PLAY = 15;
	private static final int MNU_PAUSE = 16;
	private static final int MNU_STOP = 17;
	private static final int MNU_RESET_POSITION = 18;
	private static final int MNU_DELETE_FROM_CACHE = 19;

	/**
	 * Static, so it is shared by every instance. While it is false, the context menu offers
	 * neither download item.
	 */
	static boolean downloadEnabled = true;

	/* Utility objects */
	private static ResourceLookup themeHelper = new ResourceLookup();

	/* Global variables */
	int themeIndex = -1;
	/**
	 * Package-visible so the receivers can read and replace it. It is null until a load, an
	 * expansion or the resource build produces a playlist.
	 */
	Playlist playlist;
	private PlayMode playerMode = PlayMode.STREAM;
	/**
	 * setRepeatMode reuses this toast, so a new mode message replaces the visible text instead of
	 * queuing another toast.
	 */
	private Toast toast = null;

	/* Audio Service */
	boolean serviceBound = false;
	/**
	 * Set while a bind to the audio service is pending. Together with serviceBound it stops
	 * startAudioService from binding twice, and onStop clears both after unbinding.
	 */
	private boolean serviceBinding = false;

	/* Set ringtone, notification or alarm sound */
	private boolean ringtoneAllowed = false;
	/**
	 * The three allowed flags gate the ringtone, notification and alarm choices in
	 * onContextItemSelected. shareEnabled gates the context share item, and shareMenuEnabled gates
	 * the action-bar share provider.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	
	/* Audio Cache Service */
	PlaylistCacheSyncTask cacheLoadTask;
	
	/* Playlist/status display */
	TextView timeCurrentView;
	SeekBar seekBar;
	private TextView trackTitleView;
	private String statusText;
	private ImageView backgroundImage;

	/* Timing/blinking */
	private final Handler handler = new Handler();
	boolean blinkOn = false;

	/* Broadcast receivers */
	private Podcast17342$AudioServiceReceiver audioServiceReceiver;
	private Podcast17342$AudioCacheServiceReceiver audioCacheReceiver;

	/* Track info (for Show Track Info) */
	private View trackInfoView;
	/**
	 * The track whose info is being fetched. onContextItemSelected and onPrepareDialog set it, and
	 * showTrackInfo or a failed asset open clears it. A non-null value is saved with the instance
	 * state so that a recreated activity knows a fetch was pending.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * hasNewHtml treats a URL equal to this value as already fetched. It is saved and restored
	 * with the instance state.
	 */
	volatile String lastHtml;

    /* Playlist management */
    private Podcast17342$PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the resource track lists can be expanded by the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart notifies LifecycleTracker.
     */
    private boolean playlistExpandable;
    CacheSource playlistObserver;
    /**
     * Null until onCreateOptionsMenu finds the refresh item. While it is null, showRefreshProgress
     * only records progressWhenReady, so the spinner is applied once the menu exists.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean refreshActionNeeded;
    /**
     * When true, the next refreshList call that finds both a playlist and a service may start
     * track 0 and then clears the flag.
     */
    boolean pendingPlaylistSync;

    /* Set ringtone, notification or alarm */
    private Podcast17342$SetRingtoneReceiver ringtoneReceiver;

    /* Current orientation. */
    private int rotation = -1;

    /* Instance management for configuration changes */
	private boolean retainingInstance;
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
	 * and cleared.
	 */
	private Parcelable listState;
	/**
	 * Added to each list position to turn it into a playlist index; e.g. with an offset of 2, row
	 * 0 maps to track 2.
	 */
	private int listOffset;
	
	/**
	 * Guard flags for the cache connection, used the same way as serviceBound and serviceBinding.
	 */
	boolean audioCacheBound;
	private boolean audioCacheBinding;
	/**
	 * While this is null, the context menu offers only share, and download or delete requests fall
	 * back to intents sent to AudioCacheService.
	 */
	AudioCacheService audioCacheService;

	/**
	 * onDestroy sets this to null, and most playback commands do nothing while it is null.
	 */
	AudioService audioService;

    /* Blinking for pause/resume */
    private ProgressTimer progressMonitor = new ProgressTimer(new PlaylistBlinkRunnable(this));

    Runnable positionRunnable = new PlaylistProgressUpdater(this);

	/**
	 * Is this activity playing tracks from its own playlist?
	 * 
	 * @return {@code true} if we're playing, otherwise {@code false}.
	 */
	final boolean isPlayingPlaylist()
	{
		// False when either the service or the playlist is missing. Otherwise isSamePlaylist
		// decides, so a matching playlist counts even when the service is stopped or paused.
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}
	
    final ShuffleMode getShuffleMode()
	{
		ShuffleMode result = null;
		
		if (result == null) {
			// The activity's playlist takes priority, then the service's mode, with SEQUENTIAL as
			// the default when neither exists.
			if (playlist != null) {
				result = playlist.getShuffleMode();
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
    
    /**
     * Each connection is created once per activity, so the same instance can be passed to
     * bindService and later to unbindService.
     */
    private ServiceConnection audioConnection = new PlaylistServiceConnection2(this);
    
    private ServiceConnection cacheConnection = new PlaylistCacheConnection(this);
            
    /**
     * Builds share text of the form title (album, artist, date) URI, wrapped in the listening_to
     * string; e.g. title Ep 5 with only an artist Host gives "Ep 5 (Host) " followed by the URI.
     * With no title only the URI is used, and with neither the format string gets an empty
     * argument.
     */
    private String describeItem(AudioItem item)
    {
		String description = "";

		if (item != null) {
			String trackName = item.getTitle();
			if (trackName != null && trackName.length() > 0) {
				final String album = item.getAlbum();
				final String artist = item.getArtist();
				final String year = item.getDate();
				
				final boolean albumInfo = album != null && album.length() > 0 ? true : false;
				final boolean artistInfo = artist != null && artist.length() > 0 ? true : false;
				final boolean yearInfo = year != null && year.length() > 0 ? true : false;
				if (albumInfo || artistInfo || yearInfo) {
					// The parenthesis is opened only when at least one of album, artist or date is
					// present, and each field after the first is prefixed with a comma.
					trackName += " (";
					if (albumInfo) {
						trackName += album;
						if (artistInfo) {
							trackName += ", " + artist;
						}
						if (yearInfo) {
							// The stored date is parsed by DateParser and reformatted by DateUtils
							// as an abbreviated date in the device locale.
							trackName += ", " + DateUtils.formatDateTime(Podcast17342.this,
									DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (artistInfo) {
						trackName += artist;
						if (yearInfo) {
							trackName += ", " + DateUtils.formatDateTime(Podcast17342.this,
									DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (yearInfo) {
						trackName += DateUtils.formatDateTime(Podcast17342.this,
								DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					trackName += ")";
				}
				
				if (trackName.length() > 0) {
					// A space separates the name part from the URI that follows.
					trackName += " ";
				}
				description = trackName + item.getUri();
			} else {
				final String url = item.getUri();
				if (url != null && url.length() > 0) {
					description = item.getUri();
				}
			}
		}

		description = getString(R.string.listening_to, description);

		return description;
	}
	
	private String ringtoneTypeName(int ringtoneType)
	{
		final String result;
		
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			// Any type other than the three RingtoneManager constants throws
			// IllegalArgumentException; setRingtone does not catch it.
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return result;
	}
	
    /**
     * Checks external storage, the playlist, the index and the track type in that order, and shows
     * a toast for the first check that fails. Only when all of them pass is the item handed to
     * SetRingtoneService, whose result comes back as a broadcast.
     */
    private void setRingtone(int index, int ringtoneType)
    {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						// Cannot set streams as ringtones/notifications/alarms
						String message = getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(ringtoneType));
						Toast.makeText(Podcast17342.this, message, Toast.LENGTH_LONG).show();
					} else {
						final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as a phone. A device that reports
						// PHONE_TYPE_NONE can still set notification and alarm sounds, but not a
						// ringtone.
						final boolean isPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						if (isPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							// Pass to background service
							final Intent srIntent = new Intent(Podcast17342.this, SetRingtoneService.class);
							srIntent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_ITEM", item);
							srIntent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							srIntent.putExtra("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(srIntent);
						} else {
							Toast.makeText(Podcast17342.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(Podcast17342.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast17342.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else { // External storage not mounted
			String message = getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(ringtoneType));
			Toast.makeText(Podcast17342.this, message, Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Attaches or updates the PlaylistAdapter for the current playlist, restores the scroll
     * position written by saveListPosition, and starts playback if a sync is pending. A null list
     * view makes the whole call a no-op, including the pending sync.
     */
    void refreshList(ListView listView)
    {
		if (listView == null) {
			return;
		}
		
		// Connect our list adapter to the list container
        if (getListAdapter() == null) {
        	setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast17342));
        } else {
        	PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
        	if (listAdapter != null) {
        		listAdapter.setPlaylist(playlist);
        		// The cache service becomes the adapter's status source only while it is bound;
        		// onStop clears it again with a null source.
        		if (audioCacheService != null) {
        			listAdapter.setStatusSource(audioCacheService);
        		}
        	}
        }

		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Both position keys default to 0, so a first run shows the top of the list.
			final int index = preferences.getInt("listIndex", 0);
			final int top = preferences.getInt("listTop", 0);
			getListView().setSelectionFromTop(index, top);
		}

		if (pendingPlaylistSync) {
			if (playlist != null && audioService != null) {
	            final boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	            // Playback restarts at track 0 when the service is stopped, or when it is paused
	            // on a different playlist. A paused copy of this playlist, or any playing state,
	            // is left alone.
	            if (audioService.isStopped() ||
	                    (audioService.isPaused() && !isPlaylist)) {
	            	// We're playing a different playlist
	            	playTrack(0);
	            }
				// The flag is cleared only after both playlist and service exist, so the check
				// repeats on later refreshes until then.
				pendingPlaylistSync = false;
			}
		}
	}

	/**
	 * Fills the track info fields from an item and the metadata loaded for it.
	 */
	void setTrackInfo(AudioItem item, LoadedTrack loadedTrack)
	{
		// The instance from LoadedTrack.empty() is recognised by reference. A real loaded track
		// adds its song title under the item title, separated by a blank line, and builds a block
		// of listener statistics.
		if (loadedTrack != null && loadedTrack != LoadedTrack.empty()) {
			final String newline = System.getProperty("line.separator");
			if (loadedTrack.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + newline + newline + loadedTrack.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// Status 0 is shown as offline and any other value as online. The following lines give
			// current and unique listeners, peak, maximum and bitrate, one per line.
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
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared in both branches, so onPrepareDialog hides those
		// sections. The description comes from the playlist item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Is the cached file for this URL present on disk?
	 */
	boolean isCachedFileOnDisk(String url)
	{
		// Asks the cache service for the file path and checks that the file exists. The result is
		// false when no cache service is bound or the URL is null or empty.
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getCachedFilePath(url)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track when both playlists hold the same tracks.
	 */
	void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist. When the service already holds a
		// playlist, its player state is copied onto the new one. Unless the service's playlist is
		// identical to the activity's, the new playlist must be the same playlist, or the method
		// returns without handing it over.
		if (audioService != null && newPlaylist != null) {
			final Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkState();
				if (!currentPlaylist.isIdentical(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is used only if it points at the item the
					// service is actually playing. Otherwise the playing item is looked up in the
					// new playlist, first with indexOf and then by URI.
					int trackIndex = currentPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSame(currentPlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						final AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentTrack.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1, or one outside the new playlist, leaves the new playlist's
					// own current index in place; e.g. if the playing URI is missing from a
					// refreshed feed, nothing is moved.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    @Override
    public void onBackPressed() {
    	LifecycleTracker.onBackPressed(this);
    	super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null) {
			final int id = v.getId();
	    	if (id == R.id.play) {
				// Play first hands this playlist to the service, so the index sent is a position
				// in it. Without a playlist the intent asks for track 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					final Intent intent2 = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					final int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent2.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", index);
					intent2.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
		    		startService(intent2);
		    		Analytics.sendEvent("Podcast", "Play", "Podcast17342");
				}
			}
	    	else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
		    		startService(intent);
				}
			}
	    	else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null,
		    				  this, audioService.getClass());
		    		startService(intent);
				}
			}
	    	else if (id == R.id.prev) {
            // Previous and next go through the service only while it is playing this playlist.
            // Otherwise they just move the playlist's current index and redraw the list, without
            // starting playback.
            final boolean isPlaylist = isPlayingPlaylist();
            	if (isPlaylist) {
	                startService(new Intent(audioService.getPreviousAction(), null,
	                		this, audioService.getClass()));
            	} else {
            		if (playlist != null) {
    					playlist.previous();
    					
    					// Update UI
    					final BaseAdapter adapter = (BaseAdapter)getListAdapter();
    					if (adapter != null) {
    						adapter.notifyDataSetChanged();
    					}
    				} else {
    					Toast.makeText(Podcast17342.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				}
            	}
	    	}
	    	else if (id == R.id.next) {
            final boolean isPlaylist = isPlayingPlaylist();
            	if (isPlaylist) {
	                startService(new Intent(audioService.getNextAction(), null,
	                		this, audioService.getClass()));
            	} else {
            		if (playlist != null) {
    					playlist.next(TrackAdvance.MANUAL);
    					
    					// Update UI
    					final BaseAdapter adapter = (BaseAdapter)getListAdapter();
    					if (adapter != null) {
    						adapter.notifyDataSetChanged();
    					}
    				} else {
    					Toast.makeText(Podcast17342.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				}
            	}
            }
	    	else if (id == R.id.indicator_shuffle_box)
	    	{
	    		final ShuffleMode newShuffleMode;
	    		final String newShuffleModeString;
	            ShuffleMode shuffleMode = getShuffleMode();
	            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
	            	newShuffleMode = ShuffleMode.SHUFFLE;
	            	newShuffleModeString = getString(R.string.audio_shuffle_is_on);
	            } else {
	            	newShuffleMode = ShuffleMode.SEQUENTIAL;
	            	newShuffleModeString = getString(R.string.audio_shuffle_is_off);
	            }
	    	}
	    	else if (id == R.id.indicator_repeat_box)
	    	{
		        // The mode is read from the same preferences file that setRepeatMode writes, with
		        // OFF as the default. Each click moves one step along the cycle OFF, ONE_TRACK,
		        // ALL_TRACKS, OFF. A stored name that names no RepeatMode constant makes valueOf
		        // throw.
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
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean result = false;
       
        // The item id carries the list row, not a command. The group id chosen in
        // onCreateContextMenu selects the command, and listOffset turns the row into a playlist
        // index.
        final int index = item.getItemId();
        if (index != -1)
        {
        	final int adjIndex = listOffset + index;
        	final int groupId = item.getGroupId();
        	switch (groupId)
        	{
        		case MNU_FILE_PROPERTIES:
        		{
        			// Live streams and files take the same path: the item is stored and the
        			// progress dialog is shown, and onPrepareDialog then starts the fetch.
        			result = true;
        			if (playlist != null)
        			{
        				final AudioItem trackItem = playlist.getItem(adjIndex);
        				if (trackItem != null)
        				{
                            if (trackItem.getTrackType().isLiveStream()) {
                                trackInfoItem = trackItem;
                                showDialog(DIALOG_GET_TRACK_INFO);
                            } else {
                                trackInfoItem = trackItem;
                                showDialog(DIALOG_GET_TRACK_INFO);
                            }
        				}
        			}
        			break;
        		}
        		case MNU_SET_AS_RINGTONE:
        		{
        			result = true;
        			// Each ringtone choice needs its allowed flag. When the flag is false the
        			// selection is still reported as handled but does nothing.
        			if (ringtoneAllowed) {
        				setRingtone(adjIndex, RingtoneManager.TYPE_RINGTONE);
        			}
        			break;
        		}
        		case MNU_SET_AS_NOTIFICATION:
        		{
        			result = true;
        			if (notificationAllowed) {
        				setRingtone(adjIndex, RingtoneManager.TYPE_NOTIFICATION);
        			}
        			break;
        		}
        		case MNU_SET_AS_ALARM:
        		{
        			result = true;
        			if (alarmAllowed) {
        				setRingtone(adjIndex, RingtoneManager.TYPE_ALARM);
        			}
        			break;
        		}
        		case MNU_SHARE_TRACK:
				{
					result = true;
        			if (shareEnabled) {
        				Intent sendIntent = null;
	        			if (playlist != null) {
	        				AudioItem track = playlist.getItem(adjIndex);
	        				if (track != null) {
	                			String headline = describeItem(track);
	
	                			if (headline.length() == 0) {
	                		    	headline = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeIndex));
	                		   	}
	
	                        	sendIntent = new Intent(Intent.ACTION_SEND);
	                        	sendIntent.setType("text/plain");
	                        	sendIntent.putExtra(Intent.EXTRA_TEXT, headline);
	        				} else {
	        					Toast.makeText(Podcast17342.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        				}
	        			} else {
	        				Toast.makeText(Podcast17342.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        			}
	        			if (sendIntent != null) {
	        				startActivity(sendIntent);
	        			}
        			}
        			break;
        		}
        		case MNU_PLAY:
        		{
        			result = true;
                    // Play and stream both go through playTrack, which resumes from the position
                    // saved by the cache service when there is one.
                    playTrack(adjIndex);
	        		Analytics.sendEvent("Podcast", "Play", "Podcast17342");
        			break;
        		}
        		case MNU_STREAM_TRACK:
        		{
        			result = true;
                    playTrack(adjIndex);
	        		Analytics.sendEvent("Podcast", "Play", "Podcast17342");
        			break;
        		}
        		case MNU_DOWNLOAD_AND_PLAY_TRACK:
        		{
        			result = true;
        			if (playlist != null)
        			{
        				final AudioItem trackItem = playlist.getItem(adjIndex);
        				if (trackItem != null) {
        					// Only remote, non-live tracks are downloaded. While the cache service
        					// is not bound, the intent asks for autoplay, so the cache receiver
        					// starts playback once DOWNLOADED or ALREADY_IN_CACHE arrives for this
        					// playlist's track.
        					final boolean isFile = trackItem.isRemote();
                            if (isFile && !trackItem.getTrackType().isLiveStream())
                            {
                            	if (audioCacheService != null) {
                            		audioCacheService.download(trackItem.getUri(), false, true);
                            	} else {
                            		final Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null,
                							Podcast17342.this.getApplicationContext(), AudioCacheService.class);
                            		intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", trackItem.getUri());
                            		intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
                            		startService(intent);
                            	}
                            	Analytics.sendEvent("Podcast", "Play", "Podcast17342");
                            }
        				}
        			}
        			break;
        		}
        		case MNU_DOWNLOAD_TRACK:
        		{
        			result = true;
        			if (playlist != null)
        			{
        				final AudioItem trackItem = playlist.getItem(adjIndex);
        				if (trackItem != null) {
        					final boolean isFile = trackItem.isRemote();
                            if (isFile && !trackItem.getTrackType().isLiveStream())
                            {
                            	if (audioCacheService != null) {
                            		// Same as download-and-play, but the fallback intent sets
                            		// autoplay to false, so the cache receiver does not start
                            		// playback when the download finishes.
                            		audioCacheService.download(trackItem.getUri(), false, false);
                            	} else {
                            		final Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null,
                							Podcast17342.this.getApplicationContext(), AudioCacheService.class);
                            		intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", trackItem.getUri());
                            		intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                            		startService(intent);
                            	}
                            }
        				}
        			}
        			break;
        		}
        		case MNU_CANCEL_DOWNLOAD:
        		{
        			result = true;
        			// Cancelling needs the bound cache service; there is no intent fallback, so
        			// the choice does nothing while the service is unbound.
        			if (playlist != null && audioCacheService != null)
        			{
        				final AudioItem trackItem = playlist.getItem(adjIndex);
        				if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.getUri());
        				}
        			}
        			break;
        		}
        		case MNU_DELETE_FROM_CACHE:
        		{
    				result = true;
        			if (playlist != null)
        			{
        				final AudioItem trackItem = playlist.getItem(adjIndex);
            			if (trackItem != null)
            			{
            				// While the cache service is unbound, a DELETE intent is sent instead.
            				// The resulting DELETED broadcast shows a toast if the track is in
            				// this playlist.
            				if (audioCacheService != null) {
                            		audioCacheService.delete(trackItem.getUri());
                            	} else {
	                				Intent intent = new Intent("com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null,
	                						getApplicationContext(), AudioCacheService.class);
	                				intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", trackItem.getUri());
	                				startService(intent);
                            	}
            			}
        			}
        			break;
        		}
        		case MNU_PAUSE:
        		{
        			result = true;
        			if (audioService != null)
        			{
        				// Pause and stop act only on the row that is the current track of the
        				// playlist the service is playing, and other rows are accepted but
        				// ignored. isPlayingPlaylist is false for a null playlist, which guards
        				// the isCurrentIndex call.
        				final boolean isPlaylist = isPlayingPlaylist() && playlist.isCurrentIndex(adjIndex);
        				if (isPlaylist)
        				{
        					audioService.refreshPlaylist();
        					audioService.setActive(true);
	        		    	final Intent intent2 = new Intent(audioService.getPauseAction(), null,
	        		    			this, audioService.getClass());
		                    startService(intent2);
        				}
        			}
        			break;
        		}
        		case MNU_STOP:
        		{
        			result = true;
        			if (audioService != null)
        			{
        				final boolean isPlaylist = isPlayingPlaylist() && playlist.isCurrentIndex(adjIndex);
        				if (isPlaylist)
        				{
        					audioService.refreshPlaylist();
        					audioService.setActive(true);
	        		    	final Intent intent2 = new Intent(audioService.getStopAction(), null,
	        		    			this, audioService.getClass());
	        		    	startService(intent2);
        				}
        			}
        			break;
        		}
        		case MNU_RESET_POSITION:
        		{
        			result = true;
        			
        			// For the active track the service seeks to 0 and the saved position is
        			// cleared. For any other track only the cache service's saved position is
        			// reset. In both cases the list is redrawn.
        			boolean resetRequested = false;
        			if (audioService != null && playlist != null)
        			{
        				final boolean isPlaylist = isPlayingPlaylist() && playlist.isCurrentIndex(adjIndex);
        				if (isPlaylist)
        				{
        					resetRequested = true;
        					audioService.refreshPlaylist();
            				audioService.setActive(true);
            				audioService.seekTo(0);
            				if (audioCacheService != null) {
            					audioCacheService.setPosition(playlist.getUri(adjIndex), 0);
            				}
        				} else {
        					final boolean resetPlayMode = audioCacheService != null;
                			if (resetPlayMode) {
                				resetRequested = true;
                				audioCacheService.setPosition(playlist.getUri(adjIndex), 0);
                			}
        				}
        			}
        			if (resetRequested) {
        				// Update UI
    					final BaseAdapter adapter = (BaseAdapter)getListAdapter();
    					if (adapter != null) {
    						adapter.notifyDataSetChanged();
    					}
        			}
        			break;
        		}
        	}
        }
       
       
        // Groups not handled above fall back to the default handler.
        if (!result)
        {
            result = super.onContextItemSelected(item);
        }
       
        return result;
   }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.audio_list);
	    Analytics.init(this);
	    
	    // themeIndex starts at -1 and is resolved once per instance.
	    if (themeIndex == -1) {
	    	themeIndex = ActionBarHelper.getThemeIndex(this);
	    }
	    ActionBar bar = getSupportActionBar();
	    if (bar != null) {
	    	ActionBarHelper.setHomeButton(bar, false, themeHelper.getDrawableId(this, "button_grid"));
	    	ActionBarHelper.applyTheme(this, bar, themeIndex);
		}
	    
	    final ListView lv = getListView();
	    registerForContextMenu(lv);
	
	    // Show background
	    backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17342_background_image);
		}
		final View vBackFrosting = findViewById(R.id.background_frosting);
		if (vBackFrosting != null) {
			vBackFrosting.setBackgroundColor(0x7f333333);
		}
	    
		boolean trackInfoRequested = false;
	    // Restores the track-info dialog state, status text and refresh flags after a
	    // configuration change. trackInfoRequested is true when a fetch was pending or the info
	    // dialog was showing.
	    if (savedInstanceState != null) {
		    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    lastHtml = savedInstanceState.getString("LastBad7Html");
	    	trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
	    	trackInfoRequested = trackInfoItem != null ? true : showingTrackInfo;
	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    	
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
	    
	    pendingPlaylistSync = false;
	    // If the manager is still loading or expanding for an earlier instance, no new request is
	    // sent; its broadcast reaches the receiver that onStart registers. The refresh flags are
	    // recomputed only on a fresh start, because a restored state already carries them.
	    if (Podcast17342_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expanding, leave this for later
	    	if (savedInstanceState == null) {
	    		refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
	    				R.array.Podcast17342_track_types,
	    				R.array.Podcast17342_track_files);
	    	}
            // The spinner is shown only for an expansion, not for a plain load.
            if (Podcast17342_PlaylistManager.isExpanding(this)) {
            	showRefreshProgress();
            }
        } else {
        	playlistExpandable = Playlist.isExpandable(this,
    				R.array.Podcast17342_track_types,
    				R.array.Podcast17342_track_files);
        	if (playlistExpandable) {
        		refreshActionNeeded = true;

        		final boolean reuseSettings = showingTrackInfo || trackInfoRequested;
        		// A max age of 0 is passed while a track-info dialog is being restored, and one
        		// day otherwise. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
        		// and the latter makes the receiver call expandPlaylist.
        		final long expandPlaylistMaxAgeMs = reuseSettings ? 0L : DateUtils.DAY_IN_MILLIS;

        		final Intent loadIntent = new Intent("com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager.action.LOAD", null,
                        this, Podcast17342_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
                		"Podcast17342_playlist.json");
                loadIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS",
                		expandPlaylistMaxAgeMs);
                startService(loadIntent);
        	} else {
                // A non-expandable playlist is built at once from the resource arrays and shown
                // straight away. With no playlist or service yet, getShuffleMode yields SEQUENTIAL
                // here.
                playlist = new PlaylistBuilder(this).setFolder("Podcast17342/podcast_playlist_292358_295341_17342")
    					.setTracks(this, R.array.Podcast17342_track_files,
    							R.array.Podcast17342_track_titles,
    							R.array.Podcast17342_track_descriptions,
    							R.array.Podcast17342_track_types)
    					.setExpandMode(ExpandMode.MANUAL)
    					.setShuffleMode(getShuffleMode())
    					.setRepeatMode(RepeatMode.OFF)
    					.setDetailActivity("com.mivorio.dev295341.app292358.Podcast17342_Episode")
    					.build();
  				refreshList(lv);
        	}
        }

	    // The hardware volume keys adjust music volume while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    /* Set up lifecycle tracking. */
	    final LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
	    LifecycleTracker.setupLayout(this, contentLayout);
	    
	    BannerHelper.setup(this);
	    
	    final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	    	rotation = display.getRotation();
	    }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	    super.onCreateContextMenu(menu, v, menuInfo);  
	    // menuInfo is cast without a check, so the menu must come from an AdapterView; onCreate
	    // registers the list view.
	    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    final int index = info.position;
	    final int adjIndex = listOffset + index;
	    
	    // Rows beyond the playlist's end get no header and no items.
	    if (playlist == null || !playlist.isValidIndex(adjIndex)) {
	    	// Not a legal track
	    	return;
	    }
	    
	    final AudioItem track = playlist.getItem(adjIndex);
	   	if (track != null) {
			menu.setHeaderTitle(track.getTitle());
	   	} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
	   	}
	    
	    // Without a bound cache service, only the share item is offered.
	    if (audioCacheService != null) {
			// Remote, non-live tracks that are not yet cached get download, cancel, stream and
			// playback items here. Cached, local and live tracks fall to the branch below, which
			// offers play, pause, stop, rewind and delete.
			if (track != null && track.isRemote() && !track.isLiveStream()
					&& !audioCacheService.isCached(track.getUri())) {
				// Downloads are enabled
				if (downloadEnabled) {
					// Track is not yet downloaded
					final String trackUrl = track.getUri();
					boolean downloadable = false;
					if (audioCacheService != null) {
						final CacheStatus status = audioCacheService.getStatus(trackUrl);
						downloadable = status != CacheStatus.QUEUED &&
								status != CacheStatus.DOWNLOADING &&
								status != CacheStatus.DOWNLOADED &&
								status != CacheStatus.PLAYING;
					}
					// The download items appear only when the status is none of QUEUED,
					// DOWNLOADING, DOWNLOADED or PLAYING, and download-and-play is also left out
					// while the track is STREAMING.
					if (downloadable) {
						// Not queued/downloading/downloaded/playing
						
    					// Add download and play menu item if not already streaming
    					if (audioCacheService.getStatus(track.getUri()) != CacheStatus.STREAMING) {
    						menu.add(MNU_DOWNLOAD_AND_PLAY_TRACK, info.position, 0,
					    			R.string.audio_context_menu_download_and_play);
    					}
    					
    					// Add download menu item
			    		menu.add(MNU_DOWNLOAD_TRACK, info.position, 0,
			    			R.string.audio_context_menu_download);
					}
				}
				
				// Add cancel download menu item?
				boolean isDownloading = false;
				if (audioCacheService != null) {
					final CacheStatus status = audioCacheService.getStatus(track.getUri());
					isDownloading = status == CacheStatus.DOWNLOADING;
				}
				if (isDownloading) {
					menu.add(MNU_CANCEL_DOWNLOAD, info.position, 0,
			    			R.string.audio_context_menu_cancel_download);
				}

    			boolean streamable = false;
				if (audioCacheService != null) {
					final CacheStatus status = audioCacheService.getStatus(track.getUri());
					// Stream is offered unless the track is streaming, downloading, downloaded or
					// playing, so a QUEUED track can still be streamed.
					streamable = status != CacheStatus.STREAMING &&
							status != CacheStatus.DOWNLOADING &&
							status != CacheStatus.DOWNLOADED &&
							status != CacheStatus.PLAYING;
				}
				if (streamable) {
					// Not already streaming/downloading/downloaded/playing
					menu.add(MNU_STREAM_TRACK, info.position, 0,
							R.string.audio_context_menu_stream);
				}
				
				boolean currTrack = false;
				if (audioService != null) {
					// currTrack requires this playlist to be the service's playlist and the row to
					// be its current index.
					currTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adjIndex);
				}
				
				// Show Pause control?
				if (currTrack && audioService.isPlaying()) {
		    		menu.add(MNU_PAUSE, info.position, 0,
				    			R.string.audio_context_menu_pause);
		    	}
		    	
				// Show Stop/Rewind controls?
		    	if (currTrack && (audioService.isPlaying() || audioService.isPaused())) {
		    		// Stop needs the active track to be playing or paused, and rewind is added
		    		// only when the service reports a position above 0.
		    		menu.add(MNU_STOP, info.position, 0,
					    	R.string.audio_context_menu_stop);
		    		if (audioService != null && audioService.getPosition() > 0) {
						menu.add(MNU_RESET_POSITION, info.position, 0,
								R.string.audio_context_menu_rewind);
					}
		    	} else if (audioCacheService.getPosition(track.getUri()) > 0) {
					// Item has a saved playback position
					menu.add(MNU_RESET_POSITION, info.position, 0,
							R.string.audio_context_menu_rewind);
				}
			} else {
        		// Play is offered unless this row is the active track and the playlist's state is
        		// Playing. That state comes from the playlist, which syncServicePlaylist copies
        		// from the service.
        		final boolean isPlaylist = isPlayingPlaylist() && playlist.isCurrentIndex(adjIndex);
    			final PlayerState playerState = playlist.getPlayerState();
				if (!isPlaylist || playerState != PlayerState.Playing) {
	            // Play
	            	menu.add(MNU_PLAY, info.position, 0, R.string.audio_context_menu_play);
	            }
				if (isPlaylist) {
	                if (playerState == PlayerState.Playing ||
	                		playerState == PlayerState.Preparing) {
	                    menu.add(MNU_PAUSE, info.position, 0, 
	                    	R.string.audio_context_menu_pause);
	                }
	                // Stop appears for any state other than Stopped, so a paused or preparing
	                // track can be stopped.
	                if (playerState != PlayerState.Stopped) {
	                    menu.add(MNU_STOP, info.position, 0, 
	                    	R.string.audio_context_menu_stop);
	                }
	                if (audioService != null && audioService.getPosition() > 0) {
						menu.add(MNU_RESET_POSITION, info.position, 0,
								R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getPosition(track.getUri()) > 0) {
					// Item has a saved playback position
					menu.add(MNU_RESET_POSITION, info.position, 0,
							R.string.audio_context_menu_rewind);
				}
				// Only tracks the cache service reports as cached can be deleted.
				if (track != null && audioCacheService.isCached(track.getUri())) {
					// Downloaded item may be deleted
    				menu.add(MNU_DELETE_FROM_CACHE, info.position, 0,
							R.string.audio_context_menu_delete);
    			}
			}
		}
		if (shareEnabled) {
			menu.add(MNU_SHARE_TRACK, info.position, 0, R.string.audio_context_menu_share);
		}
	}

	// Dialogs
	private static final int DIALOG_GET_METADATA = 2;
	/**
	 * Dialog ids for showDialog. DIALOG_GET_TRACK_INFO is the progress dialog whose preparation
	 * starts the fetch, and DIALOG_GET_METADATA shows the result.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 3;
	private static final int DIALOG_ABOUT = 0;

	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater;
        AlertDialog.Builder builder;
        final AlertDialog alertDialog;
        switch(id) {
        case DIALOG_ABOUT:
        	dialog = DialogFactory.createDialog(this);
        	break;
        case DIALOG_GET_METADATA:
        	inflater = LayoutInflater.from(this);
            // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach its
            // labels and scroll view.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new PlaylistDismissListener(this))
                .setOnCancelListener(new PlaylistCancelListener(this));
        	alertDialog = builder.create();
        	dialog = alertDialog;
        	break;
        case DIALOG_GET_TRACK_INFO:
        	ProgressDialog pd = new ProgressDialog(this);
        	dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new PlaylistTaskCancelListener(this));
        	break;
        default:
        	dialog = super.onCreateDialog(id);
        	break;
        }
        return dialog;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share provider gets its intent when the menu is built, so its text describes the
		// track that was playing at that moment.
		if (shareMenuEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
		        final ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
		        if (shareActionProvider != null) {
			        shareActionProvider.setShareHistoryFileName("share_history.xml");
			    	Intent shareIntent = createShareIntent();
		            shareActionProvider.setShareIntent(shareIntent);
		        }
		    }
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addCommonMenuItems(inflater, menu);

		// The refresh item is kept only for expandable playlists. If progress was requested before
		// the menu existed, the spinner is applied now.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		LifecycleTracker.onDestroy(this);

	    super.onDestroy();
	    
	    final AudioService audioService2 = audioService;
	    // A running track-info fetch is cancelled and the service reference dropped. The binding
	    // itself is released earlier, in onStop.
	    if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        trackInfoItem = null;
	    audioService = null;
        
        // Both the image and the background drawable are detached from the view before the
        // reference is dropped.
        if (backgroundImage != null) {
        	backgroundImage.setImageDrawable(null);
        	backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
	    // Opens the episode screen for the tapped track. The playlist travels through the
	    // manager's static current-playlist slot and only the index goes in the intent. The start
	    // is routed through LifecycleTracker.runTask.
	    int adjPosition = listOffset + position;
	
	    // Show details
		if (adjPosition >= 0) {
			final Intent intent = new Intent(Podcast17342.this, 
					Podcast17342_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", adjPosition);
			Podcast17342_PlaylistManager.setCurrentPlaylist(playlist);
			LifecycleTracker.runTask(this, new StartActivityTask(
					this, intent));
		}
		
	    super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    boolean result = false;
	    final ShuffleMode newShuffleMode;
	    final int itemId = item.getItemId();
	
	    switch (itemId)
	    {
	    	case R.id.preferences:
	    	{
	    		final Intent intent = new Intent(this, PodcastPreferences.class);
	    		startActivity(intent);
	    		result = true;
	    		break;
	    	}
	        case R.id.refresh:
			{
	    		// The scroll position is saved first so that refreshList in the PLAYLIST_EXPANDED
	    		// handler can restore it.
	    		saveListPosition();
	    		expandPlaylist();
	    		Analytics.sendEvent("Podcast", "Refresh", "Podcast17342");
	    		Analytics.sendEventAll("Podcast", "Refresh", null);
	        	result = true;
	            break;
	        }
	        case R.id.share:
	        {
	        	final Intent intent = createShareIntent();
	            startActivity(intent);
	            result = true;
	            break;
	        }
	        case R.id.shuffle_mode_on:
	        {
	        	newShuffleMode = ShuffleMode.SHUFFLE;
	            // result stays false, so these items go on to ActionBarHelper and the superclass
	            // below.
	            result = false;
	            break;
	        }
	        case R.id.shuffle_mode_off:
	        {
	        	newShuffleMode = ShuffleMode.SEQUENTIAL;
	            result = false;
	            break;
	        }
	        case R.id.repeat_mode_off:
	        {
	        	// The repeat items need a playlist. Without one they are passed on to the
	        	// fallbacks below.
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.OFF, null);
	        		result = true;
	        	}
	            break;
	        }
	        case R.id.repeat_mode_single:
	        {
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.ONE_TRACK, null);
	        		result = true;
	        	}
	            break;
	        }
	        case R.id.repeat_mode_all:
	        {
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
	        		result = true;
	        	}
	            break;
	        }
			case R.id.stop:
			{
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
		    		startService(intent);
				}
	    		result = true;
				break;
			}
	        case R.id.goto_current_track:
	        {
	        	// If this song is playing, open the details screen.
	        	// Otherwise, show a warning message.
	    		boolean playing = false;
	    		int currTrack = -1;
	    		// This uses the same test that onPrepareOptionsMenu applies to the item's
	    		// visibility.
	    		if (playlist != null && audioService != null) {
	    			playing = playlist.isSamePlaylist(audioService.getPlaylist());
		    		currTrack = playlist.getCurrentIndex();
	    		}
	    		if (playing && currTrack != -1) {
					final Intent intent = new Intent(this, Podcast17342_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currTrack);
					Podcast17342_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
	    		}
	    		else
	    		{
	    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		}
	        	result = true;
	        	break;
	        }
	    }
	
	    // Unhandled items go to ActionBarHelper first, then to the superclass.
	    if (!result)
	    {
	    	result = ActionBarHelper.handleMenuItem(this, item);
	    	if (!result) {
	    		result = super.onOptionsItemSelected(item);
	    	}
	    }
	
	    return result;
	}
	
	@Override
	protected void onPause()
	{
		LifecycleTracker.onPause(this);

		super.onPause();
		
		// The list position is saved on every pause, so refreshList can restore it the next time
		// it runs.
		saveListPosition();
		
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

	    switch (id) {
	    case DIALOG_ABOUT:
	    	DialogFactory.prepareDialog(dialog);
	    	break;
	    case DIALOG_GET_METADATA:
	    	// The metadata dialog is filled only while showingTrackInfo is set. Each section's
	    	// heading, divider and text are shown together when its field is non-empty and hidden
	    	// together otherwise. A missing title falls back to track_has_no_title.
	    	if (showingTrackInfo) {
	    		if (trackInfoView != null) {
			    	TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
				    	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
				    		titleText.setText(trackInfoTitle);
				    	} else {
				    		final String noTitle = getString(R.string.track_has_no_title);
				    		titleText.setText(noTitle);
				    	}
					}
	
					View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				    View artistSplitter = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeader != null) {
							artistHeader.setVisibility(View.VISIBLE);
						}
				    	if (artistSplitter != null) {
				    		artistSplitter.setVisibility(View.VISIBLE);
				    	}
				    	if (artistText != null) {
				    		artistText.setText(trackInfoArtist);
				    		artistText.setVisibility(View.VISIBLE);
				    	}
				    } else {
				    	if (artistHeader != null) {
				    		artistHeader.setVisibility(View.GONE);
				    	}
				    	if (artistSplitter != null) {
				    		artistSplitter.setVisibility(View.GONE);
				    	}
				    	if (artistText != null) {
				    		artistText.setVisibility(View.GONE);
				    	}
				    }
					
					View albumHeader = trackInfoView.findViewById(R.id.album_heading);
					View albumSplitter = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeader != null) {
							albumHeader.setVisibility(View.VISIBLE);
				    	}
				    	if (albumSplitter != null) {
				    		albumSplitter.setVisibility(View.VISIBLE);
				    	}
				    	if (albumText != null) {
				    		albumText.setText(trackInfoAlbum);
				    		albumText.setVisibility(View.VISIBLE);
				    	}
				    } else {
				    	if (albumHeader != null) {
				    		albumHeader.setVisibility(View.GONE);
				    	}
				    	if (albumSplitter != null) {
				    		albumSplitter.setVisibility(View.GONE);
				    	}
				    	if (albumText != null) {
				    		albumText.setVisibility(View.GONE);
				    	}
				    }
					
					View yearHeader = trackInfoView.findViewById(R.id.year_heading);
					View yearSplitter = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeader != null) {
							yearHeader.setVisibility(View.VISIBLE);
				    	}
				    	if (yearSplitter != null) {
				    		yearSplitter.setVisibility(View.VISIBLE);
				    	}
				    	if (yearText != null) {
				    		yearText.setText(trackInfoYear);
				    		yearText.setVisibility(View.VISIBLE);
				    	}
				    } else {
				    	if (yearHeader != null) {
				    		yearHeader.setVisibility(View.GONE);
				    	}
				    	if (yearSplitter != null) {
				    		yearSplitter.setVisibility(View.GONE);
				    	}
				    	if (yearText != null) {
				    		yearText.setVisibility(View.GONE);
				    	}
				    }
					
					View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastSplitter = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeader != null) {
							shoutcastHeader.setVisibility(View.VISIBLE);
				    	}
				    	if (shoutcastSplitter != null) {
				    		shoutcastSplitter.setVisibility(View.VISIBLE);
				    	}
					    if (shoutcastText != null) {
					    	shoutcastText.setText(trackInfoShoutcast);
					    	shoutcastText.setVisibility(View.VISIBLE);
					    }
					} else {
						if (shoutcastHeader != null) {
							shoutcastHeader.setVisibility(View.GONE);
				    	}
					    if (shoutcastSplitter != null) {
					    	shoutcastSplitter.setVisibility(View.GONE);
					    }
					    if (shoutcastText != null) {
					    	shoutcastText.setVisibility(View.GONE);
					    }
					}
					
					View descHeader = trackInfoView.findViewById(R.id.description_heading);
					View descSplitter = trackInfoView.findViewById(R.id.description_line);
					TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descHeader != null) {
							descHeader.setVisibility(View.VISIBLE);
				    	}
				    	if (descSplitter != null) {
				    		descSplitter.setVisibility(View.VISIBLE);
				    	}
					    if (descText != null) {
					    	descText.setText(trackInfoDescription);
					    	descText.setVisibility(View.VISIBLE);
					    	
					    	final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					    	if (scrollView != null) {
					            // The scroll is posted to the view's queue, so it runs after the
					            // new description text has been laid out.
					            scrollView.post(new PlaylistScrollRunnable(this, scrollView));
							}
					    }
					} else {
						if (descHeader != null) {
							descHeader.setVisibility(View.GONE);
				    	}
					    if (descSplitter != null) {
					    	descSplitter.setVisibility(View.GONE);
					    }
					    if (descText != null) {
					    	descText.setVisibility(View.GONE);
					    }
					}
	    		}
			}
			break;
		// Preparing the progress dialog starts the fetch. A live stream uses MetadataFetchTask
		// unless hasNewHtml reports that the URL matches lastHtml, in which case empty metadata is
		// shown at once. Asset tracks read from an asset file descriptor, and other tracks go
		// through CacheMetadataTask.
		case DIALOG_GET_TRACK_INFO:
			final AudioItem trackItem = trackInfoItem;
			if (trackItem != null) {
				if (trackItem.getTrackType().isLiveStream()) {
					/* Get metadata from the live stream */
					final String requestUrl = trackItem.getUri();
					if (hasNewHtml(requestUrl)) {
						trackInfoItem = trackItem;
						
						final PlaylistLoadListener listener = new PlaylistLoadListener(this, trackItem);
						
						final MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						trackInfoTask = fetchTask;
						fetchTask.execute(trackItem.getUri());
					} else {
						final LoadedTrack loadedTrack = LoadedTrack.empty();
						showTrackInfo(trackItem, loadedTrack);
					}
				} else {
					trackInfoItem = trackItem;

					final PlaylistMetadataListener metaListener = new PlaylistMetadataListener(this, trackItem);
					
					if (trackItem.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(metaListener);
						trackInfoTask = assetTask;
						try {
							final String source = trackItem.getUri();
							// Asset paths are resolved under the playlist folder, or under the
							// fixed folder when there is no playlist; e.g. source a.mp3 becomes
							// folder/a.mp3. An empty root leaves the path as given.
							String assetPath = source;
							final String rootPath = playlist != null ? playlist.getFolder()
									: "Podcast17342/podcast_playlist_292358_295341_17342";
							if (rootPath != null && !"".equals(rootPath)) {
								assetPath = rootPath + "/" + source;
							}
				        	final AssetFileDescriptor afd = getAssets().openFd(assetPath);
				        	assetTask.execute(afd);
				        } catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new PlaylistTrackInfoErrorRunnable(
										Podcast17342.this,
										trackItem));
							}
						}
					} else {
						final CacheMetadataTask cacheTask = new CacheMetadataTask(metaListener);
						trackInfoTask = cacheTask;
						cacheTask.execute(trackItem.getUri());
					}
				}
			} else {
				// A dialog shown without an item posts a toast and reports the case to analytics.
				if (handler != null) {
					handler.post(new PlaylistToastRunnable(this));
				}
				Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
			break;
	    	}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;

		final MenuItem gotoTrackMenu = menu.findItem(R.id.goto_current_track);
		if (gotoTrackMenu != null) {
			boolean playing = false;
			int currTrack = -1;
			if (playlist != null && audioService != null) {
				playing = playlist.isSamePlaylist(audioService.getPlaylist());
				currTrack = playlist.getCurrentIndex();
			}
			// The item is visible only while the service holds this playlist and the playlist has
			// a current index.
			gotoTrackMenu.setVisible(playing && currTrack != -1);
		}
		result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}

    @Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		
		listState = state.getParcelable("listState");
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
	
	final void expandPlaylist()
    {
    	final Intent refreshIntent = new Intent("com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast17342_PlaylistManager.class);
		// Builds a playlist with the folder and modes but no tracks given to the builder, and
		// publishes it in the manager's current-playlist slot. The manager expands it from the
		// resource array ids in the intent, and the result arrives at PlaylistManagerReceiver.
		final Playlist newPlaylist = new PlaylistBuilder(this).setFolder("Podcast17342/podcast_playlist_292358_295341_17342")
				.setExpandMode(ExpandMode.MANUAL)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setDetailActivity("com.mivorio.dev295341.app292358.Podcast17342_Episode")
				.build();

    	if (newPlaylist != null) {
    		Podcast17342_PlaylistManager.setCurrentPlaylist(newPlaylist);
	    	refreshIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast17342_track_files);
			refreshIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast17342_track_titles);
			refreshIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast17342_track_descriptions);
			refreshIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast17342_track_types);
			refreshIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
					"Podcast17342_playlist.json");
			// The same file name as the LOAD request in onCreate is sent, with the
			// save-after-expanding flag set.
			refreshIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(refreshIntent);
	        showRefreshProgress();
    	} else {
    		// If the builder returns null, the user is told and the current playlist is redrawn.
    		Toast.makeText(Podcast17342.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            final ListView lv = getListView();
            refreshList(lv);
        }
    }
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	private void saveListPosition()
	{
		int index = getListView().getFirstVisiblePosition();
        // The first visible row's offset from the top lets setSelectionFromTop restore the same
        // pixel position; e.g. row 12 scrolled 30px up is stored as index 12, top -30.
        View v = getListView().getChildAt(0);
        int top = v == null ? 0 : v.getTop();

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
		        // commit writes the values synchronously, before onPause returns.
		        editor.commit();
			}
		}
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	listState = getListView().onSaveInstanceState();
    	outState.putParcelable("listState", listState);
    	
    	final AudioItem trackInfoItem2 = trackInfoItem;
    	if (trackInfoItem2 != null) {
    		outState.putParcelable("GettingTrackInfo", trackInfoItem2);
    	}
    	outState.putString("LastBad7Html", lastHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read only while the info dialog is showing; otherwise no
    	// TrackInfoScrollY entry is written.
    	if (showingTrackInfo && trackInfoView != null) {
    		View sv = trackInfoView.findViewById(R.id.scrollview);
    		if (sv != null) {
    			trackInfoScrollY = sv.getScrollY();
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
    	outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    	outState.putString("StatusText", statusText);
    }
    
    private void showRefreshProgress()
    {
    	// If the menu is not built yet, progressWhenReady defers the spinner until
    	// onCreateOptionsMenu applies it.
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		progressWhenReady = false;
    	} else {
    		progressWhenReady = true;
    	}
    }

    void setStatusText(final String text)
    {
    	statusText = text;

    	// The title view is looked up on first use and cached. onStop and playTrack set it to
    	// null, so the next call looks it up again.
    	if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
    }
    
    final void hideRefreshProgress()
    {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(null);
    	}
    	progressWhenReady = false;
    }

    final void startAudioService()
    {
    	// Binds with BIND_AUTO_CREATE so the service is created if needed. serviceBinding blocks a
    	// second bind until the connection settles or onStop unbinds.
    	if (!serviceBound && !serviceBinding) {
    		serviceBinding = true;
    		final Intent intent = new Intent("com.mivorio.dev295341.app292358.audio.action.START", null,
    				this, AudioService.class);
    		intent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
    		bindService(intent, audioConnection, BIND_AUTO_CREATE);
    	}
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleTracker.onStart(this);
		 
		ActionBarHelper.refreshTheme(getSupportActionBar(), themeIndex);

		playerMode = PodcastPreferences.getPlayMode(this);

		startAudioService();

		// The cache service uses the same pair of guard flags as startAudioService.
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			bindService(new Intent("com.mivorio.dev295341.app292358.AudioCache.action.START", null,
					Podcast17342.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters it and sets the field to null, so each start and stop cycle registers each
		// receiver once.
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioCacheReceiver = new Podcast17342$AudioCacheServiceReceiver(this);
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
	        audioServiceReceiver = new Podcast17342$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
            	registerReceiver(audioServiceReceiver, intentFilter);
            }
		}

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast17342$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
            	registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
		
        if (playlistReceiver == null) {
			final IntentFilter mgrFilter = new IntentFilter("com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager.broadcast.PLAYLIST_LOADED");
			mgrFilter.addAction("com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			mgrFilter.addAction("com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager.broadcast.PLAYLIST_SAVED");
			mgrFilter.addAction("com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			mgrFilter.addAction("com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager.broadcast.ERROR");
			mgrFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast17342$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, mgrFilter);
			}
		}

        Analytics.trackScreen(this, "Podcast");
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Podcast17342_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Background work, service bindings and receivers are all released here, mirroring
		// onStart.
		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// The adapter drops the cache service as its status source before the cache binding is
		// released.
		final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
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
		
        if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
        
        // setStatusText looks trackTitleView up again, and a null seekBar makes the position
        // receiver skip its updates.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();

		LifecycleTracker.onStop(this);
		Analytics.endSession(this);
	}
	
	@Override
    protected void onUserLeaveHint()
    {
		final AudioService currentService = audioService;
    }
	
	void playTrack(int index)
	{
		if (playlist != null) {
			// The playlist index is set even when no service is bound.
			playlist.setCurrentIndex(index);
		}
		// The track is read from the list adapter at the same index, so index must be a valid row
		// of an adapter that is already attached.
		AudioItem track = ((AudioItem)getListAdapter().getItem(index));
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setActive(true);
			final Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
					Podcast17342.this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX", index);
			// The cache service's saved position is sent as SEEK_TO when it is 0 or more; a
			// negative value sends no seek.
			if (audioCacheService != null) {
				final int seekPosition = audioCacheService.getPosition(track.getUri());
				if (seekPosition >= 0) {
					serviceIntent.putExtra("com.mivorio.dev295341.app292358.extra.SEEK_TO", seekPosition);
				}
			}
			startService(serviceIntent);
			trackTitleView = null;
			
			// If the service is not bound, the same play intent is used to bind it.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Show a screen of track information, such as an ID3 tag.
	 *
	 * @param trackItem The track the information belongs to.
	 * @param loadedTrack Extra information loaded from the track (field values).
	 */
	void showTrackInfo(AudioItem trackItem, LoadedTrack loadedTrack)
	{
		// The pending fetch is cleared first, so a later instance save no longer records it. The
		// display is then posted to the handler created with the activity.
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			handler.post(new PlaylistTrackInfoRunnable(
					Podcast17342.this, trackItem, loadedTrack));
		}
	}
	
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		// Applies the mode to the service and the playlist and stores it under REPEAT_MODE in the
		// preferences file that onClick's repeat cycle reads. A null or empty message, as the
		// options menu passes, shows no toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev295341.app292358.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		// Show toast if a message exists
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
	
	boolean hasNewHtml(String url)
	{
		boolean hasData = false;
		// True for any non-null URL that differs from lastHtml; e.g. while lastHtml is null, every
		// stream URL counts as new.
		hasData = url != null && !url.equals(lastHtml);
		return hasData ;
	}
	
	final void savePlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager.action.SAVE", null,
                this, Podcast17342_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
				"Podcast17342_playlist.json");
		// The playlist travels through the manager's static slot, and the intent carries only the
		// file name.
		Podcast17342_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private Intent createShareIntent()
	{
    	String headline = "";  		

    	// A prepared service is preferred: its now-playing text, unless it equals the no_track
    	// string, followed by the playing item's URI. Without one, the playlist's current track is
    	// described. When both give nothing, the activity title is used.
    	if (audioService != null && audioService.isPrepared()) {
    		
    		final String nowPlayingText = audioService.getNowPlayingText();
    		if (nowPlayingText != null && nowPlayingText.length() > 0 &&
    				!nowPlayingText.equals(getString(R.string.no_track))) {
				headline = getString(R.string.listening_to, nowPlayingText);
   			}

    		final AudioItem playingItem = audioService.getCurrentItem();
    		if (playingItem != null) {
    			if (headline.length() > 0) {
    				headline += " ";
    			}
    			headline += playingItem.getUri();
    		}
    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
   			final AudioItem currentTrack = playlist.getCurrentItem();
   			headline = describeItem(currentTrack);
   		}

    	if (headline.length() == 0) {
    		headline = getString(R.string.listening_to, ActionBarHelper.getActivityTitle(this, themeIndex));
    	}

    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, headline);
    	
    	return sendIntent;
	}
}
