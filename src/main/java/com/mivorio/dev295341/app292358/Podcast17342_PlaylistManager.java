package com.mivorio.dev295341.app292358;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding and saving of playlists asynchronously
 *
 * <p>State information is stored to a shared preference</p>
 *
 */
public class Podcast17342_PlaylistManager extends IntentService {

    /**
     * Name of shared preference file that stores playlist manager status
     */
    private static final String PLAYLISTMANAGER_SHAREDPREFERENCE_FILE = "com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager";

    /**
     * Playlist filename extra used by load and save commands and their broadcasts
     */
    private static final String PLAYLISTMANAGER_EXTRA_FILENAME = "com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME";

    /**
     * Maximum age of a playlist file. Playlist file specified via intent extras. Default is one day.
     */
    private static final String PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Playlist ID extra sent with expanded and error broadcasts
     */
    private static final String PLAYLISTMANAGER_EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app292358.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Files resource id specified by intent extras command to determine where list of files are resourced from
     */
    private static final String PLAYLISTMANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Titles resource id specified by intent extras command to determine where list of titles are resourced from
     */
    private static final String PLAYLISTMANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Descriptions resource id specified by intent extras command to determine where list of descriptions are resourced from
     */
    private static final String PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Track types resource id specified by intent extras command to determine where list of track types are resourced from
     */
    private static final String PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Save playlist after expanding specified by intent extras command
     */
    private static final String PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status of playlist processing sent with error and not loaded broadcasts
     */
    private static final String PLAYLISTMANAGER_EXTRA_STATUS = "com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS";

    /**
     * Broadcast event when a playlist is successfully loaded
     */
    private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast event when a playlist is successfully saved
     */
    private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast event when a playlist is successfully expanded
     */
    private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast event when error occurs during playlist processing
     */
    private static final String PLAYLISTMANAGER_BROADCAST_ERROR = "com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager.broadcast.ERROR";

    /**
     * Broadcast event when a playlist could not be loaded
     */
    private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Playlist command to load a playlist
     */
    public static final String PLAYLISTMANAGER_ACTION_LOAD = "com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager.action.LOAD";

    /**
     * Playlist command to cancel a playlist processing task
     */
    public static final String PLAYLISTMANAGER_ACTION_CANCEL = "com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager.action.CANCEL";

    /**
     * Playlist command to expand a playlist with tracks from string array resources
     */
    public static final String PLAYLISTMANAGER_ACTION_EXPAND = "com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager.action.EXPAND";

    /**
     * Playlist command to save a playlist to storage
     */
    public static final String PLAYLISTMANAGER_ACTION_SAVE = "com.mivorio.dev295341.app292358.Podcast17342.PlaylistManager.action.SAVE";

    /**
     * Playlist store used to load and save a playlist
     */
    private volatile PlaylistStore store;

    /**
     * Helper class used to expand a playlist that is being loaded
     */
    private volatile PlaylistBuilder expander;

    /**
     * Flag to hold whether or not playlist processing should be cancelled
     */
    private volatile boolean cancelled = false;

    /**
     * Status of playlist manager processing is persisted to a shared preference
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds a current playlist object only available after loading or expanding a playlist
     */
    private static Playlist currentPlaylist = null;

    /**
     * Standard no arg constructor
     */
    public Podcast17342_PlaylistManager() {
        // The name is given to the IntentService worker thread; every queued intent runs on that
        // single thread, one at a time.
        super("Podcast17342_PlaylistManager");
    }

    /**
     * Gets the current playlist loaded and expanded
     * @return Latest playlist loaded and expanded
     */
    static Playlist getCurrentPlaylist() {
        // currentPlaylist is static, so it outlives any single service instance. The worker thread
        // writes it after a successful load or expand.
        return currentPlaylist;
    }

