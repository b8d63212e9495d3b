/*
 * An IntentService that loads, expands and saves one shared playlist in answer to LOAD, EXPAND,
 * SAVE and CANCEL intents, and reports each outcome by broadcast. onHandleIntent handles one
 * request at a time on the worker thread. Reading and writing go through PlaylistStore, and track
 * building goes through PlaylistBuilder. A successful LOAD or EXPAND stores its result in the
 * static currentPlaylist, which EXPAND and SAVE then read, so they fail unless a playlist was set
 * earlier. Each status change goes through setStatus, which keeps it in a field and in private
 * SharedPreferences for the static is* queries, while CANCEL is acted on in onStartCommand.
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

public class Podcast17344_PlaylistManager extends IntentService {

	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 * It is never reset, so after a CANCEL every later LOAD or EXPAND in the same instance reports
	 * cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Most recent status set by this instance. broadcastError and the NOT_LOADED broadcast copy
	 * its name, and onDestroy checks it; the static queries read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Builder of the latest EXPAND, kept after it finishes so onStartCommand and onDestroy can
	 * cancel it and LOAD can check it.
	 */
	private volatile PlaylistBuilder playlistExpander;

	/**
	 * Replaced by every loadPlaylist and savePlaylist call, so it always refers to the latest load
	 * or save.
	 */
	private volatile PlaylistStore playlistStore;

	/**
	 * Static, so it outlives each service instance; replaced only by a successful LOAD, a
	 * successful EXPAND or setPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Playlist getPlaylist() {

		return currentPlaylist;
	}

	/**
	 * Returns the loaded playlist only when the store ends neither cancelled nor failed and the
	 * data is not stale; otherwise returns null, with the status saying why. A maxAge of zero or
	 * less turns the age check off. Example: maxAge 86400000 and a timestamp 90000000 ms before
	 * now gives age 90000000, which exceeds maxAge, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {

		Playlist playlist = null;
		playlistStore = new PlaylistStore();

		if (playlistStore != null) {

			try {

				// The time is taken before load, so time spent reading the file does not add to
				// the age.
				long now = System.currentTimeMillis();

				playlistStore.load(this, playlistFilename);

				// If the store ends cancelled, null is returned and the status stays LOADING; if it
				// ends failed, null is returned and the status is ERROR_LOADING.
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

				// This catch must come before the IOException one because FileNotFoundException is
				// its subclass; a missing file therefore ends as NOT_FOUND instead of
				// ERROR_LOADING.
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
	 * Lets other code supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setPlaylist(Playlist playlist) {

		Podcast17344_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * On success ends in SAVED with a PLAYLIST_SAVED broadcast carrying the filename; on an
	 * IOException ends in ERROR_SAVING with an ERROR broadcast. A null playlist or a null or empty
	 * outFile fails at once, before playlistStore is replaced.
	 */
	private void savePlaylist(Playlist playlist, String outFile) {

		if (playlist == null || outFile == null || "".equals(outFile)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outFile, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing playlistStore lets a CANCEL arriving during the write mark this store.
		playlistStore = new PlaylistStore(playlist);

		if (playlistStore == null) {

			return;
		}

		try {

			playlistStore.save(this, outFile);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * The preference name must match the one in readStatus. commit writes synchronously, so each
	 * call blocks until the value is stored.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager",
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
	 * The ERROR broadcast carries the current status name, so callers set the specific error or
	 * cancel status first. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.broadcast.ERROR");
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
	 * The static queries read the persisted status, so any component with a context can call them
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {

		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving.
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
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string names no PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager",
				Context.MODE_PRIVATE);

		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {

			readStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return readStatus;
	}

	public Podcast17344_PlaylistManager() {

		// IntentService uses this name for its worker thread.
		super("Podcast17344_PlaylistManager");
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	/**
	 * Cancels a store or builder still pending or running when the service is destroyed. A store
	 * is skipped while the status is SAVING, so an unfinished save is not marked cancelled.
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
	 * Runs on the worker thread, dispatching on the action; a null intent or an unmatched action
	 * does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Playlist playlistLoaded, playlistExpanded;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.action.LOAD"
					.equals(action)) {

				// LOADING is stored before validation, so even an immediate failure is preceded by
				// a LOADING state.
				setStatus(PlaylistStatus.LOADING);
				String outFile = intent
						.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME");
				// When the extra is absent the limit is 86400000 ms, which is 24 × 60 × 60 × 1000,
				// one day.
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

				// Checked after loadPlaylist, so a CANCEL that arrives during the load overrides
				// the status the load set. Because playlistExpander is kept from an earlier
				// EXPAND, an expansion cancelled before also makes this LOAD report
				// CANCELLED_LOADING.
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
						intent2.setAction("com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load; a failed or cancelled
						// load keeps the previous one.
						currentPlaylist = playlistLoaded;
						intent2.putExtra(
								"com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
								outFile);
						sendBroadcast(intent2);
					}

				}

				else {

					// Reached for STALE, NOT_FOUND or ERROR_LOADING; STATUS says which.
					Intent intent2 = new Intent();
					intent2.setAction("com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra(
							"com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS",
							status.name());
					intent2.putExtra(
							"com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME",
							outFile);
					sendBroadcast(intent2);
				}

			} else if ("com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.action.EXPAND"
					.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Later steps read this local copy, so a setPlaylist call during expansion does
				// not change which playlist is expanded.
				Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String foundPlaylistId = playlistToExpand.getId();

				// Each id names a string-array resource. When an extra is absent the id is 0, for
				// which getStringArray throws Resources.NotFoundException.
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

				// A null outFile passes this test because "".equals(null) is false. Example:
				// FILENAME absent and SAVE_AFTER_EXPANDING true gives a PLAYLIST_EXPANDED
				// broadcast, then savePlaylist sets ERROR_SAVING and sends an ERROR broadcast.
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
							// The new playlist keeps the id, title, folder, expand mode, shuffle
							// mode and detail class name of the current one, and takes its tracks
							// from the four arrays.
							playlistExpanded = playlistExpander.setFolder(playlistToExpand.getFolder()).setExpandMode(
									playlistToExpand.getExpandMode()).setShuffleMode(playlistToExpand
									.getShuffleMode()).setDetailActivity(playlistToExpand.getClassName())

									.addTracks(files, titles, descriptions,
											trackTypes)
									.build();
						}

					}

				}

				// Checked in order: a cancel already reported, a cancel seen by the builder, no
				// result, then success.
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

					// EXPANDED is stored before the broadcast; an optional save then moves the
					// status on to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					if (playlistExpanded != null) {

						Intent intent2 = new Intent();
						intent2.setAction("com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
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

			} else if ("com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.action.SAVE"
					.equals(action)) {

				// savePlaylist sets SAVING again on valid input, or ERROR_SAVING on invalid input.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.action.CANCEL"
					.equals(action)) {

				// handled in onStartCommand
			}

		}

	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can reach a load or
	 * expansion still running in onHandleIntent. The CANCEL intent is still passed to super and
	 * later reaches onHandleIntent, where it has no effect.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();
			if ("com.mivorio.dev295341.app292358.Podcast17344.PlaylistManager.action.CANCEL"
					.equals(action)) {

				cancelled = true;
				if (playlistStore != null)

					playlistStore.state = TaskState.CANCELLED;

				if (playlistExpander != null)

					playlistExpander.cancel();

				// stopSelf ends the service, and onDestroy then cancels any store or builder still
				// pending or running.
				stopSelf();
			}

		}

		return super.onStartCommand(intent, flags, startId);
	}

}
