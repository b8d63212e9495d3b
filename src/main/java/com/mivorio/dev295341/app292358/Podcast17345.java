/*
 * Shows one podcast's episode list and drives playback, downloads and track info through bound
 * services. onCreate gets the playlist in one of two ways: it asks the playlist manager service to
 * load or expand it, with the answer arriving through the PlaylistManager receiver, or it builds
 * it from resource arrays. onStart binds the audio and cache services and registers four
 * receivers, and onStop undoes each step. The playlist, audioService and audioCacheService fields
 * are shared state that the receivers and nested connection classes write directly. Context menu
 * entries carry their action as the group id and the list row as the item id.
 */
package com.mivorio.dev295341.app292358;

import android.os.IBinder;
import android.content.DialogInterface;
import android.content.ComponentName;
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

public class Podcast17345 extends SherlockListActivity implements View.OnClickListener, CacheSyncHost {
	
    /**
     * Static switch that gates the download entries of the context menu. The audio service
     * connection also passes it to setActive.
     */
    private static boolean downloadOptionsEnabled = true;
	
	/**
	 * Ids for showDialog. onCreateDialog builds the dialog for each id and onPrepareDialog fills
	 * it.
	 */
	private static final int DIALOG_ERROR = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * URI of the last live stream whose metadata fetch failed with code -1 or -3. MetadataCallback
	 * writes it, and it is saved across recreation under LAST_BAD_HTML.
	 */
	volatile String lastBadHtml;
	
	private static ResourceLookup resourceHelper = new ResourceLookup();
	/**
	 * Item whose track info is being fetched. It is non-null only from the context menu choice
	 * until the fetch ends, and it is saved across recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch, kept so the progress dialog's cancel listener or onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's content. onSaveInstanceState saves it and
	 * ScrollRestoreRunnable reapplies it.
	 */
	int trackInfoScrollY;
	
	private View trackInfoView;
	
	/**
	 * List scroll state from the saved bundle, held from onRestoreInstanceState until onResume
	 * applies it.
	 */
	private Parcelable listState;
	
	private String statusText;
	/**
	 * True when a spinner was requested before the refresh menu item existed. onCreateOptionsMenu
	 * then shows it.
	 */
	private boolean refreshInProgress;
	/**
	 * True for expandable playlists. It decides whether onCreateOptionsMenu keeps the refresh
	 * item.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	private boolean playlistExpandable;
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so each pair must use
	 * the same constant.
	 */
	private static final String STATUS_TEXT = "StatusText";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SHOW_REFRESH_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	
	/**
	 * -1 until onCreate resolves the theme index. A value that is already set is kept.
	 */
	int theme = -1;
	/**
	 * Shared with the receivers and connection classes, which replace it when a loaded, expanded
	 * or service-held playlist arrives.
	 */
	Playlist playlist;
	AudioService audioService;
	private ServiceConnection audioServiceConnection = new AudioServiceConnection( this );
	private Podcast17345$AudioServiceReceiver audioServiceReceiver;
	private PlayMode playerType = PlayMode.STREAM;
	private boolean retainingInstance;
	private Toast toast = null;
	/**
	 * serviceBound and serviceBinding together keep binds single. The binding flag covers the time
	 * between bindService and onServiceConnected.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	boolean backPressed = false;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = false;
	/**
	 * When true, populateList, or the service connection through it, tries once to start playback.
	 * onCreate clears it.
	 */
	boolean restorePending;
	private ImageView backgroundImage;
	private int displayRotation = -1;
	/**
	 * Added to list rows to get playlist indices for the context menu and item clicks.
	 */
	private int listOffset;
	SeekBar progressSeekBar;
	TextView timeCurrentView;
	private TextView trackTitleView;
	private final Handler mainHandler = new Handler();
	
	private ServiceConnection audioCacheConnection = new AudioCacheConnection( this );
	private boolean audioCacheBinding;
	AudioCacheService audioCacheService;
	boolean audioCacheBound;
	private Podcast17345$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast17345$SetRingtoneReceiver setRingtoneReceiver;
	private Podcast17345$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Sync task started by the LOADED cache broadcast and cancelled in onStop.
	 */
	CacheStateSyncTask cacheLoader;
	CacheSource cacheSource;

	private ProgressTimer positionUpdater = new ProgressTimer( new PositionListener( this ) );
	
	/**
	 * Seek bar updater. UpdateRunnable reposts this same instance while playback runs.
	 */
	Runnable updateRunnable = new UpdateRunnable( this );
	
	/**
	 * Asks SetRingtoneService to install the item at position as the given ringtone type, passing
	 * the item, the playlist folder and the type. Each failed precondition ends in its own toast
	 * instead: external storage not mounted, no playlist, an index outside the playlist, or a live
	 * stream.
	 */
	private void setRingtone( final int position, final int ringtoneType ) {
		if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			final Playlist playlist = this.playlist;
			if( playlist != null ) {
	    		final AudioItem item = playlist.isValidIndex( position ) ? playlist.getItem( position ) : null;
	    		
	    		if( item != null ) {
	    			if( ! item.getTrackType().isLiveStream() ) {
	    				final TelephonyManager telephonyManager = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
	    				// Only a reported phone type of NONE counts as having no cell radio. When
	    				// no TelephonyManager is returned, the device is treated as cellular, so
	    				// TYPE_RINGTONE stays allowed.
	    				final boolean isCellNetwork = ( telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) ? false : true;
	
	    				// we can only set regular ringtones when on mobile network
	    				if( isCellNetwork || ringtoneType != RingtoneManager.TYPE_RINGTONE ) {
	    					final Intent serviceIntent = new Intent( this, SetRingtoneService.class );
	    					serviceIntent.putExtra( "com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_ITEM", item );
	    					serviceIntent.putExtra( "com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder() );
	    					serviceIntent.putExtra( "com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
	    					startService( serviceIntent );
	    				} else {
	    					Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
	    				}
	    			} else {
	    				Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
	    			}
	    		} else {
	    			Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();	    			        
	    		}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();	    			        
			}
		} else {
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();        
		}
	}
	
    /**
     * Maps a RingtoneManager type to the display string used in the toasts. Any other type throws
     * IllegalArgumentException, so callers must pass only the three types handled.
     */
    private String getRingtoneTypeName( final int ringtoneType ) {
    	String name;
    	switch( ringtoneType ) {
    	case RingtoneManager.TYPE_RINGTONE:
    		name = getString( R.string.ringtone );
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		name = getString( R.string.notification_sound );
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		name = getString( R.string.alarm_sound );
    		break;
    	default:
    		throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
    	}
    	return name;
    }
    
	@Override
	protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed( this );
		
		super.onBackPressed();
	}

	/**
	 * Binds the playlist to the list. The first call creates a PlaylistAdapter over playlist and
	 * the cache service; later calls swap the playlist into the existing adapter and attach the
	 * cache service once it is bound. The list position saved by saveListPosition is then
	 * restored.
	 */
	void populateList( final ListView listView ) {
		
		if( listView != null ) {
			if( getListAdapter() == null ) {
				final PlaylistAdapter adapter = new PlaylistAdapter( this, playlist, audioCacheService, R.layout.podcast_list_row_podcast17345 );
				setListAdapter( adapter );
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if( adapter != null ) {
					adapter.setPlaylist( playlist );
					if( audioCacheService != null ) {
						adapter.setStatusSource( audioCacheService );
					}
				}
			}
			
			// listIndex and listTop default to 0, so a first run starts at the top.
			// saveListPosition writes both in onPause and before a refresh.
			final SharedPreferences prefs = getPreferences( MODE_PRIVATE ); 
	        if( prefs != null ) {
				final int listIndex = prefs.getInt( "listIndex" , 0 );
				final int listTop = prefs.getInt( "listTop" , 0 );
				getListView().setSelectionFromTop( listIndex, listTop );
	        }
	        
			// A pending restore starts track 0 only when the service is stopped, or is paused on a
			// different playlist, so playback of this playlist is not restarted. The flag is
			// cleared either way, so this runs at most once.
			if( restorePending && playlist != null && audioService != null ) {
				
				final boolean currentPlaylistIsPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
				
				if( audioService.isStopped()  ||
					( audioService.isPaused() && ! currentPlaylistIsPlaying ) ) {
					playTrack( 0 );
				}
				
				restorePending = false;
			}
		}
		
	}
	
