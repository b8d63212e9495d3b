/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcasts tagged with the default category. Load reads a
 * PlaylistStore from a file and returns its playlist only if the store is young enough. Expand
 * rebuilds the shared current playlist with tracks from four string-array resources and can save
 * it afterwards. Save writes the shared playlist through a new PlaylistStore. Every status change
 * is kept in a field and committed to private preferences, where the static isLoading, isSaving
 * and isExpanding checks read it, and cancel requests are handled in onStartCommand on the main
 * thread.
 */
package com.mivorio.dev295341.app292358;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast17339_PlaylistManager extends IntentService {

	//Intent Actions
	private static final String ACTION_LOAD = "com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager.action.CANCEL";
	
	//Intent Categories
	private static final String CATEGORY_PLAYLIST_MANAGER = Intent.CATEGORY_DEFAULT;
	//Intent Extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app292358.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds a PlaylistStatus constant name, so receivers learn why a request ended.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS"; 
	/**
	 * Maximum cache age in milliseconds; when missing, a load uses one day, and zero or less
	 * accepts a store of any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of the string arrays that expand reads; each one defaults to 0 when its extra
	 * is missing.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	//Intent Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Error broadcasts carry EXTRA_STATUS and, when known, the filename or the playlist id.
	 */
	private static final String BROADCAST_ERROR = "com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager.broadcast.ERROR";
	
	//Preference File
	private static final String PREF_FILE_NAME = "com.mivorio.dev295341.app292358.Podcast17339.PlaylistManager";
	//Preference Variable
	private static final String PREF_STATUS = "STATUS";	
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. This one mirrors the last status written to
	 * preferences and feeds the broadcast extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Store of the latest load or save, replaced on each call, so a cancel request can mark the
	 * one in progress.
	 */
	private volatile PlaylistStore cache;
	/**
	 * Builder from the latest expand, kept so that cancel and onDestroy can stop it.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Only a cancel request sets this, and nothing here clears it, so later load and expand
	 * requests on the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives one service instance while the process lives; load and expand replace
	 * it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The name given to IntentService becomes the name of its worker thread.
	 */
	public Podcast17339_PlaylistManager() {
		super("Podcast17339_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null whenever loading is cancelled, fails, finds no file or finds a store that is
	 * too old, and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		cache = new PlaylistStore();
		if (null != cache) {
			try {
				// The time is taken before the load starts, so the store's age is measured from
				// the start of the request.
				long now = System.currentTimeMillis();
				cache.load(this, filename);
				// A cancelled load that throws nothing returns null and leaves the status as it
				// was; a failed one sets ERROR_LOADING.
				if (!cache.isCancelled() && !cache.isFailed()) {
					long ageOfCache = now - cache.timestamp;
					// With a positive maximum, the age must lie between 0 and maxAgeMillis, so a
					// timestamp later than now also counts as stale. For example, a one-day
					// maximum (86,400,000) and a store written two days earlier (172,800,000) give
					// STALE and a null result.
					if ((maxAgeMillis <= 0) || ((ageOfCache >= 0) && (ageOfCache <= maxAgeMillis))) {
						playlist = cache.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (cache.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; only a completed write broadcasts SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((null != playlist) && (null != filename) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			cache = new PlaylistStore(playlist);
			if (null == cache) {
				return;
			}
			try {
				cache.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				//Send Broadcast Intent
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(CATEGORY_PLAYLIST_MANAGER);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);
				// Returning here keeps a successful save away from the error report below.
				return;
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		//If Execution Reaches This Point Then Saving Has Not Occurred
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes the preference synchronously, so any broadcast sent after this call already
	 * finds the new status through the static checks.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		//Also Update Shared Preference
		SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Gives UNKNOWN when no status has been stored yet; a stored name is turned back into a
	 * constant with valueOf.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if ((null != settings) && settings.contains(PREF_STATUS)) { 
			String statusName = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * Copies the current status field into the intent, so every caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		//Send Broadcast Intent
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(CATEGORY_PLAYLIST_MANAGER);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;
		if (readStatus(context) == PlaylistStatus.EXPANDING) { 
			isExpanding = true;
		}
		return isExpanding;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
	 * expand runs.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean isLoading = false;
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) { 
			isLoading = true;
		}
		return isLoading;
	}
	
	static boolean isSaving(ContextWrapper context) {
		boolean isSaving = false;
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) { 
			isSaving = true;
		}
		return isSaving;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Only Cancel If Not Currently Saving
		if ((status != PlaylistStatus.SAVING) && (null != cache) && (cache.isPending() || cache.isRunning())) {
			cache.state = TaskState.CANCELLED;
		}
		if ((null != expander) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				//Get File Name
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				//Get Maximum Cache Age
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((null != filename) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel flag on the manager, the store or the builder turns the result into
					// CANCELLED_LOADING, and even a playlist that did load is dropped.
					if (!cancelled && ((cache == null) || !cache.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (null != playlist) {
							//Send Broadcast Intent
							if (null != playlist) {
								Intent intentLoaded = new Intent();
								intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
								intentLoaded.addCategory(CATEGORY_PLAYLIST_MANAGER);
								// The shared playlist is replaced before the broadcast, so
								// receivers that call getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								intentLoaded.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(intentLoaded);
							}
						} else {
							//Send Broadcast Intent
							Intent intentNotLoaded = new Intent();
							intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentNotLoaded.addCategory(CATEGORY_PLAYLIST_MANAGER);
							// Tells receivers why nothing was loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
							intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intentNotLoaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename is reported as ERROR_LOADING without creating a
					// store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				//Get Current Playlist
				Playlist srcPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String srcPlaylistId = null;
				// Expand needs a shared playlist; without one it ends as ERROR_EXPANDING, and the
				// error carries no id.
				if (null != srcPlaylist) {
					srcPlaylistId = srcPlaylist.getId();
					//Get Extras
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which passes this empty-string test;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	
					// A cancel received before this point ends the request before any builder is
					// made, and the return skips the result checks below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.getId());
						return;
					} else if (null != srcPlaylist) {
						Resources resources = getResources();
						if (null != resources) {
							// The builder keeps the source id and title and copies folder, expand
							// mode, shuffle mode and detail activity, then adds the tracks from
							// the four arrays.
							expander = new PlaylistBuilder(srcPlaylist.getId(), srcPlaylist.getTitle());
							if (null != expander) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandedPlaylist = expander
										.setFolder(srcPlaylist.getFolder())
										.setExpandMode(srcPlaylist.getExpandMode())
										.setShuffleMode(srcPlaylist.getShuffleMode())
										.setDetailActivity(srcPlaylist.getClassName())

										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}			
					// A builder cancelled during the build takes precedence over any playlist it
					// returned.
					if ((null != expander) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						//If Successfully Expanded Playlist Then Send Broadcast 
						if (null != expandedPlaylist) {
							//Send Broadcast Intent
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentExpanded.addCategory(CATEGORY_PLAYLIST_MANAGER);
							currentPlaylist = expandedPlaylist;
							intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(intentExpanded);
						}
						//If Saving After Expanding Then Save
						if (saveAfter) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set even before savePlaylist checks its inputs.
				setStatus(PlaylistStatus.SAVING);
				//Get File Name
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever playlist is currently shared; with none, the request ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//Do Nothing
			}
		}
	}
	
	/**
	 * Cancel is handled here, on the main thread, so it takes effect while onHandleIntent is still
	 * busy with an earlier intent. The cancel intent itself is still queued by super, and
	 * onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != cache) {
					cache.state = TaskState.CANCELLED;		
				}
				if (null != expander) {
					expander.cancel();
				}		
				// Asks the system to stop this service, which also triggers the cancellation
				// checks in onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