    /**
     * Loads playlist object from a stored file, checks whether playlist file exists and is not stale
     * @param filename Filename to load playlist from
     * @param maxage Max age in milliseconds playlist filename can be stale for
     * @return Playlist loaded from file
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist playlist = null;

        // Replaces any earlier store, so onStartCommand and onDestroy only reach the store of the
        // latest load or save.
        store = new PlaylistStore();

        if (store != null) {
            try {
                // Taken before opening, so time spent in open does not add to the file's age.
                long now = System.currentTimeMillis(); // set the time to now
                store.load(this, filename); // try to open the playlist file

                // After a cancelled open, the status is left as the caller set it (LOADING) and
                // null is returned; after a failed open it becomes ERROR_LOADING. The caller
                // detects the cancelled case through store.isCancelled().
                if (store.isCancelled()){ // cancelled so ignore results
                } else if (store.isFailed()) { // opening the file failed so ignore results
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else { // file is usable
                    long age = now - store.timestamp;
                    // A maxage of zero or less turns the age check off. A negative age, meaning a
                    // modification time later than now, counts as stale. Example: maxage 86400000
                    // and a file written 25 hours ago gives an age of 90000000, so the status is
                    // STALE and null is returned.
                    if ((maxage > 0) && ((age < 0) || (age > maxage))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException subclasses IOException, so this catch must stay ahead of
                // the general one or the code will not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sets the current playlist loaded and expanded
     * @param playlist Playlist that has been loaded and expanded
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Persists a playlist to a file on a background thread
     *
     * @param playlist Playlist to save
     * @param filename Filename to save playlist to
     */

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips storage and falls through to
        // ERROR_SAVING. A null filename is left out of the error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the store from any load, so a cancel after this point targets the save.
            // onDestroy leaves it alone while the status is SAVING.
            store = new PlaylistStore(playlist);
            if (store == null) return;
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // Returns here so the error status and broadcast below run only on failure.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Sets the playlist manager status to a shared preference,
     * use persisted status to check to see if playlist manager is currently expanding a playlist
     * @param status Playlist processing status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the NOT_LOADED broadcast read it, and
        // they must carry the status just set.
        this.status = status;
        // commit() writes before returning, so the stored status is already on disk when the next
        // step runs. Its boolean result is ignored.
        SharedPreferences settings = this.getSharedPreferences(PLAYLISTMANAGER_SHAREDPREFERENCE_FILE, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a playlist processing error event with status of playlist processing and either filename or playlist ID
     * @param filename Filename that failed to load or save - only filename or playlist ID should be provided
     * @param playlistId  Playlist ID that failed to expand - only filename or playlist ID should be provided
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLISTMANAGER_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the last status set. Callers set the failure status before calling this, so the
        // order of those two calls matters.
        intent.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());

        if(filename!=null) {
            intent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
        }

        if(playlistId!=null) {
            intent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }

    /**
     * Static method to check if the playlist manager is still expanding a playlist asynchronously
     *
     * @return True if Playlist manager is still expanding or false if expanding completed
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        // Reads the persisted value rather than the status field, so it works without a reference
        // to a running service instance.
        PlaylistStatus pmts = readStatus(context);
        if(pmts==PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    /**
     * Checks if the playlist manager service is either loading or expanding a playlist
     * @return True if it is either loading or expanding, false if not
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadOrexpand = false;

        PlaylistStatus pmts = readStatus(context);

        if (pmts == PlaylistStatus.LOADING || pmts == PlaylistStatus.EXPANDING) {
            loadOrexpand = true;
        }

        return loadOrexpand;
    }

    /**
     * Checks if the playlist manager service is either saving or expanding a playlist
     * @return True if it is either saving or expanding, false if not
     */
    static boolean isSavingOrExpanding(ContextWrapper context){
        boolean saveOrexpand = false;

        PlaylistStatus pmts = readStatus(context);

        if (pmts == PlaylistStatus.SAVING || pmts == PlaylistStatus.EXPANDING) {
            saveOrexpand = true;
        }

        return saveOrexpand;
    }

