/*
 * Podcast episode list screen: shows a playlist in a list and drives playback and downloads by
 * sending intents to, and binding, an audio service and a cache service. onCreate either builds
 * the playlist from resource arrays or asks the playlist manager service to load a saved one,
 * whose answer arrives through a broadcast receiver. onStart binds both services and registers the
 * four receivers, and onStop unbinds and unregisters them. The receivers and the two service
 * connections write the shared fields (playlist, audioService, audioCache, bound flags) directly.
 * Context-menu items are chosen from each row's cache status and player state. Track info comes
 * from background tasks whose callbacks post the dialog work through the handler.
 */
package com.mivorio.dev295341.app292358;

import com.actionbarsherlock.widget.ShareActionProvider;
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

import java.io.File;
import java.io.IOException;

public class Podcast17351 extends SherlockListActivity
	implements View.OnClickListener, CacheSyncHost {

	/**
	 * Static and true here; gates the download items in the context menu and is passed to
	 * setActive when the audio service connects.
	 */
	private static 	boolean					showDownloadOptions				= true;
	private static	ResourceLookup			resourceLookup					= new ResourceLookup();
				   /**
				    * -1 until onCreate asks ActionBarHelper for the theme index; used for the
				    * action bar theme and the fallback share title.
				    */
				   int						themeId							= -1;

					/**
					 * Started by the cache receiver once the cache file has loaded; onStop cancels
					 * and clears it.
					 */
					CacheStateSyncTask			metadataTask;

					/**
					 * The playlist the list shows, null while a manager load is pending; it can be
					 * swapped for the service's own instance (AudioServiceConnection) or for the
					 * manager's result (PlaylistManagerReceiver).
					 */
					Playlist				playlist;
					CacheSource		playlistAdapterSource;
					/**
					 * Looked up lazily by the position receiver and UpdateRunnable, and blinked by
					 * ProgressTimerListener.
					 */
					TextView				timeView;
					/**
					 * While null, position broadcasts and UpdateRunnable change nothing; onStop
					 * clears it.
					 */
					SeekBar					seekBar;

	/**
	 * These values are used as context-menu group ids while the item id carries the row position,
	 * so onContextItemSelected switches on the group and reads the row from the item id.
	 */
	private static final int 				MENU_SET_RINGTONE_PHONE			= 1;
	private static final int 				MENU_SET_RINGTONE_NOTIFICATION	= 2;
	private static final int 				MENU_SET_RINGTONE_ALARM			= 3;
	private static final int 				MENU_SHARE						= 4;
	private static final int 				MENU_SHOW_TRACK_INFO			= 6;
	private static final int 				MENU_PLAY						= 15;
	private static final int 				MENU_PAUSE						= 16;
	private static final int 				MENU_STOP						= 17;
	private static final int 				MENU_REWIND						= 18;
	private static final int 				MENU_DOWNLOAD					= 12;
	private static final int 				MENU_DOWNLOAD_AND_PLAY			= 11;
	private static final int 				MENU_CANCEL_DOWNLOAD			= 13;
	private static final int 				MENU_DELETE						= 19;
	private static final int 				MENU_STREAM						= 14;

	/**
	 * Dialog ids for showDialog; the listeners and runnables below pass the literals 2 and 3, so
	 * these values and those literals must change together.
	 */
	private static final int 				DIALOG_ABOUT					= 0;
	private static final int 				DIALOG_SHOWING_TRACK_INFO		= 2;
	private static final int 				DIALOG_GET_TRACK_INFO			= 3;

	/**
	 * Each ringtone choice is only acted on when its flag is true; canShareItem adds Share to the
	 * menu of every valid row.
	 */
	private boolean 						canSetRingtone					= false;
	private boolean 						canSetNotification				= false;
	private boolean 						canSetAlarm						= false;
	private boolean 						canShareItem					= true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item gets a ShareActionProvider or is
	 * removed.
	 */
	private boolean 						showShareAction					= false;
	
	/**
	 * Content of the track-info dialog, inflated in onCreateDialog, filled in onPrepareDialog, and
	 * read for its scroll offset in onSaveInstanceState.
	 */
	private View							trackInfoView				 	/* no default */;
			boolean 						featureEnabled					= false;
			/**
			 * These texts are what the track-info dialog shows; applyTrackInfo, AssetErrorRunnable
			 * and FileMetadataListener fill them, and they are saved with the instance state so
			 * the dialog can be rebuilt after recreation.
			 */
			String							trackInfoTitle				 	/* no default */;
			String							trackInfoAlbum				 	/* no default */;
			String							trackInfoArtist				 	/* no default */;
			String							trackInfoYear				 	/* no default */;
			String							trackInfoShoutcast			 	/* no default */;
			String							trackInfoDescription			/* no default */;
					/**
					 * The description's vertical scroll, saved while the dialog shows and
					 * reapplied by ScrollRestoreRunnable.
					 */
					int						trackInfoScrollY				/* no default */;
			/**
			 * Set while a track-info fetch is under way and cleared when it ends; a saved non-null
			 * value makes onCreate treat the restart as a track-info restore.
			 */
			AudioItem						trackInfoItem					/* no default */;

					/**
					 * The running track-info fetch; the progress dialog's cancel listener and
					 * onDestroy cancel it.
					 */
					TrackInfoTask			currentTask						/* no default */;

			/**
			 * The last live-stream uri whose status fetch failed with code -1 or -3; isNewHtml
			 * compares against it so that uri is not fetched again.
			 */
			volatile String					lastHtml						/* no default */;
	/**
	 * True when the track types say the playlist is built by the playlist manager; it decides
	 * whether onCreate loads through the manager, whether onStop saves, and whether onRestart
	 * notifies LifecycleTracker.
	 */
	private boolean							playlistExpandable				/* no default */;
	/**
	 * Each receiver field is non-null only while registered: onStart creates and registers it when
	 * null, onStop unregisters and clears it.
	 */
	private Podcast17351$AudioServiceReceiver		audioReceiver			/* no default */;
	private Podcast17351$AudioCacheServiceReceiver	audioCacheReceiver		/* no default */;
	private Podcast17351$SetRingtoneReceiver		ringtoneReceiver		/* no default */;	
	private Podcast17351$PlaylistManagerReceiver	playlistReceiver		/* no default */;	 	

					/**
					 * Cleared in onCreate; when set, updateListAdapter starts track 0 once the
					 * service is bound and idle or paused on another playlist.
					 */
					boolean					needsInitialSync;
					/**
					 * True while the track-info dialog is up; its OK and cancel listeners clear
					 * it.
					 */
					boolean					showingTrackInfo;	
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, applied once and then
	 * dropped.
	 */
	private			Parcelable				listState						/* no default */;
	/**
	 * The refresh action item, null when the menu has none or is not built yet;
	 * showRefreshProgress falls back to startProgressWhenReady in that case.
	 */
	private 		MenuItem 				refreshMenuItem					/* no default */;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu honours it.
	 */
	private			boolean 				startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is true for manager-built playlists.
	 */
	private			boolean 				needRefreshAction;
	
	private			ImageView				backgroundImage					/* no default */;
	/**
	 * Each connection object is created with the activity and reused for every bind and unbind,
	 * because unbindService must receive the same instance that bindService got.
	 */
	private 		ServiceConnection 		audioServiceConnection			= new AudioServiceConnection(this);
					/**
					 * Set when the audio service connects and kept across a disconnect; onDestroy
					 * clears it.
					 */
					AudioService			audioService					/* no default */;	
					/**
					 * serviceBound and bindingPending together stop bindAudioService from binding
					 * twice and make onStop unbind a request that has not connected yet.
					 */
					boolean 				serviceBound					= false;
					AudioCacheService		audioCache						/* no default */;	
					/**
					 * audioCacheBound and audioCacheBinding follow the same pattern for the cache
					 * service, checked in onStart and onStop.
					 */
					boolean					audioCacheBound					/* no default */;	
	private			TextView				titleView						/* no default */;	
	private			boolean					audioCacheBinding				/* no default */;	
	private 		ServiceConnection 		audioCacheConnection			= new AudioCacheServiceConnection(this);	
	/**
	 * The last text passed to setTrackTitle, saved and restored with the instance state.
	 */
	private			String					statusText						/* no default */;
	/**
	 * Created with the activity on the main thread; track-info callbacks post their dialog changes
	 * through it.
	 */
	private final 	Handler					handler							= new Handler();
	/**
	 * A single toast reused by setRepeatMode, given new text for each message.
	 */
	private 		Toast					toast							= null;		
	/**
	 * Read from the podcast preferences on each onStart.
	 */
	private 		PlayMode				playerType						= PlayMode.STREAM;
	/**
	 * Added to each list position to get the playlist index; nothing here assigns it, so it stays
	 * 0 and positions equal indexes.
	 */
	private			int						positionOffset;
	/**
	 * Timer whose ticks blink the time view through ProgressTimerListener.
	 */
	private 		ProgressTimer 			deferredAction					= new ProgressTimer(new ProgressTimerListener(this));
					/**
					 * A single instance, so UpdateRunnable can post this same object to the seek
					 * bar again each second.
					 */
					Runnable				updateRunnable					= new UpdateRunnable(this);
	private 		boolean 				bindingPending					= false;

	/**
	 * Set in onRetainNonConfigurationInstance and reset in onPause.
	 */
	private			boolean					configChanging					/* no default */;
	/**
	 * The display rotation read at the end of onCreate; -1 when no display was returned.
	 */
	private			int						displayRotation					= -1;	

	/**
	 * Builds the share text for an item: the title, then a parenthesised group of album, artist
	 * and formatted date where present, then the uri, all wrapped in the listening_to string.
	 * Example: title "Ep 1", no album, artist "Host", a date → "Ep 1 (Host, <short date>) <uri>".
	 * With no title the uri alone is used, and a null item gives listening_to with an empty
	 * argument.
	 */
	private String describeItem(AudioItem item) {
		String trackName = "";
		if (item != null) {
			trackName = item.getTitle();
			if (trackName != null && trackName.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String pubDate = item.getDate();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = pubDate != null && pubDate.length() > 0;
				// The parentheses are added only when album, artist or date is non-empty; the
				// artist follows the album, or takes its place when the album is empty.
				if (hasAlbum || hasArtist || hasDate) {
					String meta = trackName + " (";
					if (hasAlbum) {
						meta += album;
						if (hasArtist) {
							meta += ", " + artist;
						}
						if (hasDate) {
							// DateParser parses the raw date and DateUtils reformats it as an
							// abbreviated, locale-aware date.
							pubDate = DateUtils.formatDateTime(
									Podcast17351.this,
									DateParser.parse(pubDate).getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							meta += ", " + pubDate;
						}
					} else {
						if (hasArtist) {
							// album name is empty, so we'll use the artist
							meta += artist;
							if (hasDate) {
								pubDate = DateUtils.formatDateTime(
										Podcast17351.this,
										DateParser.parse(pubDate).getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
								meta += ", " + pubDate;
							}
						} else if (hasDate) {
							pubDate = DateUtils.formatDateTime(
									Podcast17351.this,
									DateParser.parse(pubDate).getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							meta += pubDate;
						}
					}
					meta += ")";
					trackName = meta;
				}
				// The title was non-empty, so this test is true here and a space separates the
				// title part from the uri.
				if (trackName.length() > 0) {
					trackName += " ";
				}
				trackName += item.getUri();
			} else {
				// With no title, a null or empty uri leaves an empty string, and the result is
				// just listening_to with an empty argument.
				trackName = item.getUri();
				if (trackName == null || trackName.length() <= 0) {
					trackName = "";
				} else {
					trackName = item.getUri();
				}
			}
		}
		trackName = getString(R.string.listening_to, trackName);
		return trackName;
	}

    @Override
	protected 	 void 							onActivityResult(
    												int requestCode
    											  , int resultCode
    											  , Intent data) {						
		                                      
		super.onActivityResult(requestCode, resultCode, data);
		
	}//oAR

	@Override
	public 		 void 							onBackPressed() {
		// LifecycleTracker sees the back press before the default handling finishes the screen.
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}// oBP
	
    /**
     * Handles the on-screen transport controls. Play gives this playlist to the service and asks
     * it to play the current index; pause and stop forward to the service. Previous and next go
     * through the service only while it holds this playlist; otherwise they move the local cursor
     * and redraw. The repeat box cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Clicks on any of these
     * do nothing while the service is not bound, except previous and next.
     */
    public 		 void 							onClick(View v) {
		if (v != null) 	{
			final int id = v.getId();
			if 				(id == R.id.play) 					{				
				if (audioService != null) {
					// The service gets this playlist before the intent so TRACK_INDEX refers to
					// it; with no playlist the index sent is 0.
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent serviceIntent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev295341.app292358.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);
					startService(serviceIntent);

					Analytics.sendEvent("Podcast", "Play",
							"Podcast17351");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is on another playlist only this screen's cursor moves, so the
				// button cannot change the other playlist's track.
				if (isPlayingOwnPlaylist()) {
					Intent serviceIntent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();										
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingOwnPlaylist()) {
					Intent serviceIntent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(TrackAdvance.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				String message;
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					ShuffleMode newMode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat_box) {
				SharedPreferences repeatPrefs = getSharedPreferences(
						"com.mivorio.dev295341.app292358.SoundBoardActivity", Context.MODE_PRIVATE);
				// The mode is read from the preference file setRepeatMode writes; a missing key
				// counts as OFF, and a stored name that is not a RepeatMode makes valueOf throw.
				RepeatMode curMode = RepeatMode.valueOf(
						repeatPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				String message;
				// Example: stored OFF becomes ONE_TRACK with the repeating-current-song message,
				// so the message describes the new mode, not the old one.
				switch (curMode) {
				case ALL_TRACKS:
					message = getString(R.string.repeat_is_off);
					setRepeatMode(RepeatMode.OFF, message);
					break;
				case ONE_TRACK:
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(RepeatMode.ALL_TRACKS, message);
					break;
				case OFF:
					message = getString(R.string.repeating_current_song);
					setRepeatMode(RepeatMode.ONE_TRACK, message);
					break;
				default:
					break;
				}
			}
		}
	}//oC

	/**
	 * Acts on a context-menu choice: the group id selects the action and the item id is the list
	 * position, turned into a playlist index by adding positionOffset. Example: Delete (group 19)
	 * on row 3 deletes playlist item 3. Every handled group returns true even when a guard skipped
	 * the action; item id -1 or an unknown group goes to the superclass.
	 */
	@Override
	public 	 boolean 						onContextItemSelected(android.view.MenuItem item) {
		Intent intent = null;
		final int index = item.getItemId();
		if (index != -1) {
			final int index2 = index + positionOffset;
			switch (item.getGroupId()) {
			case MENU_SET_RINGTONE_NOTIFICATION:
				if (canSetNotification) {
					setAsRingtone(index2, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_SET_RINGTONE_PHONE:
				if (canSetRingtone) {
					setAsRingtone(index2, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_SET_RINGTONE_ALARM:
				if (canSetAlarm) {
					setAsRingtone(index2, RingtoneManager.TYPE_ALARM);
				}				
				break;
			case MENU_SHARE:
				if (canShareItem) {
					if (playlist != null) {
				    	AudioItem audioItem = playlist.getItem(index2);
						if (audioItem != null) {
							String shareMessage = describeItem(audioItem);
							if (shareMessage.length() == 0) {
								shareMessage = getString(
										R.string.listening_to,
										ActionBarHelper.getActivityTitle(this, themeId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT,
									shareMessage);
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
			case MENU_CANCEL_DOWNLOAD:
			    // Cancelling needs the bound cache; unlike download and delete there is no
			    // service-intent fallback, so without the binding nothing happens.
			    if (playlist != null && audioCache != null) {
			    	AudioItem audioItem = playlist.getItem(index2);
					if (audioItem != null) {
						audioCache.cancelDownload(audioItem.getUri());
					}
                }
				break;
			case MENU_DOWNLOAD:
			    if (playlist != null) {
			    	AudioItem audioItem = playlist.getItem(index2);
					if (audioItem != null) {
						// Only remote items that are not live streams can be downloaded; others
						// are skipped without a message.
						if (audioItem.isRemote() && !audioItem.getTrackType().isLiveStream()) { 
							if (audioCache != null) {
								// The third argument plays the role of the AUTOPLAY extra in the
								// unbound path: false for plain download, true for
								// download-and-play.
								audioCache.download(audioItem.getUri(), false, false);
							} else {
								// Without a bound cache the request goes as a DOWNLOAD intent; the
								// cache later broadcasts DOWNLOADED or ALREADY_IN_CACHE, and the
								// cache receiver starts playback when AUTOPLAY was set.
								Intent serviceIntent = new Intent(
										"com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra(
										"com.mivorio.dev295341.app292358.extra.FROM_URI", audioItem.getUri());
								serviceIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}				    		
					}
                }
				break;
			case MENU_DOWNLOAD_AND_PLAY:
			    if (playlist != null) {
			    	AudioItem audioItem = playlist.getItem(index2);
					if (audioItem != null) { 
						if (audioItem.isRemote() && !audioItem.getTrackType().isLiveStream()) {
							if (audioCache != null) {
								audioCache.download(audioItem.getUri(), false, true);
							} else {
								Intent serviceIntent = new Intent(
										"com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra(
										"com.mivorio.dev295341.app292358.extra.FROM_URI", audioItem.getUri());
								serviceIntent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", true);
								startService(serviceIntent);
					    	}
					    	Analytics.sendEvent("Podcast", "Play", "Podcast17351");
				    	}
					}
                }
				break;
			case MENU_DELETE:
			    if (playlist != null) {
			    	AudioItem audioItem = playlist.getItem(index2);
					if (audioItem != null) {
						if (audioCache != null) {
							audioCache.delete(audioItem.getUri());
						} else {
							Intent serviceIntent = new Intent(
									"com.mivorio.dev295341.app292358.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra(
									"com.mivorio.dev295341.app292358.extra.FROM_URI", audioItem.getUri());
							startService(serviceIntent);
						}				    		
					}
                }
				break;
			case MENU_STREAM:
				playTrack(index2);
				Analytics.sendEvent("Podcast", "Play", "Podcast17351");
				break;
			case MENU_PLAY:
				playTrack(index2);
				Analytics.sendEvent("Podcast", "Play", "Podcast17351");
				break;
			case MENU_PAUSE:
			    // Pause and stop act only when the service holds this playlist and the row is its
			    // current track, so a menu opened earlier cannot act on a different track.
			    if (audioService != null && playlist != null &&
			    		playlist.isSamePlaylist(audioService.getPlaylist()) &&
			    		playlist.isCurrentIndex(index2)) {
			    	audioService.refreshPlaylist(); 
			    	audioService.setActive(true); 
			    	Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
			    }
				break;					
			case MENU_STOP:
			    if (audioService != null && playlist != null &&
			    		playlist.isSamePlaylist(audioService.getPlaylist()) &&
			    		playlist.isCurrentIndex(index2)) {
			    	audioService.refreshPlaylist(); 
			    	audioService.setActive(true); 
			    	Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
			    }
				break;
			case MENU_REWIND:
			    if (audioService != null && playlist != null) {
				    // The playing row is sought back to 0 in the service; any row also has its
				    // stored cache position set to 0 when the cache is bound, so a later playTrack
				    // sends SEEK_TO 0. With neither, nothing is redrawn.
				    boolean rewound = false;
				    boolean isPlayerThisPlaylist = false;
				    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
				    		playlist.isCurrentIndex(index2)) {
				    	isPlayerThisPlaylist = true;
				    }
				    if (isPlayerThisPlaylist) {
				    	audioService.refreshPlaylist();
				    	audioService.setActive(true); 
				    	audioService.seekTo(0); 				    	
				    	if (audioCache != null) {
				    		audioCache.setPosition(playlist.getUri(index2), 0);
				    	}
				    	rewound = true;
				    } else if (audioCache != null) {
				    	audioCache.setPosition(playlist.getUri(index2), 0);
				    	rewound = true;
				    }
				    if (rewound) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
				    }
                }
				break;
			case MENU_SHOW_TRACK_INFO:
			    if (playlist != null) {
			    	AudioItem audioItem = playlist.getItem(index2);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						// The item is stored before showDialog so onPrepareDialog for the progress
						// dialog finds it and starts the fetch.
						trackInfoItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
			    }
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			// If no item is selected, try one of the other menu items
			return super.onContextItemSelected(item);
		}
		return true;
	}// oCIS

	/**
	 * Sets up the list screen and its playlist. When the manager is not loading or expanding, a
	 * non-expandable playlist is built at once from the resource arrays and shown. An expandable
	 * one is instead requested from the manager with a LOAD intent, answered through the playlist
	 * receiver. While the manager is busy, the spinner shows if it is expanding. Saved state
	 * restores the track-info fields and the refresh flags.
	 */
	@Override
	public 	 void 	 						onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		int layoutId = R.layout.audio_list;

		setContentView(layoutId);
		
		Analytics.init(this);				
										
		// A theme already set is kept; only -1 triggers the lookup.
		if (this.themeId == -1) {
			this.themeId = ActionBarHelper.getThemeIndex(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			final int iconId = resourceLookup.getDrawableId(this, "button_grid"); 
			ActionBarHelper.setHomeButton(actionBar, false, iconId);
			ActionBarHelper.applyTheme(this, actionBar, this.themeId);
		}

		final ListView listView = getListView();
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast17351_background_image);
		}
		
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// The colour is ARGB with alpha 0x7F, so the frosting is roughly half transparent over
			// the background image.
			frosting.setBackgroundColor(0x7F333333);
		}
		
		// restore the saved state
		boolean newTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			String msg = "got mLastBad7Html: " + lastHtml;
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				newTrackInfo = true;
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
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		final int fileArrayId = R.array.Podcast17351_track_files; 	    
		needsInitialSync = false;

		// True when the dialog was showing or a fetch was running before recreation.
		final boolean oldTrackInfo = showingTrackInfo || newTrackInfo;
		
		boolean expanding = Podcast17351_PlaylistManager.isLoadingOrExpanding(this);
		if (!expanding) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast17351_track_types, fileArrayId);
			if (!playlistExpandable) { 
				playlist = new PlaylistBuilder(this)
							.setFolder("Podcast17351/podcast_playlist_292358_295341_17351")
							.setTracks(this, 
									fileArrayId, 
									R.array.Podcast17351_track_titles,
									R.array.Podcast17351_track_descriptions,
									R.array.Podcast17351_track_types)
							.setExpandMode(ExpandMode.MANUAL)
							.setShuffleMode(getShuffleMode())
							.setRepeatMode(RepeatMode.OFF)
							.setDetailActivity("com.mivorio.dev295341.app292358.Podcast17351_Episode")
							.build();
				updateListAdapter(listView);
			} else {
				needRefreshAction = true;
				long maxAge = 0;
				// A plain start accepts a saved playlist up to one day old (86,400,000 ms); when
				// track info is being restored the age sent is 0.
				if (!showingTrackInfo && !oldTrackInfo) {
					// one day
					maxAge = 24 * 60 * 60 * 1000;
				}
				Intent serviceIntent = new Intent(
						"com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.action.LOAD", null,
						this, Podcast17351_PlaylistManager.class);
				serviceIntent.putExtra(
						"com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
						"Podcast17351_playlist.json");
				serviceIntent.putExtra(
						"com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
				startService(serviceIntent);
			}
		} else {
			// On recreation these flags came from the saved state; only a cold start while the
			// manager is busy has to work them out again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast17351_track_types, fileArrayId);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast17351_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleTracker.setupLayout(this, (LinearLayout) findViewById(R.id.contentLayout));
		BannerHelper.setup(this);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	} //oC

    /**
     * Builds a row's context menu from its cache status and player state, using the action as
     * group id and the list position as item id. A remote, non-live, uncached item gets download,
     * download-and-play, cancel, stream, pause, stop and rewind as its status allows. Other items
     * get play, pause, stop and rewind from the playlist's player state, plus delete when cached.
     * Without a bound cache only Share can be added.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index2 = positionOffset + info.position;
		if (playlist != null && playlist.isValidIndex(index2)) {
	    	AudioItem audioItem = playlist.getItem(index2);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (audioCache != null) {	
				if ((audioItem != null && audioItem.isRemote() && !audioItem.isLiveStream() && !audioCache.isCached(audioItem.getUri()))) {
					if (showDownloadOptions) {
						String fromUrl = audioItem.getUri();
						boolean downloadable = false;
						if (audioCache != null) {
							CacheStatus status = audioCache.getStatus(fromUrl); 
							// A row that is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING offers no
							// download; any other status does.
							if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
								downloadable = true;    			
							}
						}
						if (downloadable) {
							// download-and-play is not offered while the item is streaming
							if (audioCache.getStatus(audioItem.getUri()) != CacheStatus.STREAMING) {
								menu.add(MENU_DOWNLOAD_AND_PLAY, info.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_DOWNLOAD, info.position, 0, R.string.audio_context_menu_download);					    			
						}
					}
					String url = audioItem.getUri();
					boolean cancellable = false;
					if (audioCache != null) {
						cancellable = audioCache.getStatus(url) == CacheStatus.DOWNLOADING;
					}
					if (cancellable) {
						menu.add(MENU_CANCEL_DOWNLOAD, info.position, 0, R.string.audio_context_menu_cancel_download);
					}	
					
					boolean streamable = false;
					String url3 = audioItem.getUri();
					if (audioCache != null) {
						CacheStatus status = audioCache.getStatus(url3); 
						// Stream is hidden while the item is streaming, downloading, downloaded or
						// playing.
						if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
							streamable = true;    			
						}
					}
					if (streamable) {
						menu.add(MENU_STREAM, info.position, 0, R.string.audio_context_menu_stream);
					}	    		    			

					boolean isPlayerThisPlaylist = false;
					if (this.audioService != null) {
						isPlayerThisPlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
					}
					// A row counts as playing only when the service holds this playlist and the
					// row is its current index.
					isPlayerThisPlaylist = isPlayerThisPlaylist && playlist.isCurrentIndex(index2);
					// isPlayerThisPlaylist can only be true after the audioService check above, so
					// the service is non-null here.
					if (isPlayerThisPlaylist && this.audioService.isPlaying()) {
						menu.add(MENU_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
					}
					if (isPlayerThisPlaylist &&
							(this.audioService.isPlaying() || this.audioService.isPaused())) {
						menu.add(MENU_STOP, info.position, 0, R.string.audio_context_menu_stop);
						if (this.audioService != null && this.audioService.getPosition() > 0) {
							menu.add(MENU_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCache.getPosition(audioItem.getUri()) > 0) {
						menu.add(MENU_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isPlayerThisPlaylist = false;
					if (this.audioService != null) {
						isPlayerThisPlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
					}
					isPlayerThisPlaylist = isPlayerThisPlaylist && playlist.isCurrentIndex(index2); 
					PlayerState playerState = playlist.getPlayerState();
					// Play is offered unless this row is the one the player is currently playing.
					if (!isPlayerThisPlaylist || playerState != PlayerState.Playing) {
						menu.add(MENU_PLAY, info.position, 0, R.string.audio_context_menu_play);
					}
					if (isPlayerThisPlaylist) {
						if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
							menu.add(MENU_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
						}
						if (playerState != PlayerState.Stopped) {
							menu.add(MENU_STOP, info.position, 0, R.string.audio_context_menu_stop);							
						}
						if (this.audioService != null && this.audioService.getPosition() > 0) {
							menu.add(MENU_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCache.getPosition(audioItem.getUri()) > 0) {
						menu.add(MENU_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete only appears for items the cache reports as cached.
					if (audioItem != null && audioCache.isCached(audioItem.getUri())) {
						menu.add(MENU_DELETE, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (canShareItem) {
				menu.add(MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}//oCCM	

	/**
	 * Dialog 3 is the indeterminate spinner while info is fetched, and cancelling it stops the
	 * fetch. Dialog 2 inflates the info view once, and onPrepareDialog fills it on each show.
	 * Dialog 0 comes from DialogFactory.
	 */
	@Override
	protected Dialog 							onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			d = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new TrackInfoProgressCancelListener(this));			
			break;
		case DIALOG_ABOUT:
			d = DialogFactory.createDialog(this);
			break;
		case DIALOG_SHOWING_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			d = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
			.setOnCancelListener(new TrackInfoCancelListener(this))
			.create();
			break;
		default:
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}//oCD

	@Override
	public	 boolean 						onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				ShareActionProvider provider = (ShareActionProvider) menuItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = buildShareIntent();
					// The share intent is built when the menu is created, so it describes the
					// track playing at that moment.
					provider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.addCommonMenuItems(inflater, menu);
		
		// The refresh item is kept only when a refresh is possible; a spinner requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}// oCOM

    @Override
	protected 	 void 				 		onDestroy() {
		
		LifecycleTracker.onDestroy(this);
		
		super.onDestroy();

		AudioService app = audioService;
	    
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		
		// The background image's drawables are released along with the view reference.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null; 
		}		
	}//oD

	/**
	 * Opens the episode screen for the tapped row. The playlist travels through the manager's
	 * static holder, not the intent, and TRACK_INDEX is the playlist index.
	 * FLAG_ACTIVITY_CLEAR_TOP brings back an episode screen already in the task instead of
	 * stacking a new one.
	 */
	@Override
	protected 	 void 						onListItemClick(ListView l, View v, int pos, long id) {
		int relativeIndex = positionOffset + pos;
		if (relativeIndex >= 0) {
			Intent intent = new Intent(this, Podcast17351_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", relativeIndex);
			Podcast17351_PlaylistManager.setPlaylist(playlist);
			LifecycleTracker.runTask(this, new StartActivityTask(this, intent));
		}		               
		super.onListItemClick(l, v, pos, id);
	}//oLIC

	/**
	 * Handles the options menu. Refresh saves the scroll and player state and starts an expansion;
	 * share and stop act at once. The repeat items need a playlist. Go-to-current-track opens the
	 * episode screen only when the service is on this playlist with a current index.
	 */
	@Override
	public 	 boolean 						onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			result = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so updateListAdapter can restore it when the
			// expanded playlist arrives.
			savePlaybackState();
			expandPlaylist();
			Analytics.sendEvent("Podcast", "Refresh", "Podcast17351");
			Analytics.sendEventAll("Podcast", "Refresh", null);
			result = true;
			break;
		case R.id.share:
			Intent shareIntent = buildShareIntent();
			startActivity(shareIntent);
			result = true;
			break;
		case R.id.shuffle_mode_on: {
			ShuffleMode newMode = ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.shuffle_mode_off: {
			ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
			break;
		}
		// Without a playlist these return false and fall through to ActionBarHelper and the
		// superclass.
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
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean isPlayerThisPlaylist = false;
				isPlayerThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (isPlayerThisPlaylist && index != -1) {
					Intent intent2 = new Intent(this, Podcast17351_Episode.class);
					intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent2.putExtra("TRACK_INDEX", index);
					Podcast17351_PlaylistManager.setPlaylist(playlist);
					startActivity(intent2);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			result = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
			result = true;
			break;
		default:
			break;
		}
		// A handled item short-circuits; otherwise ActionBarHelper gets the item, then the
		// superclass.
		return result || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}// oOIS

    @Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		// The list scroll and player state are saved on every pause, for updateListAdapter to
		// restore.
		savePlaybackState();
		configChanging = false;
	}// oP

	/**
	 * For the info dialog it shows each section (artist, album, year, stream status, description)
	 * only when its text is non-empty, and otherwise hides its heading, divider and text. A
	 * missing title shows a placeholder. For the progress dialog it starts the fetch. Live streams
	 * get a stream-status fetch unless the uri equals lastHtml. Assets are opened under the
	 * playlist folder, and other items are read through the cache.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);	
		if (id == DIALOG_SHOWING_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null && trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleView.setText(trackInfoTitle);
				} else if (titleView != null) {
					titleView.setText(getString(R.string.track_has_no_title));
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}					
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} 

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}					
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} 

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}					
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} 

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}					
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} 
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting delays the scroll until after the current layout pass, when
							// the description has its height.
							scrollView.post(new ScrollRestoreRunnable(this, scrollView));
						}
					}					
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} 
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			final AudioItem audioItem = trackInfoItem; 
			if (audioItem != null) {
				if (audioItem.getTrackType().isLiveStream()) {
					String html = audioItem.getUri();
					// A uri equal to lastHtml failed before, so it is not fetched again and the
					// dialog shows the item with empty stream info.
					if (isNewHtml(html)) {
						// fetch the stream metadata in the background
						trackInfoItem = audioItem;
						StreamMetadataListener metadataListener = new StreamMetadataListener(this, audioItem);
						MetadataFetchTask mTask = new MetadataFetchTask(metadataListener);
						currentTask = mTask;
						mTask.execute(audioItem.getUri());
					} else {
						// With LoadedTrack.empty(), applyTrackInfo falls back to the item's own
						// title and an empty stream-status text.
						postTrackInfo(audioItem, LoadedTrack.empty());
					}
				} else {
					// read the track metadata in the background, from an
					// asset or from a file
					trackInfoItem = audioItem;
					FileMetadataListener fileListener = new FileMetadataListener(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask mTask = new AssetInfoTask(fileListener);
						currentTask = mTask;
						try {
							String file = audioItem.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// Example: folder "a/b" and uri "ep1.mp3" open the asset
							// "a/b/ep1.mp3"; a null or empty folder leaves the uri as the path.
							if (folder != null && !"".equals(folder)) {
								file = folder + "/" + file;
							}
							AssetFileDescriptor afd = getAssets().openFd(file);
							mTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new AssetErrorRunnable(this, audioItem));
							}
						}
					} else {
						CacheMetadataTask mTask = new CacheMetadataTask(fileListener);
						currentTask = mTask;
						mTask.execute(audioItem.getUri());
					}
				}
			} else {
				// no item to show track info for
				if (handler != null) {
					handler.post(new MissingItemRunnable(this));
				}
				Analytics.sendEventAll("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == DIALOG_ABOUT) {
			DialogFactory.prepareDialog(dialog);
		}
	}//oPD	

	/**
	 * The go-to-current-track item is visible only while the service holds this playlist and the
	 * playlist has a current index.
	 */
	@Override
	public	 boolean 						onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null && audioService != null) {
				boolean isPlayerThisPlaylist = false;
				isPlayerThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (isPlayerThisPlaylist && index != -1) {
					item.setVisible(true);
				} else {
					item.setVisible(false);
				}
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}// oPOM
	
	@Override
	protected  	 void 						onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}//oR

    @Override
	protected 	 void 						onRestoreInstanceState(
    												Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	// Kept until onResume, where it is applied to the list once.
    	listState = savedInstanceState.getParcelable("listState");
    }//oRIS
    
    @Override
    protected 	 void 						onResume() {
    	super.onResume();
    	if (listState != null) {
    		getListView().onRestoreInstanceState(listState);
    		listState = null;
    	}
    	LifecycleTracker.onResume(this);
    }//oR

    @Override
    public 		 Object 					onRetainNonConfigurationInstance() {
    	// Only records that a configuration change is under way; the superclass result is returned
    	// unchanged.
    	configChanging = true;
    	return super.onRetainNonConfigurationInstance();
    }//oRNCI
    
    /**
     * Saves the list scroll and everything needed to rebuild the track-info dialog and the refresh
     * state; the keys must match those read in onCreate and onRestoreInstanceState.
     */
    @Override
    public 		 void 						onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	listState = getListView().onSaveInstanceState();
    	outState.putParcelable("listState", listState);
    	// The item is saved only while a fetch is running; onCreate treats its presence as a
    	// track-info restore.
    	if (trackInfoItem != null) {
    		outState.putParcelable("GettingTrackInfo", trackInfoItem);
    	}
    	outState.putString("LastBad7Html", lastHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    			trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	outState.putString("TrackInfoTitle",  trackInfoTitle);
    	outState.putString("TrackInfoAlbum",  trackInfoAlbum);
    	outState.putString("TrackInfoArtist",  trackInfoArtist);
    	outState.putString("TrackInfoYear",  trackInfoYear);
    	outState.putString("TrackInfoShoutcast",  trackInfoShoutcast);
    	outState.putString("TrackInfoDescription",  trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }//oSIS 

	@Override
	protected 	 void 						onStart() {				

		super.onStart();
		
		LifecycleTracker.onStart(this);

		ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);
		
		playerType = PodcastPreferences.getPlayMode(this);

		// Binding is attempted on each start; bindAudioService's flags keep it to one bind, and
		// onStop unbinds.
		bindAudioService();
		
		// The binding flag is set before bindService so a second start before the connection
		// arrives does not bind again.
		if (!audioCacheBound && !audioCacheBinding) {  
			audioCacheBinding = true;
			Intent serviceIntent = new Intent(
					"com.mivorio.dev295341.app292358.AudioCache.action.START", null, this,
					AudioCacheService.class);
			bindService(serviceIntent, audioCacheConnection, BIND_AUTO_CREATE);
		}		


		// Each receiver is created and registered only when its field is null, and onStop clears
		// the field after unregistering, so no receiver is registered twice.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast17351$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev295341.app292358.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Podcast17351$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev295341.app292358.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast17351$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast17351$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}	 	

		Analytics.trackScreen(this, "Podcast");
	}//oS

	@Override
	protected 	 void 						onStop() {
		super.onStop();
		// A manager-built playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Podcast17351_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();	
		}	
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
	    // bindingPending is included because a bind that has not connected yet must also be
	    // unbound.
	    if (serviceBound || bindingPending) {
	    	
	    	unbindService(audioServiceConnection);

	    	serviceBound = false;
	    	bindingPending = false;
	    }
		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			// The adapter stops reading cache status before the cache service is unbound.
			adapter.setStatusSource((CacheSource) null);
		}
		if (audioCacheBound || audioCacheBinding) {
	    	
	    	unbindService(audioCacheConnection);

			audioCacheBound = false;
			audioCacheBinding = false;	    
	    }
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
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
		titleView = null;
		seekBar = null;
		
		hideRefreshProgress();

		LifecycleTracker.onStop(this);
		
		Analytics.endSession(this);
	}// oS

	@Override
	protected 	 void 						onUserLeaveHint() {
		AudioService app = audioService;
	}// oULH

	/**
	 * Binds the audio service once; further calls do nothing while a bind is pending or connected.
	 * The START intent carries PLAYER_TYPE 2, the value the play requests send. Called from
	 * onStart and by the cache receiver after an autoplay.
	 */
	final void bindAudioService() {
		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			Intent audioServiceIntent = new Intent(
					"com.mivorio.dev295341.app292358.audio.action.START", null, this,
					AudioService.class);
			audioServiceIntent.putExtra("com.mivorio.dev295341.app292358.extra.PLAYER_TYPE", 2);			

			bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
	}// bAS

    /**
     * Builds a plain-text share. With a prepared service it uses the now-playing text (unless it
     * is the no-track text) followed by the playing item's uri. Otherwise it uses describeItem of
     * the playlist's current item, and as a last resort listening_to with the screen title.
     */
    private Intent buildShareIntent() {
		String shareMessage = "";
		if (audioService != null && audioService.isPrepared()) {
	    	String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				shareMessage = getString(R.string.listening_to, title);
			}
	    	AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (shareMessage.length() > 0) {
					shareMessage += " ";	
				}
				shareMessage += audioItem.getUri();
			}
		} else if (playlist != null) {
			if (playlist.getCurrentIndex() != -1) {
				shareMessage = describeItem(playlist.getCurrentItem());
			}
		}
		if (shareMessage.length() == 0) {
			shareMessage = getString(R.string.listening_to,
					ActionBarHelper.getActivityTitle(this, themeId));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
		return shareIntent;
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist
     * without tracks, set up like the one onCreate builds, goes through the manager's static
     * holder, and the arrays go as resource ids. The manager is asked to save after expanding and
     * answers with PLAYLIST_EXPANDED or ERROR, both of which end the spinner.
     */
    final void expandPlaylist() {
		// Start the playlist manager's EXPAND service
		Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast17351_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
				.setFolder("Podcast17351/podcast_playlist_292358_295341_17351")
				.setExpandMode(ExpandMode.MANUAL)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setDetailActivity("com.mivorio.dev295341.app292358.Podcast17351_Episode")
				.build();
		if (newPlaylist != null) {
			Podcast17351_PlaylistManager.setPlaylist(newPlaylist);
			intent.putExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast17351_track_files);
			intent.putExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast17351_track_titles);
			intent.putExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast17351_track_descriptions);
			intent.putExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast17351_track_types);
			intent.putExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
					"Podcast17351_playlist.json");
			intent.putExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);

			startService(intent);
			showRefreshProgress();
		} else {
			// If the builder returns null the current list is redrawn and no spinner starts.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException, so setAsRingtone must be called with one of these three.
     */
    private String getRingtoneTypeName(int type) {
		final String typeName;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
    }
    
	final 	 ShuffleMode getShuffleMode() {
		// The shuffle mode is fixed, so the fallbacks below are never used
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();	
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}// gSM
	
	/**
	 * Removes the spinner from the refresh item and drops any pending request to show it.
	 */
	final void 		 hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * True only when the cache is bound, the uri is non-empty and the file at the cache's path for
	 * that uri exists.
	 */
	public boolean cachedFileExists(String uri) {
		return audioCache != null && uri != null && uri.length() > 0
				&& new File(audioCache.getCachedFilePath(uri)).exists();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public AudioService getAudioService() {
		return audioService;
	}

	public AudioCacheService getAudioCacheService() {
		return audioCache;
	}

    /**
     * True for a non-null uri other than the last one whose stream-status fetch failed with -1 or
     * -3.
     */
    boolean isNewHtml(String html) {
    	return html != null && !html.equals(lastHtml);
    }//i

    /**
     * Compares with isSamePlaylist, not identity, so a separate instance of the same playlist
     * still counts as this screen's.
     */
    final boolean 								isPlayingOwnPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			result = true;
		}
   	 	return result;
    }
    
	/**
	 * Makes index current and asks the service to play it, passing the cache's saved position as
	 * SEEK_TO when there is one. The item comes from the adapter at the same index, which matches
	 * the playlist index because positionOffset is 0. Nothing is sent while the service is not
	 * connected.
	 */
	void 	 									playTrack(
	                                       			 int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setActive(true);
				Intent serviceIntent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				serviceIntent.putExtra(
						"com.mivorio.dev295341.app292358.extra.TRACK_INDEX", index);
				if (audioCache != null) {
					// A position of 0 or more is sent as SEEK_TO; a negative one sends no seek.
					int position = audioCache.getPosition(audioItem.getUri());
					if (position >= 0) {
						serviceIntent.putExtra(
								"com.mivorio.dev295341.app292358.extra.SEEK_TO",
								position);
					}
				}
				startService(serviceIntent);
				// Dropped so setTrackTitle looks the title view up again.
				titleView = null;
				// After a disconnect audioService is still set but serviceBound is false, so the
				// play intent is also used to bind again.
				if (!serviceBound) {
					bindingPending = true;
					bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}// pT

	/**
	 * Clears the finished fetch, then posts the display to the handler, so a callback from the
	 * fetch task changes dialogs on the main thread.
	 */
	void postTrackInfo(AudioItem audioItem, LoadedTrack info) {	
		currentTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new ShowTrackInfoRunnable(this, audioItem, info));
		}
	}//pTI

	/**
	 * Fills the dialog fields for a live stream. With stream info the title gets the current song
	 * after a blank line, and the stream-status text lists state, listeners, peak, maximum and
	 * bitrate. Without it only the item title is used. Artist, album and year are cleared either
	 * way. Example: item "Radio" and song "Tune" give "Radio", two line separators, then "Tune".
	 */
	void applyTrackInfo(AudioItem audioItem, LoadedTrack info) {
		if (info != null && info != LoadedTrack.empty()) {
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.getTitle() + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = audioItem.getTitle();
			}
			// A status of 0 shows the offline text; any other value shows online.
			trackInfoShoutcast = new StringBuilder()
					.append(info.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.getCurrentListeners()),
							Integer.valueOf(info.getUniqueListeners())))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.getPeakListeners())))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.getMaxListeners())))
					.append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = audioItem.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.getDescription();
	}//aTI

	/**
	 * Stores the first visible row, its top offset, and the playlist's player state and current
	 * index in the activity's private preferences. Example: row 5 scrolled 30 px up is stored as
	 * listIndex 5 and listTop -30. updateListAdapter reads the two list values back.
	 */
	private void 	 							savePlaybackState() {
		int firstPosition = getListView().getFirstVisiblePosition();
		View firstView = getListView().getChildAt(0);
		int firstTop = 0;
		if (firstView != null)
		{
			firstTop = firstView.getTop();
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstPosition);
				editor.putInt("listTop", firstTop);
				if (playlist != null) {
					PlayerState playerState = playlist.getPlayerState();
					editor.putString("playerState", playerState.name());
					int currentTrack = playlist.getCurrentIndex();
					editor.putInt("currentTrack", currentTrack);
				}
				// commit writes synchronously on the calling thread.
				editor.commit();
			}
		}
	}//sPS

	/**
	 * The playlist goes to the manager through its static holder before the SAVE intent, since the
	 * intent carries only the file name.
	 */
	final 	 void 

								savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.action.SAVE", null,
				this, Podcast17351_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
				"Podcast17351_playlist.json");
		Podcast17351_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}//sP

	/**
	 * Asks SetRingtoneService to make an item a ringtone, notification or alarm sound. It requires
	 * mounted external storage, a valid index and a non-live item. Without a phone radio only the
	 * phone-ringtone type is refused. Each failure shows a toast, and SetRingtoneReceiver ignores
	 * the service's result broadcasts.
	 */
	private void 	 							setAsRingtone(
														int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (!audioItem.getTrackType().isLiveStream()) {
						TelephonyManager tm = (TelephonyManager) getSystemService(
								Context.TELEPHONY_SERVICE);
						boolean phone = true;
						// Without a TelephonyManager the device is treated as a phone.
						if (tm != null) {
							phone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						}
						if (phone || type != RingtoneManager.TYPE_RINGTONE) {
							Intent serviceIntent = new Intent(this,
									SetRingtoneService.class);
							serviceIntent
									.putExtra(
											"com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent
									.putExtra(
											"com.mivorio.dev295341.app292358.SetRingtoneService.AUDIO_FOLDER",
											playlist.getFolder());
							serviceIntent
									.putExtra(
											"com.mivorio.dev295341.app292358.SetRingtoneService.RINGTONE_TYPE", type);

							startService(serviceIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String ringtoneType = getRingtoneTypeName(type);
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneType), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();	
			}
		} else {
			String ringtoneType = getRingtoneTypeName(type);
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneType), Toast.LENGTH_LONG).show();
		}
	}// sAR

	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in the
	 * file onClick reads, and shows message through the shared toast; a null or empty message, as
	 * the options menu passes, shows nothing.
	 */
	private void 	 							setRepeatMode(
														RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}								
		// save the user preferences
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev295341.app292358.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)	{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}// sRM    

	/**
	 * Stores the text for the instance state and shows it in the track title view, looked up once
	 * and cached.
	 */
	void 	 									setTrackTitle(
														String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}//sTT

    /**
     * Puts an indeterminate spinner in the refresh item; before the menu exists it only records
     * the request, which onCreateOptionsMenu carries out.
     */
    private void 	 							showRefreshProgress() {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
    	} else {
    		startProgressWhenReady = true;
    	}
    }//sRP

	/**
	 * Gives a new playlist to the service while keeping the service on the track it is on. A
	 * service on a different playlist is left untouched. When the service holds this screen's own
	 * instance, only the player state is copied. Otherwise the service's current index is kept
	 * when it still points at the playing item, or the item is looked up in the new playlist.
	 * Example: an index of -1 with the playing item found at 6 makes 6 current in the new
	 * playlist.
	 */
	void 										syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// The service is on another playlist; returning here leaves it and the new
						// playlist unchanged.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// The playlist has no usable index, so look up the
						// item the audio service is playing
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					// A lookup that finds nothing (-1) leaves the new playlist's current index as
					// it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			// A service with no playlist also receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}//sSP
    
    /**
     * Creates the adapter on the first call, otherwise points it at the current playlist and
     * cache, then restores the saved scroll. Example: listIndex 5 and listTop -30 put row 5 30 px
     * above the top. When needsInitialSync is set and the service is bound, track 0 starts if the
     * service is stopped, or paused on another playlist; the flag is then cleared so this happens
     * once.
     */
    void 										updateListAdapter(
    												ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {		
				// audioCache may still be null here; AudioCacheServiceConnection hands it to the
				// adapter later with setStatusSource.
				setListAdapter(new PlaylistAdapter(this, playlist,
						audioCache,
						R.layout.podcast_list_row_podcast17351));
			} else {
		    	PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCache != null) {
						adapter.setStatusSource(audioCache);
					}
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int firstListIndex = prefs.getInt("listIndex", 0);
				int firstListOffsetTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(firstListIndex, firstListOffsetTop);
			}
			if (needsInitialSync && playlist != null && audioService != null) {	
				boolean isPlayerThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayerThisPlaylist)) {
					playTrack(0);
				}
				needsInitialSync = false;
			}
		}
    }

	/**
	 * Receives the audio service binding: stores the service, sets the bound flags, reconciles the
	 * service's playlist with the screen's, and rebuilds the menu.
	 */
	public static class AudioServiceConnection implements ServiceConnection {

		final Podcast17351 activity;

		public AudioServiceConnection(Podcast17351 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			activity.audioService = (AudioService) ((ServiceBinder) service).getService();
			activity.serviceBound = true;
			activity.bindingPending = false;
			if (activity.playlist != null && activity.audioService != null) {
				// An idle service gets this playlist. One holding the same playlist is adopted, so
				// the rows show the state the service keeps on it. A different one is left alone.
				Playlist svcPlaylist = activity.audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
					activity.audioService.setActive(showDownloadOptions);
				} else if (activity.playlist.isSamePlaylist(svcPlaylist)) {
					activity.playlist = svcPlaylist;
					activity.audioService.refreshPlaylist();
					activity.audioService.setActive(showDownloadOptions);
					PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}
				// The initial sync waits for the service, because updateListAdapter only starts
				// track 0 once audioService is set.
				if (activity.needsInitialSync) {
					activity.updateListAdapter(activity.getListView());
				}
			}
			// Rebuilt so the go-to-current-track item reflects the connected service.
			activity.invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioService is kept and bindingPending set, so bindAudioService does not bind again
			// and onStop still unbinds; the platform calls onServiceConnected again if the service
			// comes back.
			activity.serviceBound = false;
			activity.bindingPending = true;
		}
	}

	/**
	 * Receives the cache service binding: stores the service, asks it to load the screen's cache
	 * file, and gives it to the adapter as the row status source; a disconnect removes it from the
	 * adapter.
	 */
	public static class AudioCacheServiceConnection implements ServiceConnection {

		final Podcast17351 activity;

		public AudioCacheServiceConnection(Podcast17351 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			activity.audioCache = (AudioCacheService) ((ServiceBinder) service).getService();
			activity.audioCacheBound = true;
			activity.audioCacheBinding = false;
			// Its LOADED broadcast starts the cache sync task in the cache receiver.
			activity.audioCache.requestCache("Podcast17351_cache.dat");
			// A service already on this playlist is marked active again once the cache is
			// available.
			if (activity.audioService != null && activity.playlist != null
					&& activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())) {
				activity.audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.setStatusSource(activity.audioCache);
			}
			activity.invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Both cache flags are cleared here, so onStop skips the unbind and the next onStart
			// binds afresh.
			activity.audioCacheBound = false;
			activity.audioCacheBinding = false;
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.setStatusSource((CacheSource) null);
			}
		}
	}

	// Blinks the time view on each ProgressTimer tick.
	public static class ProgressTimerListener implements Runnable {

		final Podcast17351 activity;

		public ProgressTimerListener(Podcast17351 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			if (activity.timeView != null) {
				activity.timeView.setVisibility(activity.timeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	// Moves the seek bar to the service position, again every second while playing.
	public static class UpdateRunnable implements Runnable {

		final Podcast17351 activity;

		public UpdateRunnable(Podcast17351 activity) {
			this.activity = activity;
		}

		/**
		 * Moves the seek bar and time label to the service position. Example: 65000 ms sets
		 * progress 65000, and 0 or less shows "0:00". It reposts itself after one second only
		 * while the service is playing, so the loop ends when playback stops or pauses and must be
		 * posted again to restart.
		 */
		@Override
		public void run() {
			if (activity.audioService != null && activity.seekBar != null) {
				int position = activity.audioService.getPosition();
				if (activity.timeView == null) {
					activity.timeView = (TextView) activity.findViewById(R.id.time_current);
				}
				if (position > 0) {
					activity.seekBar.setProgress(position);
					if (activity.timeView != null) {
						activity.timeView.setText(TimeFormatter.formatMillis(position));
					}
				} else {
					activity.seekBar.setProgress(0);
					if (activity.timeView != null) {
						activity.timeView.setText("0:00");
					}
				}
				if (activity.audioService.isPlaying()) {
					activity.seekBar.postDelayed(activity.updateRunnable, 1000);
				}
			}
		}
	}

	/**
	 * OK and cancel both clear showingTrackInfo, so onSaveInstanceState no longer asks for the
	 * dialog to come back.
	 */
	public static class TrackInfoOkListener implements DialogInterface.OnClickListener {

		final Podcast17351 activity;

		public TrackInfoOkListener(Podcast17351 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.showingTrackInfo = false;
		}
	}

	public static class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

		final Podcast17351 activity;

		public TrackInfoCancelListener(Podcast17351 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			activity.showingTrackInfo = false;
		}
	}

	// Cancelling the "getting track info" dialog stops the fetch behind it.
	public static class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {

		final Podcast17351 activity;

		public TrackInfoProgressCancelListener(Podcast17351 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// With no running fetch the cancel changes nothing; otherwise removeDialog(3) discards
			// the spinner so the next request builds it fresh.
			if (activity.currentTask != null) {
				activity.currentTask.cancel(true);
				activity.currentTask = null;
				activity.trackInfoItem = null;
				activity.removeDialog(3);
			}
		}
	}

	/**
	 * Replaces the progress dialog with the info dialog: removes dialog 3, fills the fields, sets
	 * showingTrackInfo and shows dialog 2.
	 */
	public static class ShowTrackInfoRunnable implements Runnable {

		final Podcast17351 activity;
		final AudioItem item;
		final LoadedTrack info;

		public ShowTrackInfoRunnable(Podcast17351 activity, AudioItem item, LoadedTrack info) {
			this.activity = activity;
			this.item = item;
			this.info = info;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
			activity.applyTrackInfo(item, info);
			activity.showingTrackInfo = true;
			activity.showDialog(2);
			// The analytics label depends on whether the uri is still new, that is, not recorded
			// as failed by StreamMetadataListener.
			if (activity.isNewHtml(item.getUri())) {
				Analytics.sendEventAll("Podcast", "Show Track Info", "Valid 7.html");
			} else {
				Analytics.sendEventAll("Podcast", "Show Track Info", "Invalid 7.html");
			}
		}
	}

	// The asset could not be opened: only the item's own title and description are shown.
	public static class AssetErrorRunnable implements Runnable {

		final Podcast17351 activity;
		final AudioItem item;

		public AssetErrorRunnable(Podcast17351 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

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
	 * Closes the progress dialog and reports that no info could be got; posted when that dialog
	 * was prepared without an item.
	 */
	public static class MissingItemRunnable implements Runnable {

		final Podcast17351 activity;

		public MissingItemRunnable(Podcast17351 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reapplies the saved description scroll; it runs posted on the scroll view, after layout.
	 */
	public static class ScrollRestoreRunnable implements Runnable {

		final Podcast17351 activity;
		final ScrollView scrollView;

		public ScrollRestoreRunnable(Podcast17351 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		}
	}

	// Stream server status for a live stream. Error codes -1 and -3 mark the uri as a bad 7.html.
	public static class StreamMetadataListener implements InfoLoadCallback {

		final Podcast17351 activity;
		final AudioItem item;

		public StreamMetadataListener(Podcast17351 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onLoaded(LoadedTrack track) {
			activity.postTrackInfo(item, track);
		}

		@Override
		public void onError(String uri, int reasonCode) {
			switch (reasonCode) {
			case -3:
			case -1:
				// Recording the uri makes isNewHtml false for it, so later requests for this
				// stream skip the fetch.
				activity.lastHtml = uri;
				break;
			default:
				break;
			}
			activity.postTrackInfo(item, LoadedTrack.empty());
		}
	}

	// Tags read from an asset or file; null metadata leaves artist, album and year empty.
	public static class FileMetadataListener implements MetadataCallback {

		final Podcast17351 activity;
		final AudioItem item;

		public FileMetadataListener(Podcast17351 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		/**
		 * Unlike the stream path it changes the fields and dialogs directly, not through the
		 * handler, so the callback must arrive on the main thread.
		 */
		@Override
		public void onMetadata(MediaMetadataInfo metadata) {
			activity.currentTask = null;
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
