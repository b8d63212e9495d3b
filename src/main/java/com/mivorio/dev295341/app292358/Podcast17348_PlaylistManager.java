/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports outcomes as broadcasts in the default category. LOAD reads a file through
 * PlaylistStore and, if it is fresh enough, publishes it in the static currentPlaylist. EXPAND
 * builds a new playlist from that current one plus four string-array resources through
 * PlaylistBuilder, replaces currentPlaylist and may then save it; SAVE writes currentPlaylist to a
 * file. Each status change goes both to a field and to a private preferences file, so the static
 * is...() checks can see progress from other components. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which flags the running store or builder, and that is why the
 * shared fields are volatile.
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

/**
 * An IntentService subclass that loads, expands and saves playlists on a
 * separate handler thread, reporting the results through broadcasts.
 */
public class Podcast17348_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager.action.EXPAND";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager.broadcast.ERROR";

    public static final String STATUS = "STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app292358.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS";
    /**
     * Evaluates to 86,400,000 ms and is the max age a LOAD uses when its intent carries no max-age
     * extra.
     */
    public static final long STALE_AFTER_MILLISECS = 1000 * 60 * 60 * 24; //24 hours in milliseconds

    /**
     * Written only by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread; this class only ever sets it to true.
     */
    private volatile boolean cancelled;
    /**
     * Last value given to setStatus; broadcastError and the not-loaded broadcast send its name, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status;
    /**
     * Store used by the latest load or save, replaced on each call; onStartCommand and onDestroy
     * reach it from the main thread to mark it cancelled.
     */
    private volatile PlaylistStore fileStore;
    /**
     * Builder of the latest EXPAND, kept in a field so a CANCEL or onDestroy on the main thread
     * can call cancel on it.
     */
    private volatile PlaylistBuilder expander;

    /**
     * Static, so it is shared by every instance of this class and outlives the service; LOAD and
     * EXPAND replace it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    public Podcast17348_PlaylistManager() {
        super("Podcast17348_PlaylistManager");
        // Only the in-memory field starts as UNKNOWN; the preferences file is written on the first
        // setStatus, so until then readStatus returns whatever was stored before.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the store is cancelled or failed, or when the file is stale, missing or
     * unreadable. Only the failed, stale, missing and I/O cases set a status; the cancelled
     * case keeps the status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        fileStore = new PlaylistStore();
        if (fileStore == null){
            return null;
        }
        try {
            // Taken before the read, so the age is measured from when loading began.
            long now = System.currentTimeMillis();
            fileStore.load(this, filename);
            // load can return normally yet leave the store cancelled from the main thread or
            // failed; only failure is reported here, while onHandleIntent detects the cancellation
            // through fileStore.isCancelled().
            if (fileStore.isCancelled() || fileStore.isFailed()) {
                if (!fileStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long lastUpdatedMillisecs = fileStore.timestamp;
            long ageOfPlaylist = now - lastUpdatedMillisecs;
            // A max age of zero or less turns the check off. Example: with the 86,400,000 ms
            // default and a timestamp 25 hours (90,000,000 ms) old, the age exceeds the limit and
            // gives STALE; a timestamp later than now gives a negative age and is STALE too.
            if (maxAgeMillisecs > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMillisecs)) {
                //Playlist is too old.
                setStatus(PlaylistStatus.STALE);
                return null;
            } else {
                playlist = fileStore.toPlaylist(this);
                // FRESH is set only after the conversion returned, so a throwing toPlaylist ends
                // in ERROR_LOADING instead.
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new PlaylistStore and broadcasts PLAYLIST_SAVED with the
     * filename; a null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING
     * and an error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before the store is replaced, so an onDestroy arriving meanwhile sees SAVING and
        // leaves this write running.
        setStatus(PlaylistStatus.SAVING);
        fileStore = new PlaylistStore(playlist);
        if (fileStore == null){
            return;
        }
        try {
            fileStore.save(this, filename);
            // Status is stored before the broadcast goes out, so receivers that read it see SAVED.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save threw, because the success path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Keeps the field and the persisted copy in step; the persisted copy is what the static checks
     * read, since they have no service instance.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if(editor == null)
        {
            return;
        }
        try {
            editor.putString(STATUS, value.name());
        }finally {
            // Done in finally so the edit is committed even if putString throws; commit writes
            // synchronously, so the status is stored before the broadcast that usually follows.
            editor.commit();
        }

    }

    /**
     * Sends BROADCAST_ERROR with the current status name and, only when non-null, the filename and
     * playlist id; callers set the failing status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any context;
     * onDestroy does not reset it, so they can report a state left by an instance that has already
     * ended.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus state = readStatus(contextWrapper);
        return state == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus state = readStatus(contextWrapper);
        return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus state = readStatus(contextWrapper);
        return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
    }

    static private PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus state = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev295341.app292358.Podcast17348.PlaylistManager", Context.MODE_PRIVATE);
        // UNKNOWN is returned while no status has been stored yet.
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            state = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return state;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        //Cancel file store work that is still pending or running, unless a save is in progress.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = TaskState.CANCELLED;
        }
        // Unlike the store, the builder is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time, and dispatches on the
     * action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoadingOrExpanding reports true for the whole read, including
                // the filename check below.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, STALE_AFTER_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation takes precedence over the load result: even a playlist that loaded
                // is dropped, and CANCELLED_LOADING replaces the status loadPlaylist set.
                if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        // Published before the broadcast so receivers that call getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = playlist;
                        sendBroadcast(outIntent);
                    }
                } else {
                    Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing was loaded.
                    outIntent.putExtra(EXTRA_STATUS, status.name());
                    outIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(outIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist published by an earlier LOAD, EXPAND or
                // setCurrentPlaylist; with none it fails at once.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.getId();
                // A missing resource id extra yields 0, which is passed to getStringArray
                // unchanged.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String savedFilesLocation = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so a save can still be requested
                // and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveExpandedPlaylist = !"".equals(savedFilesLocation) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    //Reports the cancellation and stops here.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.getId());
                    return;
                } else {
                    String[] files, titles, descriptions, trackTypes;
                    Resources resources = getResources();
                    if (resources != null) {
                        // Assigned to the field before building, so a CANCEL arriving during build
                        // can reach it.
                        expander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            // The folder, expand mode, shuffle mode and episode activity of the
                            // current playlist are carried over first, then the tracks from the
                            // four resource arrays are added.
                            expandedPlaylist = expander
                                    .setFolder(playlist.getFolder())
                                    .setExpandMode(playlist.getExpandMode())
                                    .setShuffleMode(playlist.getShuffleMode())
                                    .setDetailActivity(playlist.getClassName())
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();

                        }
                    }
                }
                // The builder may be cancelled from the main thread while build runs; that outcome
                // overrides whatever build returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers see the expanded playlist through
                    // getCurrentPlaylist.
                    currentPlaylist = expandedPlaylist;
                    outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                    sendBroadcast(outIntent);
                }

                // Runs after the EXPANDED broadcast, so the status moves on to SAVED or
                // ERROR_SAVING and a second broadcast follows.
                if (saveExpandedPlaylist) {
                    savePlaylist(expandedPlaylist, savedFilesLocation);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well so isSavingOrExpanding is true before savePlaylist validates; a
                // null currentPlaylist or a missing filename then turns it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the worker takes it from the queue,
     * so a CANCEL can reach the intent being handled now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    // Sets the store's state directly; loadPlaylist and onHandleIntent see this
                    // through isCancelled().
                    fileStore.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