    /**
     * Reads persisted playlist manager status preference - used to check if playlist manager is currently loading, expanding or saving a playlist
     * @return Playlist manager status
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        // With no stored key the result is UNKNOWN, which all three checks treat as not busy.
        PlaylistStatus pmts = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PLAYLISTMANAGER_SHAREDPREFERENCE_FILE, MODE_PRIVATE);
        if (settings != null) {
            // Nothing in this class clears this key, so if the process dies mid-task, the last
            // stored status, such as EXPANDING, is what gets read.
            if (settings.contains("STATUS")) {
                String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // A stored name that matches no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException, which is not caught here.
                pmts = PlaylistStatus.valueOf(name);
            }
        }
        return pmts;
    }

    /**
     * Standard onCreate, this just calls the super class
     */
    @Override
    public void onCreate(){
		super.onCreate();
	}

    /**
     * Standard onDestroy, cancels running tasks and then calls super
     */
    @Override
    public void onDestroy(){
        // Clean up
        if(status!=PlaylistStatus.SAVING) {
            // While the status is SAVING the store is not cancelled, so destroying the service
            // does not cut off a save in progress.
            if (store != null && (store.isPending() || store.isRunning())) {
                // Cancels by writing the state field directly; the worker sees it through
                // store.isCancelled().
                store.state = TaskState.CANCELLED;
            }
        }

        // Only a pending or running expander is cancelled; a finished one is left as it is.
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

		super.onDestroy();
	}

