/*
 * An IntentService that keeps a single shared playlist and, on request, loads it from a file,
 * expands it with tracks from string-array resources, or saves it. Each outcome is announced by
 * broadcast. onHandleIntent processes requests one by one on the worker thread, using
 * PlaylistStore for file work and PlaylistBuilder for expansion. A successful load or expansion
 * replaces the static currentPlaylist, which later EXPAND and SAVE requests depend on. Status is
 * written by setStatus to a field and to private SharedPreferences for the static queries, while
 * cancellation flags are set from onStartCommand and checked by the worker between steps.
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

public class Podcast17345_PlaylistManager extends IntentService {

	/**
	 * Set only when a CANCEL arrives and never cleared, so every later LOAD or EXPAND in this
	 * instance ends as cancelled. Volatile because it crosses from the main thread to the worker
	 * thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Status last set by this instance. It supplies the STATUS extra of error and NOT_LOADED
	 * broadcasts and guards onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the builder of the latest EXPAND even after it finishes, for cancellation and for the
	 * cancel test in LOAD.
	 */
	private volatile PlaylistBuilder playlistExpander;

	/**
	 * Points at the store of the most recent load or save, since both loadPlaylist and
	 * savePlaylist replace it.
	 */
	private volatile PlaylistStore playlistStore;

	/**
	 * Static, so the playlist survives the service being stopped; changed only by a successful
	 * LOAD or EXPAND and by setPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Playlist getPlaylist() {

		return currentPlaylist;
	}

	/**
	 * Yields a playlist only for a load that was neither cancelled nor failed and is within
	 * maxAge; otherwise yields null, with the status telling why. A maxAge of zero or less skips
	 * the age test. Example: a timestamp 1000 ms after now gives age -1000, which counts as STALE
	 * whenever maxAge is positive.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {

		Playlist playlist = null;
		playlistStore = new PlaylistStore();

		if (playlistStore != null) {

			try {

				// Sampled before load, so reading time is not counted in the age.
				long now = System.currentTimeMillis();

				playlistStore.load(this, playlistFilename);

				// A cancelled store returns null and leaves the status at LOADING; a failed one sets
				// ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {

					long age = now - playlistStore.timestamp;

					// a playlist older than maxAge, or dated in the future, is stale
					if (maxAge > 0 && (age < 0 || age > maxAge)) {

						setStatus(PlaylistStatus.STALE);

					} else {

						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}

				} else if (playlistStore.isFailed()) {

					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			}

			catch (FileNotFoundException e) {

				// Caught ahead of IOException because it is a subclass, which separates NOT_FOUND
				// from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}

			catch (IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return playlist;
	}

	/**
	 * Supplies the playlist used by the next EXPAND or SAVE.
	 */
	static void setPlaylist(Playlist playlist) {

		Podcast17345_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Announces PLAYLIST_SAVED with the filename on success, or ERROR_SAVING through
	 * broadcastError when an IOException occurs. A null playlist or a null or empty outFile is
	 * rejected before any store is created.
	 */
	private void savePlaylist(Playlist playlist, String outFile) {

		if (playlist == null || outFile == null || "".equals(outFile)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outFile, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Storing the new store in the field makes it reachable by a CANCEL during the write.
		playlistStore = new PlaylistStore(playlist);

		if (playlistStore == null) {

			return;
		}

		try {

			playlistStore.save(this, outFile);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
					outFile);
			sendBroadcast(intent);
		}

		catch (IOException e) {

			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outFile, null);
		}

	}

	/**
	 * The preference name must stay identical to the one in readStatus. commit blocks until the
	 * value is written.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager",
				Context.MODE_PRIVATE);

		if (sharedPrefs != null) {

			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

			if (sharedPrefsEditor != null) {

				sharedPrefsEditor.putString("STATUS", status.name());

				sharedPrefsEditor.commit();
			}

		}

	}

	/**
	 * The status name sent is whatever was set last, so callers set the error or cancel status
	 * before calling. Null filename or playlist id extras are omitted.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS",
				status.name());

		if (filename != null)

			intent.putExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
					filename);

		if (playlistId != null)

			intent.putExtra(
					"com.mivorio.dev295341.app292358.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);

		sendBroadcast(intent);
	}

	/**
	 * Reads the stored status, not a field, so callers need no service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {

		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * An EXPANDING status makes both isLoading and isSaving return true.
	 */
	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus readStatus = readStatus(context);

		return readStatus == PlaylistStatus.LOADING
				|| readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus readStatus = readStatus(context);

		return readStatus == PlaylistStatus.SAVING
				|| readStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN until a status has been stored. valueOf throws IllegalArgumentException on a
	 * string that is not a PlaylistStatus constant name.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager",
				Context.MODE_PRIVATE);

		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {

			readStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return readStatus;
	}

	public Podcast17345_PlaylistManager() {

		// IntentService gives its worker thread this name.
		super("Podcast17345_PlaylistManager");
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	/**
	 * Cancels whatever store or builder is still pending or running. A store is left alone while
	 * the status is SAVING, so a save in progress is not marked cancelled.
	 */
	@Override
	public void onDestroy() {

		if (status != PlaylistStatus.SAVING
				&& playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning()))

			playlistStore.state = TaskState.CANCELLED;

		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander
						.isRunning()))

			playlistExpander.cancel();

		super.onDestroy();
	}

	/**
	 * Handles one intent at a time on the worker thread; null intents and unmatched actions are
	 * ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Playlist playlistLoaded, playlistExpanded;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.action.LOAD"
					.equals(action)) {

				// Set first, so an immediate filename error still follows a LOADING state.
				setStatus(PlaylistStatus.LOADING);
				String outFile = intent
						.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms equals 24 × 60 × 60 × 1000, one day.
				long maxAge = intent
						.getLongExtra(
								"com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				if (outFile == null || "".equals(outFile)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(outFile, null);
					return;

				}

				playlistLoaded = loadPlaylist(outFile, maxAge);

				// Tested after the load, so a CANCEL received mid-load replaces the status the
				// load set. A builder cancelled by an earlier EXPAND also counts here, because
				// playlistExpander is not cleared.
				if (cancelled
						|| (playlistStore != null && playlistStore
								.isCancelled())
						|| (playlistExpander != null && playlistExpander
								.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(outFile, null);

				}

				else if (playlistLoaded != null) {

					if (playlistLoaded != null) {

						Intent intent2 = new Intent();
						intent2.setAction("com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// A load that is not successful keeps the previous currentPlaylist.
						currentPlaylist = playlistLoaded;
						intent2.putExtra(
								"com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
								outFile);
						sendBroadcast(intent2);
					}

				}

				else {

					// Reached for STALE, NOT_FOUND or ERROR_LOADING, and the STATUS extra tells
					// which; a cancelled load is handled by the first branch.
					Intent intent2 = new Intent();
					intent2.setAction("com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra(
							"com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS",
							status.name());
					intent2.putExtra(
							"com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
							outFile);
					sendBroadcast(intent2);
				}

			} else if ("com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.action.EXPAND"
					.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// The local copy keeps the expansion working on one playlist even if setPlaylist
				// runs meanwhile.
				Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String foundPlaylistId = playlistToExpand.getId();

				// Missing extras give id 0, for which getStringArray throws
				// Resources.NotFoundException.
				int filesResId = intent
						.getIntExtra(
								"com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID",
								0);

				int titlesResId = intent
						.getIntExtra(
								"com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID",
								0);

				int descriptionsResId = intent
						.getIntExtra(
								"com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);

				int trackTypesResId = intent
						.getIntExtra(
								"com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);

				String outFile = intent
						.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME");

				// "".equals(null) is false, so a null filename with SAVE_AFTER_EXPANDING true
				// still attempts a save, which savePlaylist rejects with ERROR_SAVING after the
				// PLAYLIST_EXPANDED broadcast.
				boolean saveAfterExpanding = !"".equals(outFile)
						&& intent
								.getBooleanExtra(
										"com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);

				playlistExpanded = null;

				if (cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.getId());

				} else {

					Resources res = getResources();
					if (res != null) {

						playlistExpander = new PlaylistBuilder(playlistToExpand.getId(), playlistToExpand.getTitle());
						if (playlistExpander != null) {

							String files[] = res
									.getStringArray(filesResId);
							String titles[] = res
									.getStringArray(titlesResId);
							String descriptions[] = res
									.getStringArray(descriptionsResId);
							String trackTypes[] = res
									.getStringArray(trackTypesResId);
							// The result copies the current playlist's id, title, folder, expand
							// and shuffle modes and detail class name, and adds tracks from the
							// four arrays.
							playlistExpanded = playlistExpander.setFolder(playlistToExpand.getFolder()).setExpandMode(
									playlistToExpand.getExpandMode()).setShuffleMode(playlistToExpand
									.getShuffleMode()).setDetailActivity(playlistToExpand.getClassName())

									.addTracks(files, titles, descriptions,
											trackTypes)
									.build();
						}

					}

				}

				// Order of checks: a cancel already reported, a cancel observed by the builder, a
				// missing result, then success.
				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					// Already reported when the cancel was seen above.
				} else if (playlistExpander != null
						&& playlistExpander.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, foundPlaylistId);
				}

				else if (playlistExpanded == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, foundPlaylistId);

				} else {

					// EXPANDED is stored before broadcasting; an optional save afterwards changes
					// the status again.
					setStatus(PlaylistStatus.EXPANDED);

					if (playlistExpanded != null) {

						Intent intent2 = new Intent();
						intent2.setAction("com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlistExpanded;
						intent2.putExtra(
								"com.mivorio.dev295341.app292358.PlaylistManager.extra.PLAYLIST_ID",
								playlistExpanded.getId());
						sendBroadcast(intent2);

						if (saveAfterExpanding)

							savePlaylist(playlistExpanded, outFile);
					}

				}

			} else if ("com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.action.SAVE"
					.equals(action)) {

				// On valid input savePlaylist sets SAVING again; on invalid input it sets
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.action.CANCEL"
					.equals(action)) {

				// handled in onStartCommand
			}

		}

	}

	/**
	 * Runs on the main thread before the intent joins the queue, which lets CANCEL reach work
	 * already running in onHandleIntent. The intent still goes to super and later arrives in
	 * onHandleIntent, where the CANCEL branch does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();
			if ("com.mivorio.dev295341.app292358.Podcast17345.PlaylistManager.action.CANCEL"
					.equals(action)) {

				cancelled = true;
				if (playlistStore != null)

					playlistStore.state = TaskState.CANCELLED;

				if (playlistExpander != null)

					playlistExpander.cancel();

				// Ending the service triggers onDestroy, which cancels any store or builder still
				// pending or running.
				stopSelf();
			}

		}

		return super.onStartCommand(intent, flags, startId);
	}

}
