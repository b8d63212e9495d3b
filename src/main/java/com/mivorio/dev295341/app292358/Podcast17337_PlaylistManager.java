package com.mivorio.dev295341.app292358;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists, on a background
 * thread.
 * Supports loading a playlist from a file, and saving a playlist after it has
 * been modified.
 */
public class Podcast17337_PlaylistManager extends IntentService {

	/*
	 * Constants to identify broadcast actions (known as "action strings").
	 */
	public static final
	String ACTION_PLAYLIST_LOADED
	= "com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final
	String ACTION_PLAYLIST_NOT_LOADED
	= "com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final
	String ACTION_PLAYLIST_SAVED
	= "com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final
	String ACTION_PLAYLIST_EXPANDED
	= "com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final
	String ACTION_ERROR
	= "com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager.broadcast.ERROR";

	/*
	 * Constants to identify intent actions for invoking this IntentService.
	 */
	public static final
	String ACTION_LOAD
	= "com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager.action.LOAD";
	public static final
	String ACTION_EXPAND
	= "com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager.action.EXPAND";
	public static final
	String ACTION_SAVE
	= "com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager.action.SAVE";
	public static final
	String ACTION_CANCEL
	= "com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager.action.CANCEL";

	/*
	 * Constants used for intent extras.
	 */
	public static final
	String EXTRA_FILENAME
	= "com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME";
	/**
	 * Unlike the action strings, these extra keys carry no per-podcast prefix, so they are
	 * identical to those of Podcast17338_PlaylistManager. Only the action strings and the
	 * preferences file tell the two managers apart.
	 */
	public static final
	String EXTRA_PLAYLIST_ID
	= "com.mivorio.dev295341.app292358.PlaylistManager.extra.PLAYLIST_ID";
	public static final
	String EXTRA_STATUS
	= "com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS";
	public static final
	String EXTRA_FILES_RES_ID
	= "com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID";
	public static final
	String EXTRA_TITLES_RES_ID
	= "com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID";
	public static final
	String EXTRA_DESCRIPTIONS_RES_ID
	= "com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final
	String EXTRA_TRACK_TYPES_RES_ID
	= "com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final
	String EXTRA_SAVE_AFTER_EXPANDING
	= "com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final
	String EXTRA_MAX_AGE_MILLISECS
	= "com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/*
	 * Constants for shared preferences.
	 */
	public static final
	String PREFERENCES_FILE_NAME
	= "com.mivorio.dev295341.app292358.Podcast17337.PlaylistManager";
	public static final
	String STATUS_PREF
	= "STATUS";

	/*
	 * A volatile variable that allows other threads to look up
	 * this service's current status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Used to record the cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * The playlist currently selected by this app.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The store used by the current load or save operation.
	 */
	private volatile PlaylistStore store;

	/**
	 * The builder used by the current expand operation.
	 */
	private volatile PlaylistBuilder expander;

