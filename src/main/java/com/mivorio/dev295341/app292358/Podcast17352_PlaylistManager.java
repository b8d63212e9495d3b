/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a broadcast. onHandleIntent picks the work from the intent action: LOAD reads a file
 * through PlaylistStore and checks its age, EXPAND rebuilds the shared current playlist from four
 * string-array resources through PlaylistBuilder and may then save it, and SAVE writes the current
 * playlist. Each step records its PlaylistStatus both in a field and in private SharedPreferences,
 * so the static isLoading, isSaving and isExpanding checks can read it through any context. A
 * CANCEL intent is caught in onStartCommand on the main thread, which marks the running store and
 * builder cancelled and stops the service.
 */
package com.mivorio.dev295341.app292358;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast17352_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by callers through the static accessors. A successful LOAD or
	 * EXPAND sets it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only in onStartCommand and never reset, so for the rest of this instance any later LOAD
	 * or EXPAND reports cancellation instead of doing its work.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a caller sees an expansion as
	 * busy under both checks.
	 */
	static boolean isLoading(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences(
				"com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			// With no stored key the result stays UNKNOWN. valueOf accepts only names of
			// PlaylistStatus constants, which are the only values setStatus writes.
			if(prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS", 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	public Podcast17352_PlaylistManager() {
		super(Podcast17352_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		//don't cancel if saving, allow it to complete
		if(status != PlaylistStatus.SAVING && playlistStore != null) {
			// Only a pending or running store is marked, so a finished store keeps the state it
			// ended with.
			if((playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = TaskState.CANCELLED;
			}
		}
		
		//always cancel expanding
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	/**
	 * Returns null on cancellation, store failure, staleness, a missing file or an I/O error.
	 * Cancellation leaves the status at LOADING; store failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistStore = new PlaylistStore();
		if(playlistStore == null) return null;

		try {
			//get current time in milliseconds
			final long currentTime = System.currentTimeMillis();

			//load playlist from file
			playlistStore.load(this, filename);
			
			//make sure store loaded without error or cancellation
			if(playlistStore.isCancelled() || playlistStore.isFailed()) {
				if(!playlistStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			
			//check age - will ignore check if maxAge is 0
			final long age = (currentTime - playlistStore.timestamp);
			if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				//playlist is stale
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			//playlist is ok to load
			playlist = playlistStore.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
		} catch (FileNotFoundException e1) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the store exists, which tells onDestroy to let this save finish
			// rather than cancel it.
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new PlaylistStore(playlist);
			if(playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					
					//success - update status and send broadcast
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					
					// Returning here skips the failure path below. An IOException from save falls
					// through to it.
					return;
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		//this is only here as the failure condition
		setStatus(PlaylistStatus.ERROR_SAVING);
		//Broadcast error if unsuccessful
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first for the main-thread callbacks. commit then writes the preference
	 * synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", 
					status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is taken from the current status, so every caller sets the failure status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}

    	//get the action
		final String action = intent.getAction();
    	
		//handle action
		if("com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is recorded before the filename is checked, so even a request with a missing
			// filename passes through LOADING before ending in ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			
			//Load playlist action
			final String filename = intent.getStringExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME");
			
			//defaults to one day
			final long maxAgeMillis = intent.getLongExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);

			if(filename != null && !"".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				//make sure not cancelled
				if(!cancelled && 
						(playlistStore == null || !playlistStore.isCancelled()) && 
						(expander == null || !expander.isCancelled())) {
					
					//send playlist broadcast if successful
					if(playlist != null) {
			    		if(playlist != null) {
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction("com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.broadcast.PLAYLIST_LOADED");
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		
				    		// The shared playlist is replaced before the broadcast, so receivers
				    		// can fetch it through getCurrentPlaylist.
				    		currentPlaylist = playlist;
				    		
				    		broadcastIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", filename);
				    		sendBroadcast(broadcastIntent);
			    		}
					}
					else {
						//send failure broadcast
			    		Intent broadcastIntent = new Intent();
			    		// The status extra tells receivers why loading failed: STALE, NOT_FOUND or
			    		// ERROR_LOADING.
			    		broadcastIntent.setAction("com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		broadcastIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS", status.name());
			    		broadcastIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", filename);
			    		sendBroadcast(broadcastIntent);
					}
				}
				else {
					//send cancelled broadcast
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else {
				//send error broadcast
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if("com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// This local shadows the static field. Without a loaded or expanded playlist there is
			// nothing to expand.
			final Playlist currentPlaylist = getCurrentPlaylist();
			if(currentPlaylist == null) {
				//nothing to expand, send error broadcast
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = currentPlaylist.getId();

			//expand playlist action
			final int filesResId = intent.getIntExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID", 
					0);
			
			final int titlesResId = intent.getIntExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID", 
					0);
			
			final int descsResId = intent.getIntExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
					0);
			
			final int trackTypesResId = intent.getIntExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
					0);
			
			final String filename = intent.getStringExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME");
			
			// A null filename passes the empty-string test, so with the flag set the save still
			// runs and ends in ERROR_SAVING.
			final boolean saveAfterExpanding = 
					(!"".equals(filename) && 
							intent.getBooleanExtra(
							"com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
							false));
			
			Playlist expandedPlaylist = null;
			
			// Cancellation is checked before any work, and the error broadcast carries the
			// playlist id rather than a filename.
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.getId());
				return;
			}
			//get the current playlist and resouces
			else if(currentPlaylist != null) {
				Resources res = getResources();
				if(res != null) {
					//setup creator
					expander = new PlaylistBuilder(
							currentPlaylist.getId(), 
							currentPlaylist.getTitle());
					
					//expand the playlist
					if(expander != null) {
						
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descs = res.getStringArray(descsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);

						// The new playlist keeps the folder, expand mode, shuffle mode and detail
						// activity of the current one, and takes its tracks from the four arrays.
						expandedPlaylist = expander
								.setFolder(currentPlaylist.getFolder())
								.setExpandMode(currentPlaylist.getExpandMode())
								.setShuffleMode(currentPlaylist.getShuffleMode())
								.setDetailActivity(currentPlaylist.getClassName())

								.addTracks(files, titles, descs, trackTypes)
								.build();
					}
				}
			}

			// A builder cancelled during build takes priority over any result it returned.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			//if expandedPlaylist is null send an error message otherwise send the completed broadcast
			else if(expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				//send playlist expanded broadcast
	    		if(expandedPlaylist != null) {
		    		Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction("com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		
		    		// The shared playlist is replaced before the broadcast, so receivers that read
		    		// it get the expanded one.
		    		Podcast17352_PlaylistManager.currentPlaylist = expandedPlaylist;
		    		
		    		broadcastIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
		    		sendBroadcast(broadcastIntent);
	    		}
				
    			// Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING
    			// and ends in SAVED or ERROR_SAVING.
    			if(saveAfterExpanding) {
    				savePlaylist(expandedPlaylist, filename);
    			}
			}
			else {
				//send error broadcast
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if("com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.action.SAVE".equals(action)) {
			// SAVING is set before the current playlist is read. savePlaylist sets it again, or
			// sets ERROR_SAVING if the playlist or filename is missing.
			setStatus(PlaylistStatus.SAVING);
			
			//save playlist action
			final Playlist currentPlaylist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME");
			
			savePlaylist(currentPlaylist, filename);
		}
		else if("com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.action.CANCEL".equals(action)) {
			//cancel action
		}
	}
	
	/**
	 * This runs on the main thread, so a CANCEL reaches a load or expansion the worker thread is
	 * running. The intent is still passed on to the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && 
				"com.mivorio.dev295341.app292358.Podcast17352.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			
			cancelled = true;
			if(playlistStore != null) {
				playlistStore.state = TaskState.CANCELLED;
			}
			
			if(expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