	/**
	 * Handles the transport and mode buttons by view id. Playback commands go to AudioService as
	 * intents built from the bound service's action names and class, so nothing is sent while
	 * audioService is null.
	 */
	@Override
	public void onClick( final View v ) {
		
		if( v != null ) {
			final int id = v.getId();
			if( id == R.id.play ) {
		    	// Play hands this playlist to the service first, then starts at the playlist's
		    	// current index, or 0 when there is no playlist.
		    	if( audioService != null ) {
		    		audioService.setPlaylist( playlist );
		    		audioService.refreshPlaylist();

		    		final Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
		    		intent.putExtra( "com.mivorio.dev295341.app292358.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
		    		intent.putExtra( "com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2 );
		    		startService( intent );
					Analytics.sendEvent( "Podcast", "Play", "Podcast17345" );
		    	}
			} else if( id == R.id.pause ) {
		    	if( audioService != null ) {
		    		startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
		    	}
			} else if( id == R.id.stop ) {
		    	if( audioService != null ) {
		    		startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
		    	}
			} else if( id == R.id.prev ) {
				// When the service does not hold this playlist, previous and next only move the
				// playlist's own cursor and redraw the rows; nothing starts playing.
				final boolean currentPlaylistIsPlaying = isCurrentPlaylistPlaying();
		    	if( currentPlaylistIsPlaying ) {
		    		startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
				} else if( playlist != null ) {
		    		playlist.previous();
		    		final BaseAdapter adapter = (BaseAdapter)getListAdapter();
		    		if( adapter != null ) {
			    		adapter.notifyDataSetChanged();
		    		}
	    		}  else {
	    			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
	    		}
	    	} else if( id == R.id.next ) {
	    		final boolean currentPlaylistIsPlaying = isCurrentPlaylistPlaying();
		    	if( currentPlaylistIsPlaying  ) {
		    		startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
				} else if( playlist != null ) {
		    		playlist.next( TrackAdvance.MANUAL );
		    		final BaseAdapter adapter = (BaseAdapter)getListAdapter();
		    		if( adapter != null ) {
			    		adapter.notifyDataSetChanged();
		    		}
	    		}  else {
	    			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
	    		}
	    	} else if( id == R.id.indicator_shuffle_box ) {
	    		final ShuffleMode currentShuffleMode = getPlaybackOrder();
		    	final ShuffleMode newShuffleMode = 
		    		currentShuffleMode == ShuffleMode.SEQUENTIAL ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
		    	String statusMsg;
		    	if( newShuffleMode == ShuffleMode.SEQUENTIAL ) {
	    			statusMsg = getString( R.string.audio_shuffle_is_off );
	    		} else {
	    			statusMsg = getString( R.string.audio_shuffle_is_on );
	    		}
	    	} else if( id == R.id.indicator_repeat_box ) {
	    		// The repeat button reads the mode stored by setRepeatMode and cycles OFF to
	    		// ONE_TRACK to ALL_TRACKS and back to OFF. A missing preference counts as OFF; for
	    		// example, a stored ALL_TRACKS becomes OFF and shows the repeat-off toast.
	    		final RepeatMode currentRepeatMode = RepeatMode.valueOf( getSharedPreferences( "com.mivorio.dev295341.app292358.SoundBoardActivity", MODE_PRIVATE ).getString( "REPEAT_MODE", RepeatMode.OFF.name() ) );
		    	String statusMsg = null;
		    	switch( currentRepeatMode ) {
		    	case OFF:
		    		statusMsg = getString( R.string.repeating_current_song );
		    		setRepeatMode( RepeatMode.ONE_TRACK, statusMsg );
		    		break;
		    	case ONE_TRACK:
		    		statusMsg = getString( R.string.repeating_all_songs );
		    		setRepeatMode( RepeatMode.ALL_TRACKS, statusMsg );
		    		break;
		    	case ALL_TRACKS:
		    		statusMsg = getString( R.string.repeat_is_off );
		    		setRepeatMode( RepeatMode.OFF, statusMsg );
		    		break;
		    	default:
		    	}
			}
		}
	}

	/**
	 * Runs a context menu choice. The item id is the list row set in onCreateContextMenu, and the
	 * group id selects the action. An id of -1 and any unknown group go to the superclass. A known
	 * group reports handled even when its checks stop it from acting.
	 */
	@Override
	public boolean onContextItemSelected( final android.view.MenuItem item ) {
		
		boolean handled = false;
		
		final int id = item.getItemId();
		if( id != -1 ) {
			// The row is shifted by listOffset to get the playlist index, the same mapping
			// onCreateContextMenu uses for its header and checks.
			final int position = id + listOffset;
			
			switch( item.getGroupId() ) {
			case 1:
				// set ringtone
				if( this.ringtoneMenuEnabled ) {
					setRingtone( position, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			case 2:
				// set notification
				if( this.notificationMenuEnabled ) {
					setRingtone( position, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			case 3:
				// set alarm
				if( this.alarmMenuEnabled ) {
					setRingtone( position, RingtoneManager.TYPE_ALARM );
				}
				break;
			case 4:
				if( this.shareMenuEnabled ) {
					Intent shareIntent = null;
					
					final Playlist playlist = this.playlist;
					if( playlist != null ) {
			    		final AudioItem item16 = playlist.getItem( position );
			    		
			    		if( item16 != null ) {
							// The shared text is built by describeTrack from the item's tags and
							// URI and sent as a plain-text ACTION_SEND.
							String description = describeTrack( item16 );
							
							if( description.length() == 0 ) {
								description = getString( R.string.listening_to, ActionBarHelper.getActivityTitle( this, this.theme ) );
							}
				
							shareIntent = new Intent( Intent.ACTION_SEND );
							shareIntent.setType( "text/plain" );
							shareIntent.putExtra( Intent.EXTRA_TEXT, description );
			    		} else {
			    			Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();	    			        
			    		}
					} else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();	    			        
					}
					
					if( shareIntent != null ) {
						startActivity( shareIntent );
					}
				}
				break;
			case 6:
				// show track info
				final Playlist playlist16 = this.playlist;
				if( playlist16 != null ) {
		    		final AudioItem item16 = playlist16.getItem( position );
		    		
		    		if( item16 != null ) {
		    			item16.getTrackType().isLiveStream();
		    			
		    			// Stores the item for onPrepareDialog, which starts the matching fetch
		    			// when the progress dialog is prepared.
		    			trackInfoItem = item16;
		    			showDialog( DIALOG_GETTING_TRACK_INFO );
		    		} 
				} 
				break;
			case 11:
				if( playlist != null ) {
		    		final AudioItem item11 = playlist.getItem( position );
		    		
		    		if( item11 != null ) {
		    			// Only remote, non-live items can be downloaded. With the cache service
		    			// bound, the download is requested directly. Otherwise a DOWNLOAD intent
		    			// with AUTOPLAY true starts the service, and its DOWNLOADED or
		    			// ALREADY_IN_CACHE broadcast makes AudioCacheServiceReceiver play the
		    			// track.
		    			if( item11.isRemote() && ! item11.getTrackType().isLiveStream() ) {
			    			if( audioCacheService != null ) {
			    				audioCacheService.download( item11.getUri(), false, true );
			    			} else {
		    					final Intent downloadIntent = new Intent( "com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, 
		    						getApplicationContext(), AudioCacheService.class );
		    					downloadIntent.putExtra( "com.mivorio.dev295341.app292358.extra.FROM_URI", item11.getUri() );
				    			downloadIntent.putExtra( "com.mivorio.dev295341.app292358.extra.AUTOPLAY", true );
		    					startService( downloadIntent );
			    			}
			    			
							Analytics.sendEvent( "Podcast", "Play", "Podcast17345" );
		    			}
		    		} 
				} 
				break;
			case 12:
				if( playlist != null ) {
		    		final AudioItem item12 = playlist.getItem( position );
		    		
		    		if( item12 != null ) {
		    			if( item12.isRemote() && ! item12.getTrackType().isLiveStream() ) {
			    			if( audioCacheService != null ) {
			    				// Same as download-and-play except that download gets false as its
			    				// third argument and the intent carries AUTOPLAY false, so the
			    				// finished download is not played.
			    				audioCacheService.download( item12.getUri(), false, false );
			    			} else {
		    					final Intent downloadIntent = new Intent( "com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null, 
		    						getApplicationContext(), AudioCacheService.class );
		    					downloadIntent.putExtra( "com.mivorio.dev295341.app292358.extra.FROM_URI", item12.getUri() );
				    			downloadIntent.putExtra( "com.mivorio.dev295341.app292358.extra.AUTOPLAY", false );
		    					startService( downloadIntent );
			    			}
		    			}
		    		} 
				} 
				break;
			case 13:
				// Cancelling needs the bound cache service. Without it the choice is still
				// reported as handled but does nothing.
				if( playlist != null && audioCacheService != null ) {
		    		final AudioItem item13 = playlist.getItem( position );
		    		
		    		if( item13 != null ) {
		    			audioCacheService.cancelDownload( item13.getUri() );
		    		}
				} 
				break;
			case 14:
				playTrack( position );
				
				Analytics.sendEvent( "Podcast", "Play", "Podcast17345" );
				break;
			case 15:
				playTrack( position );
				
				Analytics.sendEvent( "Podcast", "Play", "Podcast17345" );
				break;
			case 16:
		    	// Pause and stop act only when the chosen row is the current track of the playlist
		    	// the service holds. The service is refreshed and made active before the intent is
		    	// sent.
		    	if( audioService != null && playlist != null ) {
		    		final boolean currentPlaylistIsPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
		    		
		    		boolean selectedTrackIsPlaying;
		        	if( currentPlaylistIsPlaying ) {
		        		selectedTrackIsPlaying = playlist.isCurrentIndex( position );
		        	} else {
		        		selectedTrackIsPlaying = false;
		        	}
		        	
		        	// pause track
		        	if( selectedTrackIsPlaying ) {
		        		audioService.refreshPlaylist();
		        		audioService.setActive( true );
		        		startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
		        	}
		    	}
				break;
			case 17:
		    	if( audioService != null && playlist != null ) {
		    		final boolean currentPlaylistIsPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
		    		boolean selectedTrackIsPlaying;
		        	if( currentPlaylistIsPlaying ) {
		        		selectedTrackIsPlaying = playlist.isCurrentIndex( position );
		        	} else {
		        		selectedTrackIsPlaying = false;
		        	}
		        	
		        	// stop track
		        	if( selectedTrackIsPlaying ) {
		        		audioService.refreshPlaylist();
		        		audioService.setActive( true );
		        		startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
		        	}
		    	}
				break;
			case 18:
		    	if( audioService != null && playlist != null ) {
		    		final boolean currentPlaylistIsPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
		    		
		    		boolean selectedTrackIsPlaying;
		        	if( currentPlaylistIsPlaying ) {
		        		selectedTrackIsPlaying = playlist.isCurrentIndex( position );
		        	} else {
		        		selectedTrackIsPlaying = false;
		        	}
		        	
		        	// For a playing row, rewind seeks the service to 0 and also resets the cache
		        	// service's saved position for the URI to 0, which playTrack would otherwise
		        	// pass as SEEK_TO. For any other row only the saved position is reset. The
		        	// list redraws only when something changed.
		        	boolean updated = false;
		        	if( selectedTrackIsPlaying ) {
		        		
		        		audioService.refreshPlaylist();
		        		audioService.setActive( true );

		        		audioService.seekTo( 0 );
		        		
		        		if( audioCacheService != null ) {
			        		audioCacheService.setPosition( playlist.getUri( position ), 0 );
		        		}
		        		
		        		updated = true;
		        	} else if( audioCacheService != null ) {        
		        		audioCacheService.setPosition( playlist.getUri( position ), 0 );
		        		updated = true;
		        	}
		    		
		    		if( updated ) {
			    		final BaseAdapter adapter = (BaseAdapter)getListAdapter();
			    		if( adapter != null ) {
				    		adapter.notifyDataSetChanged();
			    		}
		    		}
		    		
		    	}
				break;
			case 19:
				if( playlist != null ) {
		    		final AudioItem item19 = playlist.getItem( position );
		    		
		    		if( item19 != null ) {
		    			if( audioCacheService != null ) {
		    				// Deletion goes through the bound cache service or a DELETE intent.
		    				// The resulting DELETED broadcast shows a toast if the URI is in this
		    				// playlist.
		    				audioCacheService.delete( item19.getUri() );
		    			} else {
			    			final Intent removeIntent = new Intent( "com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
							removeIntent.putExtra( "com.mivorio.dev295341.app292358.extra.FROM_URI", item19.getUri() );
			    			startService( removeIntent );
		    			}
		    		}
				}
				break;
			default:
				return super.onContextItemSelected( item );
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected( item );
		}
		
		return handled;
	}

	/**
	 * True for a non-null URI other than the last one whose stream metadata fetch failed with -1
	 * or -3. A null URI gives false, so such a live item gets the empty info.
	 */
	private boolean isDifferentHtml( final String newHtml ) {
		return newHtml != null && ! newHtml.equals( lastBadHtml );
	}
	
	/**
	 * True only when the cache service is bound, the URI is non-empty, and the cache path it maps
	 * to exists as a file.
	 */
	public boolean cachedFileExists( final String uri ) {
		return audioCacheService != null && uri != null && uri.length() > 0 && new File( audioCacheService.getCachedFilePath( uri ) ).exists();
	}
	
    /**
     * Builds share text for an item: the title, then artist, album and a formatted date in
     * parentheses, each only if non-empty, then a space and the URI. With no title it uses the URI
     * alone. For example, title T with artist A and no album or date gives T (A) followed by the
     * URI, which is then passed through the listening_to string.
     */
    private String describeTrack( final AudioItem audioItem ) {  
        String track = "";

        if( audioItem != null ) {
            final String title = audioItem.getTitle();
            if( title != null && title.length() > 0 ) {
                final String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getDate();
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;

                track = title;
                if( haveArtist || haveAlbum || haveYear ) {
                    track += " (";
                    if( haveArtist ) {
                        track += artist;

                        if( haveAlbum ) {
                            track += ", " + album;
                        } 
                        if( haveYear ) {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date in the device's locale.
                            track += ", " + DateUtils.formatDateTime( this, DateParser.parse( year ).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                        }
                    } else if( haveAlbum ) {
                        track += album;
                        if( haveYear ) {
                            track += ", " + DateUtils.formatDateTime( this, DateParser.parse( year ).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                        }
                    } else if( haveYear ) {
                        track += DateUtils.formatDateTime( this, DateParser.parse( year ).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                    }
                    track += ")";
                }
                if( track.length() > 0 ) {
                    track += " ";
                }
                track += audioItem.getUri();
            } else {
            	final String uri = audioItem.getUri();
            	if( uri != null && uri.length() > 0 ) {
            		track = audioItem.getUri();
            	}
            }
        }

        return getString( R.string.listening_to, track );
    }
    
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		
		// The saved bundle is read before the playlist request, so that showingTrackInfo and
		// trackInfoItem can lower the playlist's maximum age below.
		super.onCreate( savedInstanceState );

		setContentView( R.layout.audio_list );
		
		Analytics.init( this );

		if( this.theme == -1 ) {
			this.theme = ActionBarHelper.getThemeIndex( this );
		}

		final ActionBar actionBar = getSupportActionBar();
		if( actionBar != null ) {
			ActionBarHelper.setHomeButton( actionBar, false, resourceHelper.getDrawableId( this, "button_grid" ) );
			ActionBarHelper.applyTheme( this, actionBar, this.theme );
		}

		final ListView listView = getListView();
		registerForContextMenu( listView );
		
		backgroundImage = (ImageView)findViewById( R.id.background_image );
		if( backgroundImage != null ) {
			BackgroundImageLoader.loadImage( backgroundImage, getResources(), R.drawable.podcast17345_background_image );
		}
		
		final View backgroundFrosting = findViewById( R.id.background_frosting );
		if( backgroundFrosting != null ) {
			backgroundFrosting.setBackgroundColor( 0x7f333333 );
		}
		
		// Restores the track info state and the refresh flags. A saved status text is shown in the
		// title view again right away.
		if( savedInstanceState != null ) {
			
			showingTrackInfo = savedInstanceState.getBoolean( SHOWING_TRACK_INFO );
			lastBadHtml = savedInstanceState.getString( LAST_BAD_HTML );
			
			final String lastBadHtmlMessage = "got mLastBad7Html: " + lastBadHtml;
			
			trackInfoItem = savedInstanceState.getParcelable( GETTING_TRACK_INFO );
			trackInfoTitle = savedInstanceState.getString( TRACK_INFO_TITLE );
			trackInfoAlbum = savedInstanceState.getString( TRACK_INFO_ALBUM );
			trackInfoArtist = savedInstanceState.getString( TRACK_INFO_ARTIST );
			trackInfoYear = savedInstanceState.getString( TRACK_INFO_YEAR );
			trackInfoShoutcast = savedInstanceState.getString( TRACK_INFO_SHOUTCAST );
			trackInfoDescription = savedInstanceState.getString( TRACK_INFO_DESCRIPTION );
			trackInfoScrollY = savedInstanceState.getInt( TRACK_INFO_SCROLL_Y, 0 );
			
            statusText = savedInstanceState.getString( STATUS_TEXT );
            if( statusText != null ) {
            	setTitleText( statusText );
            }
            
            refreshInProgress = savedInstanceState.getBoolean( SHOW_REFRESH_WHEN_ACTION_READY );
            needRefreshAction = savedInstanceState.getBoolean( NEED_REFRESH_ACTION );
            playlistExpandable = savedInstanceState.getBoolean( PLAYLIST_EXPANDABLE );
		}
		
		restorePending = false;
		
		// If the playlist manager is already loading, its broadcast will deliver the playlist. In
		// that case no new request is made and only the refresh state is worked out.
		final boolean fetchPlaylist = ! Podcast17345_PlaylistManager.isLoading( this );
		
		if( fetchPlaylist ) {
            // An expandable playlist is loaded asynchronously from the JSON file by the manager
            // service and arrives through PlaylistManagerReceiver. A fixed playlist is built here
            // from the resource arrays and shown at once.
            final boolean expandable = Playlist.isExpandable( this, R.array.Podcast17345_track_types, R.array.Podcast17345_track_files );
            playlistExpandable = expandable;
            final Intent getPlaylistIntent;
            if( playlistExpandable ) {
            	needRefreshAction = true;
            	// one day, unless track info is being shown
            	final long maxAgeMillis = 
            		showingTrackInfo || trackInfoItem != null ? 0L : 86400000L;
        		getPlaylistIntent = 
        			new Intent( "com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.action.LOAD", null, this, Podcast17345_PlaylistManager.class );
        		getPlaylistIntent.putExtra( "com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17345_playlist.json" );
        		// 86400000 ms is 24 × 60 × 60 × 1000.
        		getPlaylistIntent.putExtra( "com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
            } else {
    			final PlaylistBuilder playlistBuilder = new PlaylistBuilder( this );
				playlist = playlistBuilder.setFolder( "Podcast17345/podcast_playlist_292358_295341_17345" )
	    			.setTracks(
						this,
						R.array.Podcast17345_track_files,
						R.array.Podcast17345_track_titles,
						R.array.Podcast17345_track_descriptions,
						R.array.Podcast17345_track_types )
	    			.setExpandMode( ExpandMode.MANUAL )
	    			.setShuffleMode( getPlaybackOrder() )
	    			.setRepeatMode( RepeatMode.OFF )
	    			.setDetailActivity( "com.mivorio.dev295341.app292358.Podcast17345_Episode" )
	    			.build();
	
    			populateList( listView );
            	getPlaylistIntent = null;
            }
            
            if( getPlaylistIntent != null ) {
            	startService( getPlaylistIntent );
            }
		} else {
			// Without a saved bundle the refresh flags are recomputed from the resource arrays.
			// With one, they keep the values restored above.
			if( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this, R.array.Podcast17345_track_types, R.array.Podcast17345_track_files );
				needRefreshAction = playlistExpandable;
			}
			// A running expansion gets its spinner back. If the menu is not built yet,
			// showRefreshProgress defers it through refreshInProgress.
			if( Podcast17345_PlaylistManager.isExpanding( this ) ) {
				showRefreshProgress();
			}
		}
		
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LifecycleTracker.setupLayout( this, (LinearLayout)findViewById( R.id.contentLayout ) );
		
		BannerHelper.setup( this );

		final Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if( display != null ) {
			this.displayRotation = display.getRotation();
		}
		
	}
    
    /**
     * Builds the long-press menu for one row from its cache status and playback state. Each
     * entry's group id is the action read by onContextItemSelected, and its item id is the
     * unshifted row. Nothing is added for an index outside the playlist.
     */
    @Override
    public void onCreateContextMenu( final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo ) {
    	
    	super.onCreateContextMenu( menu, v, menuInfo );
    	
    	final AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
    	
    	final int position = adapterMenuInfo.position + this.listOffset;
		
		final Playlist playlist = this.playlist;
		if( playlist != null && playlist.isValidIndex( position ) ) {
			final AudioItem item = playlist.getItem( position );
			if( item != null ) {
				menu.setHeaderTitle( item.getTitle() );
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			
			if( audioCacheService != null ) {
				
				// This branch covers remote, non-live items not yet cached: the download, cancel,
				// stream, pause, stop and rewind entries depend on the cache status. For example,
				// an item in DOWNLOADING state gets cancel but neither download nor stream.
				if( item != null && item.isRemote() && 
					! item.isLiveStream() && ! audioCacheService.isCached( item.getUri() ) ) {
	    			
					if( Podcast17345.downloadOptionsEnabled ) {
		    			final String url = item.getUri();
		    			
		    			final boolean show;
		    			if( audioCacheService != null ) {
		    				final CacheStatus status = audioCacheService.getStatus( url );
		    				// Download entries are hidden once the URI is queued, downloading,
		    				// downloaded or playing. Download-and-play is also hidden while the
		    				// URI is streaming.
		    				show = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
		    			} else {
		    				show = false;
		    			}
		    			
		    			if( show ) {
							// if streaming, don't show option
							if( audioCacheService.getStatus( item.getUri() ) != CacheStatus.STREAMING ) {
				    			menu.add( 11, adapterMenuInfo.position, 0, R.string.audio_context_menu_download_and_play );
							}			
			    			menu.add( 12, adapterMenuInfo.position, 0, R.string.audio_context_menu_download );
		    			}
					}
	
	    			// download running
					final String url = item.getUri();
					final boolean isRunning = audioCacheService != null ? audioCacheService.getStatus( url ) == CacheStatus.DOWNLOADING : false;
	    			if( isRunning ) {
						// option to cancel
						menu.add( 13, adapterMenuInfo.position, 0, R.string.audio_context_menu_cancel_download );
	    			}
	    			
	    			boolean showStream;
	    			final String uri = item.getUri();
	    			if( audioCacheService != null ) {
	    				final CacheStatus status = audioCacheService.getStatus( uri );
	    				// Stream is offered unless the URI is already streaming, downloading,
	    				// downloaded or playing.
	    				showStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
	    			} else {
	    				showStream = false;
	    			}
	    			if( showStream ) {
						menu.add( 14, adapterMenuInfo.position, 0, R.string.audio_context_menu_stream );
	    			}
	    			
	    			// The row counts as playing only if the service holds this same playlist and
	    			// the playlist's current index is this row.
	    			final boolean isPlayingThisFile = this.audioService != null
	    				&& playlist.isSamePlaylist( this.audioService.getPlaylist() ) && playlist.isCurrentIndex( position );
			    	
			    	if( isPlayingThisFile && this.audioService.isPlaying() ) {
						menu.add( 16, adapterMenuInfo.position, 0, R.string.audio_context_menu_pause );
			    	}

			    	if( isPlayingThisFile && ( this.audioService.isPlaying() || this.audioService.isPaused() ) ) {
						menu.add( 17, adapterMenuInfo.position, 0, R.string.audio_context_menu_stop );

						final boolean hasPositionData = this.audioService != null && this.audioService.getPosition() > 0;
						if( hasPositionData ) {
				    		menu.add( 18, adapterMenuInfo.position, 0, R.string.audio_context_menu_rewind );
						}
			    	} else {
						// For a row that is not active, rewind is offered when the cache service
						// holds a saved position above 0 for its URI.
						if( audioCacheService.getPosition( item.getUri() ) > 0 ) {
							menu.add( 18, adapterMenuInfo.position, 0, R.string.audio_context_menu_rewind );
						}
			    	}
				} else {
	    			// Local, live or already cached items: play, pause, stop and rewind follow the
	    			// playlist's PlayerState, and a cached item can also be deleted.
	    			boolean showPlay = false;
			    	boolean showPause = false;
			    	boolean showStop = false;
					boolean showRewind = false;
	    			final boolean isPlayingThisFile = this.audioService != null
	    				&& playlist.isSamePlaylist( this.audioService.getPlaylist() ) && playlist.isCurrentIndex( position );
	    			final PlayerState playerState = playlist.getPlayerState();
			    	
			    	// Play is hidden only while this row is the one playing. Pause shows while
			    	// playing or preparing, and stop shows in any state except Stopped.
			    	if( ! isPlayingThisFile || playerState != PlayerState.Playing ) {
			    		showPlay = true;
			    	}
			    	if( isPlayingThisFile ) {
				    	if( playerState == PlayerState.Playing || playerState == PlayerState.Preparing ) {
			    			showPause = true;
				    	} 
			
				    	if( playerState != PlayerState.Stopped ) {
			        		showStop = true;
				    	} 
				    	
				    	final boolean hasPositionData = this.audioService != null && this.audioService.getPosition() > 0;
				    	if( hasPositionData ) {
		    				showRewind = true;
				    	} 
			    	} else {
						if( audioCacheService.getPosition( item.getUri() ) > 0 ) {
							showRewind = true;
						}
			    	}
					
					if( showPlay ) {
						menu.add( 15, adapterMenuInfo.position, 0, R.string.audio_context_menu_play );
					}
	
					if( showPause ) {
						menu.add( 16, adapterMenuInfo.position, 0, R.string.audio_context_menu_pause );
					}
			    	
					if( showStop ) {
						menu.add( 17, adapterMenuInfo.position, 0, R.string.audio_context_menu_stop );
					}
			    	
					if( showRewind ) {
						menu.add( 18, adapterMenuInfo.position, 0, R.string.audio_context_menu_rewind );
					}
	
					if( item != null && audioCacheService.isCached( item.getUri() ) ) {
						// option to delete
						menu.add( 19, adapterMenuInfo.position, 0, R.string.audio_context_menu_delete );
					}
				}
			}
			
			// Share is added for any valid row, even while the cache service is not bound.
			if( this.shareMenuEnabled ) {
				menu.add( 4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share );
			}
		} 
    }

	/**
	 * Creates each managed dialog once per id. The track info dialog wraps an inflated view kept
	 * in trackInfoView for onPrepareDialog and onSaveInstanceState. The progress dialog is
	 * indeterminate, and cancelling it stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog( final int id ) {

		Dialog dialog = null;
		
		switch( id ) {
		case DIALOG_ERROR:
			dialog = DialogFactory.createDialog( this );
			break;
		case DIALOG_TRACK_INFO:
			final LayoutInflater layoutInflater = LayoutInflater.from( this );
			trackInfoView = layoutInflater.inflate( R.layout.audio_track_info, null );
			
			dialog = new AlertDialog.Builder( this )
				.setTitle( R.string.track_info_dialog_title )
				.setView( trackInfoView )
				.setPositiveButton( android.R.string.ok, new TrackInfoOkListener( this ) )
				.setOnCancelListener( new TrackInfoCancelListener( this ) )
				.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final ProgressDialog progressDialog = new ProgressDialog( this );
			dialog = progressDialog;
			progressDialog.setMessage( getString( R.string.getting_track_info ) );
			progressDialog.setIndeterminate( true );
			progressDialog.setOnCancelListener( new GettingTrackInfoCancelListener( this ) );
			break;
		default:
			dialog = super.onCreateDialog( id );
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu( final Menu menu ) {
		
		// Inflate the menu items for use in the action bar
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate( R.menu.podcast_list_options_menu, menu );
		
		// The share entry gets a ShareActionProvider with a prepared intent only when
		// shareOptionEnabled; otherwise the entry is removed.
		if( this.shareOptionEnabled ) {
			final MenuItem shareItem = menu.findItem( R.id.share );
			if( shareItem != null ) {
				final ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				if( shareProvider != null ) {
					shareProvider.setShareHistoryFileName( "share_history.xml" );
					shareProvider.setShareIntent( createShareIntent() );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}
		
		ActionBarHelper.addCommonMenuItems( inflater, menu );
		
		// The refresh item is kept for the spinner methods only when the playlist can be expanded.
		// A spinner requested before the menu existed is shown now.
		if( this.needRefreshAction ) {
			this.refreshItem = menu.findItem( R.id.refresh );
			if( this.refreshInProgress ) {
				showRefreshProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( menu );
	}

	/**
	 * Cancels a running track info task and drops the references to the service, the item and the
	 * background image drawables, so a destroyed activity does not keep holding them.
	 */
	@Override
	protected void onDestroy() {
		
		LifecycleTracker.onDestroy( this );

		super.onDestroy();
		
		final AudioService audioService = this.audioService;
		final TrackInfoTask trackInfoTask = this.trackInfoTask;
		if( trackInfoTask != null ) {
			trackInfoTask.cancel( true );
			this.trackInfoTask = null;
		}
		trackInfoItem = null;
		this.audioService = null;
		if( this.backgroundImage != null ) {
			this.backgroundImage.setImageDrawable( null );
			this.backgroundImage.setBackgroundDrawable( null );
			this.backgroundImage = null;
		}
	
	}

	/**
	 * Opens the episode screen for the tapped row. The intent carries only the index, so the
	 * playlist is handed over through Podcast17345_PlaylistManager.setPlaylist before the start.
	 */
	@Override
	protected void onListItemClick( final ListView l, final View v, final int position, final long id ) {
		
		final int index = position + this.listOffset;
		if( index >= 0 ) {
			final Intent intent = new Intent( this, Podcast17345_Episode.class );
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			intent.putExtra( "TRACK_INDEX", index );

			Podcast17345_PlaylistManager.setPlaylist( playlist );
			
			LifecycleTracker.runTask( this, new StartActivityTask( this, intent ) );
		} 
		
		super.onListItemClick( l, v, position, id );
	}

	/**
	 * Options not handled here, including ones whose playlist check fails, fall through to
	 * ActionBarHelper and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected( final MenuItem item ) {
		
		boolean result = true;

		final int id = item.getItemId();

		boolean handled = false;
		
		switch( id ) {
		case R.id.stop:
	    	if( audioService != null ) {
	    		startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
	    	}
			handled = true;
			break;
		case R.id.preferences:
    		Intent startIntent = new Intent( this, PodcastPreferences.class );
    		startActivity( startIntent );
    	    handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			
			Analytics.sendEvent( "Podcast", "Refresh", "Podcast17345" );
			Analytics.sendEventAll( "Podcast", "Refresh", null );
			handled = true;
			break;
		case R.id.share:
		    final Intent shareIntent = createShareIntent();
		    startActivity( shareIntent );
		    handled = true;
		    break;
		case R.id.shuffle_mode_on: {
			final ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.shuffle_mode_off: {
			final ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.repeat_mode_off:
			if( playlist != null ) {
				setRepeatMode( RepeatMode.OFF, null );
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if( playlist != null ) {
				setRepeatMode( RepeatMode.ONE_TRACK, null );
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if( playlist != null ) {
				setRepeatMode( RepeatMode.ALL_TRACKS, null );
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			// Going to the current track needs this playlist to be the service's playlist and to
			// have a current index. Otherwise a toast says there is none, matching the visibility
			// set in onPrepareOptionsMenu.
			if( playlist != null && audioService != null ) {
	    		final boolean currentPlaylistIsPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
				final int trackIndex = playlist.getCurrentIndex();

				if( currentPlaylistIsPlaying && trackIndex != -1 ) {
					final Intent goToCurrentTrackIntent = new Intent( this, Podcast17345_Episode.class );
					goToCurrentTrackIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					goToCurrentTrackIntent.putExtra( "TRACK_INDEX", trackIndex );

					Podcast17345_PlaylistManager.setPlaylist( playlist );
					
					startActivity( goToCurrentTrackIntent );
				} else {
					Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		
		if( handled ) {
			result = true;
		} else if( ActionBarHelper.handleMenuItem( this, item ) ) {
			result = true;
		} else {
			result = super.onOptionsItemSelected( item );
		}

		return result;
	}
	
	/**
	 * Stores the first visible row and its pixel offset from the list top, so setSelectionFromTop
	 * in populateList returns to the same spot. For example, row 7 scrolled up by 40 pixels saves
	 * listIndex 7 and listTop -40. When there is a playlist, its player state name and current
	 * index are saved too.
	 */
	private void saveListPosition() {
		
		final int listIndex = getListView().getFirstVisiblePosition();
		final View listIndexView = getListView().getChildAt( 0 );
		// An empty list has no child view, so the offset falls back to 0.
		final int listTop = listIndexView == null ? 0 : listIndexView.getTop();
		
		final SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		
		if( prefs != null ) {
	        final SharedPreferences.Editor editor = prefs.edit();
	        if( editor != null ) {
				editor.putInt( "listIndex", listIndex );
				editor.putInt( "listTop", listTop );
				final Playlist playlist = this.playlist;
				if( playlist != null ) {
					editor.putString( "playerState", playlist.getPlayerState().name() );
					editor.putInt( "currentTrack", playlist.getCurrentIndex() );
				}
				editor.commit();
	        }
		}
	}
    
	@Override
	protected void onPause() {
		
		LifecycleTracker.onPause( this );

		super.onPause();
		
		// Saving here means the position survives both leaving the screen and a refresh that
		// rebuilds the list.
		saveListPosition();
		
		retainingInstance = false;

	}
	
	/**
	 * Runs each time a managed dialog is shown. For the track info dialog it fills the view from
	 * the trackInfo fields. For the progress dialog it starts the fetch whose result will later
	 * replace that dialog.
	 */
	@Override
	protected void onPrepareDialog( final int id, final Dialog dialog ) {

		super.onPrepareDialog( id, dialog );
		
		if( id == DIALOG_TRACK_INFO ) {
			// Each optional field follows one rule: non-empty text shows its heading, separator
			// line and value, and otherwise all three are GONE, so the dialog has no empty rows.
			// Only the title falls back to a placeholder.
			if( showingTrackInfo && trackInfoView != null ) {
				TextView titleText = (TextView)trackInfoView.findViewById( R.id.title_text );
				if( titleText != null ) {
					if( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
						titleText.setText( trackInfoTitle );
					} else {
						titleText.setText( getString( R.string.track_has_no_title ) );
					}
				}
				
				View heading = trackInfoView.findViewById( R.id.artist_heading );
				View line = trackInfoView.findViewById( R.id.artist_line );
				TextView artistText = (TextView)trackInfoView.findViewById( R.id.artist_text );
				if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if( line != null ) {
						line.setVisibility( View.VISIBLE );
					}
					if( artistText != null ) {
						artistText.setText( trackInfoArtist );
						artistText.setVisibility( View.VISIBLE );
					}
				} else {
					if( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if( line != null ) {
						line.setVisibility( View.GONE );
					}
					if( artistText != null ) {
						artistText.setVisibility( View.GONE );
					}
				}
				
				heading = trackInfoView.findViewById( R.id.album_heading );
				line = trackInfoView.findViewById( R.id.album_line );
				TextView albumText = (TextView)trackInfoView.findViewById( R.id.album_text );
				if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if( line != null ) {
						line.setVisibility( View.VISIBLE );
					}
					if( albumText != null ) {
						albumText.setText( trackInfoAlbum );
						albumText.setVisibility( View.VISIBLE );
					}
				} else {
					if( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if( line != null ) {
						line.setVisibility( View.GONE );
					}
					if( albumText != null ) {
						albumText.setVisibility( View.GONE );
					}
				}
				
				heading = trackInfoView.findViewById( R.id.year_heading );
				line = trackInfoView.findViewById( R.id.year_line );
				TextView yearText = (TextView)trackInfoView.findViewById( R.id.year_text );
				if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if( line != null ) {
						line.setVisibility( View.VISIBLE );
					}
					if( yearText != null ) {
						yearText.setText( trackInfoYear );
						yearText.setVisibility( View.VISIBLE );
					}
				} else {
					if( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if( line != null ) {
						line.setVisibility( View.GONE );
					}
					if( yearText != null ) {
						yearText.setVisibility( View.GONE );
					}
				}

				heading = trackInfoView.findViewById( R.id.shoutcast_heading );
				line = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastText = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
				if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if( line != null ) {
						line.setVisibility( View.VISIBLE );
					}
					if( shoutcastText != null ) {
						shoutcastText.setText( trackInfoShoutcast );
						shoutcastText.setVisibility( View.VISIBLE );
					}
				} else {
					if( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if( line != null ) {
						line.setVisibility( View.GONE );
					}
					if( shoutcastText != null ) {
						shoutcastText.setVisibility( View.GONE );
					}
				}

				heading = trackInfoView.findViewById( R.id.description_heading );
				line = trackInfoView.findViewById( R.id.description_line );
				TextView descriptionText = (TextView)trackInfoView.findViewById( R.id.description_text );
				if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if( line != null ) {
						line.setVisibility( View.VISIBLE );
					}
					if( descriptionText != null ) {
						descriptionText.setText( trackInfoDescription );
						descriptionText.setVisibility( View.VISIBLE );
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
						if( scrollView != null ) {
							// The saved scroll offset is applied in a posted runnable, so it runs
							// after this prepare call has finished setting the description.
							scrollView.post( new ScrollRestoreRunnable( this, scrollView ) );
						}
					}
				} else {
					if( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if( line != null ) {
						line.setVisibility( View.GONE );
					}
					if( descriptionText != null ) {
						descriptionText.setVisibility( View.GONE );
					}
				}
			}
		} else if( id == DIALOG_GETTING_TRACK_INFO ) {
			final AudioItem item = trackInfoItem;
			if( item != null ) {
				// A live stream gets its server status through MetadataFetchTask. If its URI is
				// the one last marked bad, the empty track is shown without a request.
				if( item.getTrackType().isLiveStream() ) {
	    			boolean streamTypeMismatch = isDifferentHtml( item.getUri() );
	    			
					if( streamTypeMismatch ) {
						trackInfoItem = item;
						final MetadataCallback callback = new MetadataCallback( this, item );
						final MetadataFetchTask metadataFetchTask = new MetadataFetchTask( callback );
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute( item.getUri() );
					} else {
						showTrackInfo( item, LoadedTrack.empty() );
					}
				} else {
					trackInfoItem = item;

					final TrackInfoCallback callback = new TrackInfoCallback( this, item );
					// A packaged asset is read through an AssetFileDescriptor at folder/file; for
					// example, folder F and file a.mp3 give F/a.mp3, and an empty or missing
					// folder gives just a.mp3. Other items are read by URI through
					// CacheMetadataTask.
					if( item.isAsset() ) {
						final AssetInfoTask assetTask = new AssetInfoTask( callback );
						trackInfoTask = assetTask;
						try {
							final String file = item.getUri();
							final String playlistPath = playlist != null ? playlist.getFolder() : null;
							final String albumArtPath;
							if( playlistPath != null && ! "".equals( playlistPath ) ) {
								albumArtPath = playlistPath + "/" + file;
							} else {
								albumArtPath = file;
							}
			    			assetTask.execute( getAssets().openFd( albumArtPath ) );
			    		} catch( IOException e ) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							
							if( mainHandler != null ) {
								mainHandler.post( new ReadErrorRunnable( this, item ) );
							}
			    		}
					} else {
						final CacheMetadataTask task = new CacheMetadataTask( callback );
						trackInfoTask = task;
						task.execute( item.getUri() );
					}
				}
			} else {
				
				// With no item there is nothing to fetch. The progress dialog is removed by a
				// posted runnable rather than inside its own prepare call.
				if( mainHandler != null ) {
					mainHandler.post( new TrackInfoErrorRunnable( this ) );
				}
				
				Analytics.sendEventAll( "Podcast", "Show Track Info", "Error (AudioItem null)" );
			}
		} else if( id == DIALOG_ERROR ) {
			DialogFactory.prepareDialog( dialog );
		}

	}
	
	/**
	 * Ends the fetch. Clearing trackInfoTask and trackInfoItem stops onSaveInstanceState and
	 * onCreate from treating the fetch as still running. The dialog switch is posted to the
	 * handler created with the activity, so it runs there whatever thread calls this.
	 */
	private void showTrackInfo( final AudioItem trackInfoItem, final LoadedTrack track ) {
		
		trackInfoTask = null;
		this.trackInfoItem = null;
		
		if( mainHandler != null ) {
			mainHandler.post( new ShowTrackInfoRunnable( this, trackInfoItem, track ) );
		}
	}
	
	/**
	 * Fills the dialog fields for a live stream. With real data, checked by reference against
	 * LoadedTrack.empty(), the title gets the current song after a blank line and a status block
	 * is built; otherwise only the item title is used. Artist, album and year are always cleared,
	 * and the description comes from the item.
	 */
	void setTrackInfo( final AudioItem item, final LoadedTrack track ) {
		if( track != null && track != LoadedTrack.empty() ) {
			final String lineSeparator = System.getProperty( "line.separator" );
			if( track.getSongTitle().length() > 0 ) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + track.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// The block has one line each for online state, current and unique listeners, peak,
			// maximum and bitrate. A status of 0 shows as offline and any other value as online.
			trackInfoShoutcast = new StringBuilder()
				.append( track.getStatus() != 0
					? getString( R.string.metadata_status_online )
					: getString( R.string.metadata_status_offline ) )
				.append( lineSeparator )
				.append( getString( R.string.metadata_current_listeners,
					Integer.valueOf( track.getCurrentListeners() ), Integer.valueOf( track.getUniqueListeners() ) ) )
				.append( lineSeparator )
				.append( getString( R.string.metadata_peak_listeners, Integer.valueOf( track.getPeakListeners() ) ) )
				.append( lineSeparator )
				.append( getString( R.string.metadata_max_listeners, Integer.valueOf( track.getMaxListeners() ) ) )
				.append( lineSeparator )
				.append( getString( R.string.metadata_bitrate, Integer.valueOf( track.getBitrate() ) ) )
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
	
	@Override
	public boolean onPrepareOptionsMenu( final Menu menu ) {

		// The go-to-current-track entry is visible only when this playlist is the service's
		// playlist and has a current index, the same test onOptionsItemSelected applies.
		final MenuItem gotoCurrentTrack = menu.findItem( R.id.goto_current_track );
		if( gotoCurrentTrack != null ) {
			if( playlist != null && audioService != null ) {
				final boolean currentPlaylistIsPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
				final int trackIndex = playlist.getCurrentIndex();
				gotoCurrentTrack.setVisible( currentPlaylistIsPlaying && trackIndex != -1 );
			} else {
				gotoCurrentTrack.setVisible( false );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}
	
	@Override
	protected void onRestart() {
		
		super.onRestart();
		
		if( this.playlistExpandable ) {
			LifecycleTracker.onRestart();
		}
	}

	/**
	 * The list state is only stored here. onResume applies it and then clears it, so a later
	 * resume does not jump back.
	 */
	@Override
	protected void onRestoreInstanceState( final Bundle savedInstanceState ) {
		
		super.onRestoreInstanceState( savedInstanceState );
		
		listState = savedInstanceState.getParcelable( "listState" );

	}

	@Override
	protected void onResume() {

		super.onResume();

		if( listState != null ) {
			getListView().onRestoreInstanceState( listState );
			listState = null;
		}

		LifecycleTracker.onResume( this );

	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {

		this.retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( final Bundle outState ) {
		
		super.onSaveInstanceState( outState );
		
		this.listState = getListView().onSaveInstanceState();
		outState.putParcelable( "listState", this.listState );
		
        // trackInfoItem is non-null only while a fetch is running. Saving it means a recreated
        // activity sees the interrupted fetch, and onCreate then requests the playlist with a
        // maximum age of 0.
        if( trackInfoItem != null ) {
        	outState.putParcelable( GETTING_TRACK_INFO, trackInfoItem );
        }
        outState.putString( LAST_BAD_HTML, lastBadHtml );
        outState.putBoolean( SHOWING_TRACK_INFO, showingTrackInfo );
        // The scroll offset is read only while the info dialog shows. ScrollRestoreRunnable
        // reapplies it.
        if( showingTrackInfo && trackInfoView != null ) {
        	final View scrollView = trackInfoView.findViewById( R.id.scrollview );
        	if( scrollView != null ) {
        		trackInfoScrollY = scrollView.getScrollY();
        		outState.putInt( TRACK_INFO_SCROLL_Y, trackInfoScrollY );
        	}
        }
        outState.putString( TRACK_INFO_TITLE, trackInfoTitle );
        outState.putString( TRACK_INFO_ALBUM, trackInfoAlbum );
        outState.putString( TRACK_INFO_ARTIST, trackInfoArtist );
        outState.putString( TRACK_INFO_YEAR, trackInfoYear );
        outState.putString( TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
        outState.putString( TRACK_INFO_DESCRIPTION, trackInfoDescription );
        outState.putBoolean( SHOW_REFRESH_WHEN_ACTION_READY, refreshInProgress );
        outState.putBoolean( NEED_REFRESH_ACTION, needRefreshAction );
        outState.putBoolean( PLAYLIST_EXPANDABLE, playlistExpandable );
        outState.putString( STATUS_TEXT, statusText );
	}

	/**
	 * Binds AudioService and AudioCacheService and registers the four receivers. The bound and
	 * binding flags, and the null checks on the receiver fields, keep a repeated start from
	 * binding or registering twice; onStop resets them.
	 */
	@Override
	protected void onStart() {
		
		super.onStart();

		LifecycleTracker.onStart( this );

		ActionBarHelper.refreshTheme( getSupportActionBar(), this.theme );

		playerType = PodcastPreferences.getPlayMode( this );
		
		startAudioService();
		
		if( ! audioCacheBound && ! audioCacheBinding ) {
			audioCacheBinding = true;
			// The START action binds with BIND_AUTO_CREATE. Once connected, AudioCacheConnection
			// requests this podcast's cache file, and the resulting LOADED broadcast reaches
			// audioCacheReceiver.
			final Intent startCaching = new Intent( "com.mivorio.dev295341.app292358.AudioCache.action.START", null, this, AudioCacheService.class );
			bindService( startCaching, audioCacheConnection, BIND_AUTO_CREATE );
		}
			
		if( this.audioCacheReceiver == null ) {
			final IntentFilter audioCacheFilter = new IntentFilter( "com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED" );
			audioCacheFilter.addAction( "com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE" );
			audioCacheFilter.addAction( "com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE" );
			audioCacheFilter.addAction( "com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED" );
			audioCacheFilter.addAction( "com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED" );
			audioCacheFilter.addAction( "com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED" );
			audioCacheFilter.addAction( "com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR" );
			audioCacheFilter.addCategory( Intent.CATEGORY_DEFAULT );
			this.audioCacheReceiver = new Podcast17345$AudioCacheServiceReceiver( this );
			if( this.audioCacheReceiver != null ) {
				registerReceiver( this.audioCacheReceiver, audioCacheFilter );
			}
		}
		
		if( audioServiceReceiver == null ) {
			final IntentFilter audioServiceFilter = new IntentFilter( "com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED" );
			audioServiceFilter.addAction( "com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			audioServiceFilter.addAction( "com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED" );
			audioServiceFilter.addAction( "com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED" );
			audioServiceFilter.addAction( "com.mivorio.dev295341.app292358.broadcast.ERROR" );
			audioServiceFilter.addCategory( Intent.CATEGORY_DEFAULT );
			this.audioServiceReceiver = new Podcast17345$AudioServiceReceiver( this );
			if( this.audioServiceReceiver != null ) {
				registerReceiver( this.audioServiceReceiver, audioServiceFilter );
			}
		}
		
		if( setRingtoneReceiver == null ) {
			final IntentFilter ringtoneFilter = new IntentFilter( "com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET" );
			ringtoneFilter.addAction( "com.mivorio.dev295341.app292358.SetRingtoneService.ERROR" );
			ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
			this.setRingtoneReceiver = new Podcast17345$SetRingtoneReceiver( this );
			if( this.setRingtoneReceiver != null ) {
				registerReceiver( this.setRingtoneReceiver, ringtoneFilter );
			}
		}
		
		if( playlistManagerReceiver == null ) {
			final IntentFilter playlistManagerFilter = new IntentFilter( "com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			playlistManagerFilter.addAction( "com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			playlistManagerFilter.addAction( "com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			playlistManagerFilter.addAction( "com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			playlistManagerFilter.addAction( "com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.broadcast.ERROR" );
			playlistManagerFilter.addCategory( Intent.CATEGORY_DEFAULT );
			this.playlistManagerReceiver = new Podcast17345$PlaylistManagerReceiver( this );
			if( this.playlistManagerReceiver != null ) {
				registerReceiver( this.playlistManagerReceiver, playlistManagerFilter );
			}
		}
		
		Analytics.trackScreen( this, "Podcast" );
	}

	/**
	 * Tears down what onStart set up. An expandable playlist is saved unless the manager is
	 * already saving.
	 */
	@Override
	protected void onStop() {
		
		super.onStop();
		
		if( this.playlistExpandable && ! Podcast17345_PlaylistManager.isSaving( this ) ) {
			savePlaylist();
		}
		
        final CacheStateSyncTask loader = this.cacheLoader;
        if( loader != null ) {
            loader.cancel( true );
            this.cacheLoader = null;
        }
		
		// A bind that is still pending is unbound as well, since bindService registered the
		// connection when it was requested.
		if( this.serviceBound || this.serviceBinding ) {
			unbindService( this.audioServiceConnection );

			this.serviceBound = false;
			this.serviceBinding = false;
		}
		
		// The adapter stops reading cache status before the cache service is unbound, so rows do
		// not query a service this activity no longer holds.
		final PlaylistAdapter adapter = ((PlaylistAdapter)getListAdapter());
		if( adapter != null ) {
			adapter.setStatusSource( (CacheSource)null );
		}
		
		if( this.audioCacheBound || this.audioCacheBinding ) {
		    unbindService( this.audioCacheConnection );
		    this.audioCacheBound = false;
		    this.audioCacheBinding = false;
		}

		if( this.audioCacheReceiver != null ) {
			unregisterReceiver( this.audioCacheReceiver );
			this.audioCacheReceiver = null;
		}

		if( audioServiceReceiver != null ) {
			unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if( setRingtoneReceiver != null ) {
			unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if( playlistManagerReceiver != null ) {
			unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		
		this.trackTitleView = null;
		this.progressSeekBar = null;
		
		// hideRefreshProgress also resets refreshInProgress, so a later menu build does not bring
		// the spinner back.
		hideRefreshProgress();
		
		LifecycleTracker.onStop( this );

		Analytics.endSession( this );
		
	}

	@Override
	protected void onUserLeaveHint() {
		final AudioService audioService = this.audioService;
	}

	/**
	 * Makes index the current track and sends PLAY to the service. Playback resumes from the
	 * position the cache service saved for that URI, when that position is 0 or more. Nothing is
	 * sent while the service is unbound, though the playlist index still moves.
	 */
	private void playTrack( final int index ) {

		final Playlist playlist = this.playlist;
		if( playlist != null ) {
			playlist.setCurrentIndex( index );
		}
		
    	// The item is read from the adapter at the same index, so adapter rows and playlist
    	// indices must match, and an adapter must exist before this is called.
    	final AudioItem track = (AudioItem)getListAdapter().getItem( index );
    	
    	if( track != null && audioService != null ) {
    		audioService.setPlaylist( playlist );
    		audioService.refreshPlaylist();
            audioService.setActive( true );
    		final Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
    		
    		intent.putExtra( "com.mivorio.dev295341.app292358.extra.TRACK_INDEX", index );
    		if( audioCacheService != null ) {
    			final int startAt = audioCacheService.getPosition( track.getUri() );
    			if( startAt >= 0 ) {
    				intent.putExtra( "com.mivorio.dev295341.app292358.extra.SEEK_TO", startAt );
    			}
    		}
    		startService( intent );

    		trackTitleView = null;
    		
			// If the service is not bound yet, the same PLAY intent is used to bind, so
			// audioService is set when the connection arrives.
			if( ! serviceBound ) {
				serviceBinding = true;
				bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
			}
    	}
    }
    
	/**
	 * Applies the mode to the service and the playlist, and stores it under REPEAT_MODE in the
	 * preferences file the repeat button reads. One Toast is reused, so repeated taps replace its
	 * text instead of queuing several toasts. A null or empty message, as the options menu passes,
	 * shows nothing.
	 */
	private void setRepeatMode( final RepeatMode repeatMode, final String statusMsg ) {
		if( audioService != null ) {
			audioService.setRepeatMode( repeatMode );
		}
		
		if( playlist != null ) {
			playlist.setRepeatMode( repeatMode );
		}
		
        final SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev295341.app292358.SoundBoardActivity", MODE_PRIVATE );
        if( prefs != null ) {
            final SharedPreferences.Editor edit = prefs.edit();
            if( edit != null ) {
    			edit.putString( "REPEAT_MODE", repeatMode.name() );
            	edit.commit();
            }
        }
        
		if( statusMsg != null && statusMsg.length() > 0 && statusMsg != null && statusMsg.length() > 0 ) {
	        if( this.toast == null ) {
	            this.toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
	        }
	        if( this.toast != null ) {
	        	this.toast.setText( statusMsg );
	        	this.toast.show();
	        }
		}
	}
	
	/**
	 * Keeps the text in statusText, which is saved across recreation, and shows it in the track
	 * title view. That view is looked up once and cached, and onStop and playTrack drop the cached
	 * reference.
	 */
	void setTitleText( final String text ) {
		
		statusText = text;
		
		if( trackTitleView == null ) {
			trackTitleView = (TextView)findViewById( R.id.track_title );
		}
		
		if( trackTitleView != null ) {
			trackTitleView.setText( text );
		}
	}
	
	/**
	 * Binds AudioService with a START intent unless a bind is already done or under way.
	 * serviceBinding is set first, so a second call before the connection arrives does nothing.
	 */
	final void startAudioService() {
		if( ! serviceBound && ! serviceBinding ) {
			
			serviceBinding = true;

			final Intent intent = new Intent( "com.mivorio.dev295341.app292358.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2 );
			bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		}
	}
    
    /**
     * True only when the service is bound, there is a playlist, and the service holds the same
     * playlist. Receivers and controls use it to choose between commanding the service and
     * changing only local state.
     */
    final boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist( audioService.getPlaylist() );
    }
    
	/**
	 * Hands the playlist to the manager through its static setter and asks it to save the playlist
	 * to the JSON file.
	 */
	final void savePlaylist() {
		final Intent intent = new Intent( "com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.action.SAVE", null, this, Podcast17345_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17345_playlist.json" );
		Podcast17345_PlaylistManager.setPlaylist( playlist );
		startService( intent );
	}
	
	/**
	 * Builds a playlist with folder, modes and detail activity but no tracks, gives it to the
	 * manager, and asks the manager to expand it from the four resource arrays and save
	 * afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR. If no playlist is built, a
	 * toast is shown and the list is redrawn with the current playlist.
	 */
	final void expandPlaylist() {

		final Intent intent = new Intent( "com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast17345_PlaylistManager.class );
		final PlaylistBuilder playlistBuilder = new PlaylistBuilder( this );
		final Playlist playlist = playlistBuilder.setFolder( "Podcast17345/podcast_playlist_292358_295341_17345" )
			.setExpandMode( ExpandMode.MANUAL )
			.setShuffleMode( getPlaybackOrder() )
			.setRepeatMode( RepeatMode.OFF )
			.setDetailActivity( "com.mivorio.dev295341.app292358.Podcast17345_Episode" )
			.build();
		
		if( playlist != null ) {
			Podcast17345_PlaylistManager.setPlaylist( playlist );
			intent.putExtra( "com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast17345_track_files );
			intent.putExtra( "com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast17345_track_titles );
			intent.putExtra( "com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast17345_track_descriptions );
			intent.putExtra( "com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast17345_track_types );
			intent.putExtra( "com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", "Podcast17345_playlist.json" );
			intent.putExtra( "com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
			startService( intent );
	
			showRefreshProgress();
		} else {
			Toast.makeText( this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG ).show();
			populateList( getListView() );
		}
	}
	
	/**
	 * Hands newPlaylist to the bound service while keeping what the service is playing: the
	 * current track is carried over by index or by lookup, and the player state is copied. With no
	 * service or a null playlist nothing happens, and a service with no playlist simply receives
	 * the new one.
	 */
	void updateServicePlaylist( final Playlist newPlaylist ) {
		if( audioService != null && newPlaylist != null ) {
			final Playlist currentPlaylist = audioService.getPlaylist();
			if( currentPlaylist != null ) {
				Playlist.checkState();
				// When the service holds a different object than this activity's playlist, that
				// object is replaced only if it is logically the same playlist. Otherwise the
				// method returns and the other playlist keeps playing.
				if( ! currentPlaylist.isIdentical( this.playlist ) ) {
					if( ! currentPlaylist.isSamePlaylist( newPlaylist ) ) {
						return;
					}
					int currentTrackIndex = currentPlaylist.getCurrentIndex();
					// The service's current index is kept only if the item at that index is the
					// one the service is playing. Otherwise the playing item is looked up in the
					// new playlist, first by equality and then by URI. For example, if the index
					// no longer matches and the playing item now sits at 5, index 5 becomes
					// current; if it is not found, the new playlist's index is left as it is.
					if( currentTrackIndex == -1 || 
						! AudioItem.isSame( currentPlaylist.getItem( currentTrackIndex ), audioService.getCurrentItem() ) ) {
						final AudioItem currentTrack = audioService.getCurrentItem();
						if( currentTrack != null ) {
							currentTrackIndex = newPlaylist.indexOf( currentTrack );
							if( currentTrackIndex == -1 ) {
								currentTrackIndex = newPlaylist.indexOfUri( currentTrack.getUri() );
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if( newPlaylist.isValidIndex( currentTrackIndex ) ) {
						newPlaylist.setCurrentIndex( currentTrackIndex );
					} 
				}
				// The new playlist takes the service's player state, so its rows show the right
				// playing state.
				newPlaylist.setPlayerState( audioService.getPlayerState() );
			}
			
			audioService.setPlaylist( newPlaylist );
			audioService.refreshPlaylist();
		}
	}
	
	/**
	 * Removes the spinner action view if the menu item exists, and clears the pending flag.
	 */
	final void hideRefreshProgress() {
		final MenuItem refreshItem = this.refreshItem;
		if( refreshItem != null ) {
			
			refreshItem.setActionView( null );
		}
		refreshInProgress = false;
	}
	
	/**
	 * Shows the spinner on the refresh item. Before onCreateOptionsMenu has set refreshItem, it
	 * only sets refreshInProgress, which onCreateOptionsMenu turns into the spinner later.
	 */
	private void showRefreshProgress() {
		final MenuItem refreshItem = this.refreshItem;
		if( refreshItem != null ) {
			
			refreshItem.setActionView( R.layout.actionbar_indeterminate_progress );
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}
	
	/**
	 * Builds the plain-text share intent. While the service is prepared it uses the now-playing
	 * text, unless that text is empty or equal to the no_track string, followed by the current
	 * item's URI. Otherwise it describes the playlist's current item. Empty text falls back to
	 * listening_to with the activity title.
	 */
	private Intent createShareIntent() {
	    String track = "";

		if( audioService != null && audioService.isPrepared() ) {
		    final String titleText = audioService.getNowPlayingText();
		    if( titleText != null && 
		        titleText.length() > 0 &&
		        ! titleText.equals( getString( R.string.no_track ) ) ) {
		    	track = getString( R.string.listening_to, titleText );
		    }
		    
    		final AudioItem currentTrack = audioService.getCurrentItem();
    		if( currentTrack != null ) {
		        if( track.length() > 0 ) {
		            track += " ";
		        }
		        track += currentTrack.getUri();
    		}
		} else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
			track = describeTrack( playlist.getCurrentItem() );
		}
		
	    if( track.length() == 0 ) {
	        track = getString( R.string.listening_to, ActionBarHelper.getActivityTitle( this, this.theme ) );
	    }
	    final Intent shareIntent = new Intent( Intent.ACTION_SEND );
	    shareIntent.setType( "text/plain" );
	    shareIntent.putExtra( Intent.EXTRA_TEXT, track );
	    return shareIntent;
	}

    /**
     * Supplies the shuffle mode used when playlists are built, loaded or expanded. As written it
     * yields SEQUENTIAL.
     */
    final ShuffleMode getPlaybackOrder() {
    	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    	if( shuffleMode == null ) {
        	if( this.playlist != null ) {
        		shuffleMode = this.playlist.getShuffleMode();
        	} else if( this.audioService != null ) {
        		shuffleMode = this.audioService.getShuffleMode();
        	} else {
        		shuffleMode = ShuffleMode.SEQUENTIAL;
        	}
    	}
    	return shuffleMode;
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
	 * Takes the service's playlist when it holds the same one, or hands it this playlist when it
	 * holds none; a different non-empty service playlist is left alone.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		final Podcast17345 activity;

		AudioServiceConnection(Podcast17345 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder whose getService returns the AudioService. The flags
			// then switch from binding to bound.
			activity.audioService = (AudioService) ((ServiceBinder) service).getService();
			activity.serviceBound = true;
			activity.serviceBinding = false;
			if (activity.playlist != null && activity.audioService != null) {
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				// When the service already holds the same playlist, the activity and its adapter
				// switch to the service's instance, so both share one current index and player
				// state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
					activity.audioService.setActive(downloadOptionsEnabled);
				}
				else if (activity.playlist.isSamePlaylist(servicePlaylist)) {
					activity.playlist = servicePlaylist;
					activity.audioService.refreshPlaylist();
					activity.audioService.setActive(downloadOptionsEnabled);
					PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A restore that populateList could not run before the bind is retried now that
				// the service is known.
				if (activity.restorePending) {
					activity.populateList(activity.getListView());
				}
			}
			// Rebuilds the menu so entries that depend on the service, such as go to current
			// track, are updated.
			activity.invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.serviceBound = false;
			activity.serviceBinding = false;
		}
	}

	/**
	 * Loads this podcast's cache file; its LOADED broadcast starts the sync task. While bound,
	 * the rows read their status from the cache service.
	 */
	static final class AudioCacheConnection implements ServiceConnection {
		final Podcast17345 activity;

		AudioCacheConnection(Podcast17345 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			activity.audioCacheBound = true;
			activity.audioCacheBinding = false;
			// This file name must match the one AudioCacheServiceReceiver checks in its LOADED
			// branch, or the sync task never starts.
			activity.audioCacheService.requestCache("Podcast17345_cache.dat");
			if (activity.isCurrentPlaylistPlaying()) {
				activity.audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.setStatusSource(activity.audioCacheService);
			}
			activity.invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioCacheBound = false;
			activity.audioCacheBinding = false;
			// Rows stop reading status from the lost service.
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.setStatusSource((CacheSource) null);
			}
		}
	}

	/**
	 * Blinks the elapsed-time text on each ProgressTimer tick.
	 */
	static final class PositionListener implements Runnable {
		final Podcast17345 activity;

		PositionListener(Podcast17345 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Each tick flips the view between visible and invisible. A view not looked up yet is
			// skipped.
			if (activity.timeCurrentView != null) {
				activity.timeCurrentView.setVisibility(
						activity.timeCurrentView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	/**
	 * Moves the seek bar to the service position, again every second while playing.
	 */
	static final class UpdateRunnable implements Runnable {
		final Podcast17345 activity;

		UpdateRunnable(Podcast17345 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Needs both the service and the seek bar. Without either it does nothing and is not
			// reposted.
			if (activity.audioService != null && activity.progressSeekBar != null) {
				int position = activity.audioService.getPosition();
				if (activity.timeCurrentView == null) {
					activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
				}
				// A position of -1 shows as 0:00.
				if (position != -1) {
					activity.progressSeekBar.setProgress(position);
					if (activity.timeCurrentView != null) {
						activity.timeCurrentView.setText(TimeFormatter.formatMillis(position));
					}
				}
				else {
					activity.progressSeekBar.setProgress(0);
					if (activity.timeCurrentView != null) {
						activity.timeCurrentView.setText("0:00");
					}
				}
				// Reposts itself on the seek bar's handler every 1000 ms while playback runs, so
				// one post starts a loop that ends when playback stops.
				if (activity.audioService.isPlaying()) {
					activity.progressSeekBar.postDelayed(activity.updateRunnable, 1000);
				}
			}
		}
	}

	static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
		final Podcast17345 activity;

		TrackInfoOkListener(Podcast17345 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Closing the info dialog clears showingTrackInfo, so onSaveInstanceState stops saving
			// its scroll offset and onCreate no longer uses a maximum age of 0 for it.
			activity.showingTrackInfo = false;
		}
	}

	static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
		final Podcast17345 activity;

		TrackInfoCancelListener(Podcast17345 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling with back has the same effect as pressing OK.
			activity.showingTrackInfo = false;
		}
	}

	/**
	 * Cancelling the "getting track info" dialog stops the fetch behind it.
	 */
	static final class GettingTrackInfoCancelListener implements DialogInterface.OnCancelListener {
		final Podcast17345 activity;

		GettingTrackInfoCancelListener(Podcast17345 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Without a running task there is nothing to stop, and the dialog is left to the
			// default cancel handling.
			if (activity.trackInfoTask != null) {
				activity.trackInfoTask.cancel(true);
				activity.trackInfoTask = null;
				activity.trackInfoItem = null;
				activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			}
		}
	}

	static final class ShowTrackInfoRunnable implements Runnable {
		final Podcast17345 activity;
		final AudioItem item;
		final LoadedTrack track;

		ShowTrackInfoRunnable(Podcast17345 activity, AudioItem item, LoadedTrack track) {
			this.activity = activity;
			this.item = item;
			this.track = track;
		}

		@Override
		public void run() {
			// The progress dialog is removed rather than only dismissed, so the next request for
			// it builds a new one.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.setTrackInfo(item, track);
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
			// The analytics label records whether the stream URI differed from the last one marked
			// bad.
			if (activity.isDifferentHtml(item.getUri())) {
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
	static final class ReadErrorRunnable implements Runnable {
		final Podcast17345 activity;
		final AudioItem item;

		ReadErrorRunnable(Podcast17345 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.getDescription();
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
			Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	static final class TrackInfoErrorRunnable implements Runnable {
		final Podcast17345 activity;

		TrackInfoErrorRunnable(Podcast17345 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	static final class ScrollRestoreRunnable implements Runnable {
		final Podcast17345 activity;
		final ScrollView scrollView;

		ScrollRestoreRunnable(Podcast17345 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			// Uses the offset saved in onSaveInstanceState or restored in onCreate, which is 0
			// when none was saved.
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		}
	}

	/**
	 * Stream server status for a live stream. Error codes -1 and -3 mark the URI as a bad 7.html.
	 */
	static final class MetadataCallback implements InfoLoadCallback {
		final Podcast17345 activity;
		final AudioItem item;

		MetadataCallback(Podcast17345 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onLoaded(LoadedTrack track) {
			activity.showTrackInfo(item, track);
		}

		@Override
		public void onError(String url, int status) {
			switch (status) {
			case -3:
			case -1:
				// Remembering the URL makes the next info request for it skip the fetch, because
				// onPrepareDialog checks isDifferentHtml. Other codes are not remembered, and in
				// every case the empty track is shown.
				activity.lastBadHtml = url;
				break;
			default:
				break;
			}
			activity.showTrackInfo(item, LoadedTrack.empty());
		}
	}

	/**
	 * Tags read from an asset or file; null metadata leaves artist, album and year empty.
	 */
	static final class TrackInfoCallback implements com.mivorio.dev295341.app292358.MetadataCallback {
		final Podcast17345 activity;
		final AudioItem item;

		TrackInfoCallback(Podcast17345 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadata(MediaMetadataInfo metadata) {
			// Clears the fetch state and swaps the dialogs directly rather than through
			// showTrackInfo.
			activity.trackInfoTask = null;
			activity.trackInfoItem = null;
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.trackInfoTitle = item.getTitle();
			if (metadata != null) {
				activity.trackInfoArtist = metadata.getArtist();
				activity.trackInfoAlbum = metadata.getAlbum();
				activity.trackInfoYear = metadata.getYear();
			}
			else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.getDescription();
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
			Analytics.sendEventAll("Podcast", "Show Track Info", "MediaMetadata");
		}
	}
}