	/**
	 * Indicates whether a playlist is currently being expanded.
	 * @return <code>true</code> if a playlist is currently being
	 * expanded, otherwise <code>false</code>
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether the current playlist is being loaded.
	 * @return <code>true</code> if the current playlist is being loaded,
	 * otherwise <code>false</code>
	 */
	static boolean isLoading(ContextWrapper context)
	{
		// EXPANDING counts as loading as well, since an expand replaces the current playlist.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether the current playlist is being saved.
	 * @return <code>true</code> if the current playlist is being saved,
	 * otherwise <code>false</code>
	 */
	static boolean isSaving(ContextWrapper context)
	{
		// EXPANDING also counts as saving, because an expand may end by saving to EXTRA_FILENAME.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the status persisted by setStatus, so other components can follow the worker's
	 * progress without a reference to the service. Returns UNKNOWN when nothing has been stored
	 * yet.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
									 PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_PREF))
		{
			String statusString = settings.getString(STATUS_PREF,
											PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant, so STATUS_PREF must only be written with name().
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	/**
	 * Gets the current playlist.
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * The current playlist is static, so it is shared by every caller in the process and outlives
	 * each service instance.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	public Podcast17337_PlaylistManager() {
		super("Podcast17337_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Called when the service shuts down.
	 */
	@Override
	public void onDestroy()
	{
		// A store is marked cancelled here only when no save is in progress. During SAVING it is
		// left to run.
		if (status != PlaylistStatus.SAVING)
		{
			// It's OK to cancel a loading operation, but not a saving one.
			if (store != null && (store.isPending() || store.isRunning()))
			{
				store.state = TaskState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, since any save that follows an expand
		// runs through the store, not the builder.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called to respond to startService().
	 * Handles a cancel request at once, without waiting for queued work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			// Cancel is acted on here, on the main thread, because onHandleIntent would only see
			// it after the queued load, expand or save had finished.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// Later steps of the running load or expand check this flag. Nothing here clears
				// it, so it stays set for the rest of this instance's life.
				cancelled = true;
				if (store != null)
					store.state = TaskState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Load the playlist from the specified XML file.
				setStatus(PlaylistStatus.LOADING);
				final String fileName
				= intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				// A missing or empty file name is reported as ERROR_LOADING. The error broadcast
				// has no EXTRA_FILENAME when the name was null.
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist read before the
					// cancel arrived never becomes current. A cancelled expander left from an
					// earlier expand on this instance also makes the load report
					// CANCELLED_LOADING.
					if (cancelled || (store != null && store.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// Broadcast to the world that we have a new playlist.
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast goes out, so
							// receivers can fetch it with getCurrentPlaylist(). The status stays
							// FRESH, as set by loadPlaylist.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						// We couldn't load the playlist for some reason.
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expand the current playlist with the tracks from the given resources.
				setStatus(PlaylistStatus.EXPANDING);
				// The current playlist is read once, so a concurrent setCurrentPlaylist cannot mix
				// two playlists within one expand.
				Playlist oldCurrentPlaylist = currentPlaylist;
				Playlist newCurrentPlaylist = null;
				String playlistId = null;
				if (oldCurrentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					playlistId = oldCurrentPlaylist.getId();
					// Each resource id defaults to 0, which is not a valid resource id, and
					// getStringArray then throws Resources.NotFoundException. All four extras must
					// name string-array resources.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName
					= intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null file name passes this test, so a save can still be requested;
					// savePlaylist then reports ERROR_SAVING. Only an empty name always disables
					// the save.
					if (!"".equals(fileName))
					{
						saveAfterExpanding
						= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
					}
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldCurrentPlaylist.getId());
					}
					else if (oldCurrentPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							expander = new PlaylistBuilder(oldCurrentPlaylist.getId(), oldCurrentPlaylist.getTitle());
							if (expander != null)
							{
								final String[] filesToAdd = resources.getStringArray(filesResId);
								final String[] titlesToAdd = resources.getStringArray(titlesResId);
								final String[] descriptionsToAdd = resources.getStringArray(descriptionsResId);
								final String[] trackTypesToAdd = resources.getStringArray(trackTypesResId);
								// The builder keeps the old playlist's id, title, folder, expand
								// mode, shuffle mode and episode activity. The tracks come from
								// the resource arrays.
								newCurrentPlaylist = expander
										.setFolder(oldCurrentPlaylist.getFolder())
										.setExpandMode(oldCurrentPlaylist.getExpandMode())
										.setShuffleMode(oldCurrentPlaylist.getShuffleMode())
										.setDetailActivity(oldCurrentPlaylist.getClassName())

										.addTracks(filesToAdd, titlesToAdd,
												descriptionsToAdd, trackTypesToAdd)
										.build();
							}
						}
					}
					// This is checked after building because a cancel from onStartCommand can
					// arrive while the builder runs. A cancelled expand leaves the current
					// playlist unchanged.
					if (status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newCurrentPlaylist != null)
					{
						// EXPANDED is set before the optional save, which moves the status on to
						// SAVING and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (newCurrentPlaylist != null)
						{
							// Broadcast to the world that we have a new, expanded playlist.
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newCurrentPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newCurrentPlaylist.getId());
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding)
						{
							// Save the new playlist to the specified file.
							savePlaylist(newCurrentPlaylist, fileName);
						}
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Save the current playlist to the specified XML file.
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing file name is turned into ERROR_SAVING by
				// savePlaylist.
				final Playlist playlist = currentPlaylist;
				final String fileName
				= intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Loads a playlist from file.
	 *
	 * @param fileName the name of the XML file from which to load the playlist
	 *
	 * @param maxAgeMillisecs the maximum age (in milliseconds) for the
	 * information in the playlist file. If set to zero, disables age checking.
	 * If older than that, the playlist will be considered to be too old to use.
	 * 
	 * @return the playlist which was loaded, or <code>null</code> if unable
	 * to load it
	 */
	private Playlist loadPlaylist(final String fileName,
								  final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		store = new PlaylistStore();
		if (store != null)
		{
			// The FileNotFoundException catch must stay before the IOException one, since it is a
			// subclass. A missing file yields NOT_FOUND and other read errors ERROR_LOADING.
			try {
				// The clock is read before the file, so a slow read does not add to the measured
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				store.load(this, fileName);
				// A cancelled or failed read that threw nothing returns null and sets the status
				// to CANCELLED_LOADING or ERROR_LOADING.
				if (store.isCancelled() || store.isFailed())
				{
					// Nothing usable was read from the file.
					setStatus(store.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
							: PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// store.timestamp is compared in milliseconds. Example: with the one-day
					// default of 86400000 (24 × 60 × 60 × 1000) and a file written 90000000 ms
					// ago, the age exceeds the limit and the result is STALE.
					final long fileAgeMillisecs = currentTimeMillis - store.timestamp;
					// A zero or negative limit disables the check. A negative age, meaning a
					// timestamp in the future, is treated as stale too.
					if (maxAgeMillisecs > 0 &&
							(fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs))
					{
						// We've loaded the playlist from the file OK, but the file is too old to use.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// We've loaded the playlist from the file.
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// We couldn't find the playlist file.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				// We couldn't read the playlist file.
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the specified playlist to XML file.
	 *
	 * @param playlist the playlist to save.
	 * @param fileName the name of the file in which to save it.
	 */
	private void savePlaylist(final Playlist playlist,
							  final String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			// SAVING is set again because a save that follows an expand arrives with EXPANDED.
			// While SAVING, onDestroy leaves the store alone.
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistStore(playlist);
			if (store != null)
			{
				try {
					store.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast to the world that we saved the playlist OK.
					final Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(broadcast);
				} catch (IOException ioe) {
					// We couldn't save the playlist file.
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	private void setStatus(final PlaylistStatus status)
	{
		// The field is set first so broadcastError, which reads it, reports the status just set.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
									 PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREF, status.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows, and readStatus in a receiver sees it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus first, as EXTRA_STATUS comes from the status field. The file
		// name and playlist id extras are left out when null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
}