    /**
     * Processes an intent that is sent and queued to start one of the following tasks:
     * load a playlist from a file, save the current playlist to a file or expand the current playlist.
     * The CANCEL command is handled in onStartCommand and stops the service.
     * <br><code>com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME:</code> filename of the playlist to load or save from/to
     * <br><code>com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS:</code> maximum age of the playlist file, if it is older the playlist is not loaded
     * <br><code>com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID:</code> string array resource id of the files for expanding the playlist
     * <br><code>com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID:</code> string array resource id of the titles for expanding the playlist
     * <br><code>com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID:</code> string array resource id of the descriptions for expanding the playlist
     * <br><code>com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID:</code> string array resource id of the track types for expanding the playlist
     * <br><code>com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING:</code> boolean which states it should immediately save the playlist after is has been expanded
     *
     * @param intent Intent with given action and extras
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (PLAYLISTMANAGER_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
                // default maximum age is one day
                final long maxage = intent.getLongExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An absent or empty filename is reported as ERROR_LOADING without touching
                // storage. The default maxage of 86400000 is 24 × 60 × 60 × 1000 ms.
                if ((filename != null) && !"".equals(filename)) {
                    // This local shadows the field. It gathers three sources of cancellation: the
                    // service-wide flag, the store, and any expander left from an earlier request.
                    boolean cancelled = false;
                    Playlist playlist = loadPlaylist(filename, maxage);
                    if (this.cancelled) {
                        cancelled = true;
                    }
                    if ((store != null) && store.isCancelled()) {
                        cancelled = true;
                    }

                    if ((expander != null) && expander.isCancelled()) {
                        cancelled = true;
                    }

                    if (!cancelled) {
                    	if (playlist != null) {
                            if (playlist != null) {
                                Intent loadbroadcast = new Intent();
                                loadbroadcast.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED);
                                loadbroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only when the load succeeded and
                                // was not cancelled, and before the broadcast is sent.
                                currentPlaylist = playlist;
                                loadbroadcast.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
                                sendBroadcast(loadbroadcast);
                            }
                        } else {
                            // The STATUS extra carries whatever loadPlaylist left, for example
                            // STALE or NOT_FOUND. After a failed open it reads ERROR_LOADING.
                            Intent intent1 = new Intent();
                            intent1.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            intent1.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
                            intent1.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
                            sendBroadcast(intent1);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (PLAYLISTMANAGER_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding always starts from the shared currentPlaylist. If none is loaded,
                // ERROR_EXPANDING is broadcast with neither a filename nor a playlist ID.
                final Playlist original = currentPlaylist;
                if (original != null) {
                    String playlistid = original.getId();
                    // An absent id defaults to 0, which names no resource, so getStringArray
                    // throws Resources.NotFoundException. All four extras must be supplied.
                    final int filesresid = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_FILES_RES_ID, 0);
                    final int titlesresid = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsresid = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int tracktypesresid = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
                    boolean saveafter = false;

                    // A null filename passes this test, so saveafter can be true without a
                    // filename; savePlaylist then reports ERROR_SAVING.
                    if(!("".equals(filename))) {
                    	saveafter = intent.getBooleanExtra(PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist playlist = null;

                    // Checked only before building. A cancel that arrives during the build is
                    // caught afterwards through expander.isCancelled().
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.getId());
                    } else if ((original!=null)){
	                    Resources resources = getResources();

	                    if(resources!=null) {
                            // Keeps the original id and title, and below that its folder, modes
                            // and episode activity; the tracks come from the four arrays.
                            expander = new PlaylistBuilder(original.getId(),original.getTitle());

                            if(expander!=null) {
                                String[] files = resources.getStringArray(filesresid);
                                String[] titles = resources.getStringArray(titlesresid);
                                String[] descriptions = resources.getStringArray(descriptionsresid);
                                String[] tracktypes = resources.getStringArray(tracktypesresid);

                                playlist = expander
                                        .setFolder(original.getFolder())
                                        .setExpandMode(original.getExpandMode())
                                        .setShuffleMode(original.getShuffleMode())
                                        .setDetailActivity(original.getClassName())

                                        .addTracks(files,titles,descriptions,tracktypes)
                                        .build();
                            }
	                    }
                    }


                    // Checked before the result, so a cancelled build is reported as cancelled
                    // even if build() returned a playlist.
                    if ((status != PlaylistStatus.CANCELLED_EXPANDING) && (this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistid);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist gets the expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(broadcast);
                        }

                        // Status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        // The EXPANDED broadcast has already been sent in either case.
                        if(saveafter) {
                            savePlaylist(playlist, filename);
                        }

                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistid);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (PLAYLISTMANAGER_ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Cancels any playlist processing task.
     *
     * @param intent The Intent supplied to {@link android.content.Context#startService},
     * as given.  This may be null if the service is being restarted after
     * its process has gone away, and it had previously returned anything
     * except {@link #START_STICKY_COMPATIBILITY}.
     * @param flags Additional data about this start request.  Currently either
     * 0, {@link #START_FLAG_REDELIVERY}, or {@link #START_FLAG_RETRY}.
     * @param startId A unique integer representing this specific request to
     * start.  Use with {@link #stopSelfResult(int)}.
     *
     * @return The return value indicates what semantics the system should
     * use for the service's current started state.  It may be one of the
     * constants associated with the {@link #START_CONTINUATION_MASK} bits.
     *
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Runs on the main thread when each start request arrives, before the request is queued
        // for the worker thread. CANCEL is acted on here because in onHandleIntent it would wait
        // behind the very task it is meant to stop.
        if(intent != null) {
            String action = intent.getAction();
            if(PLAYLISTMANAGER_ACTION_CANCEL.equals(action)){
                // Volatile so the worker thread running onHandleIntent sees the change. Nothing
                // here sets it back to false, so every later request to this instance is treated
                // as cancelled until a new instance is created.
                cancelled = true;

                // cancel tasks
                if(store != null) {
                    store.state = TaskState.CANCELLED;
                }

                if(expander != null) {
                    expander.cancel();
                }
                // Stops the service even with requests still queued; onDestroy then cancels any
                // pending or running expander.
                stopSelf();
            }
        }
        // The super call also queues this intent, so a CANCEL still reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
