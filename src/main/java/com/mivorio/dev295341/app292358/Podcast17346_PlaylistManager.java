/*
 * Loads a saved playlist file, rebuilds the current playlist with tracks from string-array
 * resources, and saves it, reporting each outcome as a broadcast. LOAD, EXPAND and SAVE requests
 * run one at a time in onHandleIntent on the worker thread. CANCEL is acted on in onStartCommand
 * on the main thread, which sets the volatile flag and stops whatever store or builder the worker
 * is using. The latest loaded or expanded playlist sits in a static field, so EXPAND and SAVE work
 * on whatever an earlier LOAD or EXPAND left there. Every status change is also written to private
 * SharedPreferences, so the static status checks can answer from any ContextWrapper.
 */
package com.mivorio.dev295341.app292358;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast17346_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of this service in the process; LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcasts copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand and never cleared, so once a CANCEL arrives, every later LOAD or
     * EXPAND handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * The load or save task in progress, kept in a field so the main thread can mark it CANCELLED.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistBuilder expander;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast17346_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a reference to the
     * running service; an expansion also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here as well, since an EXPAND request can end in savePlaylist when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Podcast17346_PlaylistManager() {
        super("Podcast17346_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With a null intent there is no action to dispatch, so the request is dropped without any
        // status change or broadcast.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        if ("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME");
            // The default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still
            // fits in int arithmetic before widening to long.
            long maxAgeMs = intent.getLongExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    24 * 60 * 60 * 1000);

            // A null or empty filename skips loading and goes straight to ERROR_LOADING below.
            if ((filename != null) && (!"".equals(filename))) {
                Playlist playlist = loadPlaylist(filename, maxAgeMs);

                // If playlist was not cancelled during loading, broadcast it
                // as available.
                if ((cancelled) || ((store != null) && (store.isCancelled())
                        || ((expander != null) && (expander.isCancelled())))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistLoadedIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", filename);
                        // The static playlist is set before sending, so a receiver that calls
                        // getCurrentPlaylist on PLAYLIST_LOADED already sees the new one.
                        setCurrentPlaylist(playlist);
                        sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // The STATUS extra carries what loadPlaylist set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS", status.name());
                    playlistNotLoadedIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(playlistNotLoadedIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                // A null filename is left out of the error broadcast, but an empty one is still
                // attached.
                broadcastError(filename, null);
            }
        } else if ("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            // Captured before the rebuild so the error broadcasts further down can still name the
            // playlist after the local has been set to null.
            String playlistId = null;

            if (playlist != null) {
                playlistId = playlist.getId();

                // Each id defaults to 0, which is not a valid resource id, so all four extras must
                // be supplied for getStringArray to find its arrays.
                int playlistFilesResourceId = intent.getIntExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID", 0);
                int playlistTitlesResourceId = intent.getIntExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID", 0);
                int playlistDescriptionsResourceId = intent.getIntExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int playlistTrackTypesResourceId = intent.getIntExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME");
                // A missing filename still passes this test when the flag is set; savePlaylist
                // then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpand = (!"".equals(filename)
                        && intent.getBooleanExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // A CANCEL that arrived before this point skips the rebuild entirely and reports
                // CANCELLED_EXPANDING at once.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.getId());
                    playlist = null;
                } else if (playlist != null) {
                    Resources res = getResources();

                    if (res != null) {
                        // Stored in the field before building so onStartCommand and onDestroy can
                        // cancel it while addTracks or build runs.
                        expander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());

                        if (expander != null) {
                            String[] playlistFiles = res.getStringArray(playlistFilesResourceId);
                            String[] playlistTitles = res.getStringArray(playlistTitlesResourceId);
                            String[] playlistDescriptions = res.getStringArray(playlistDescriptionsResourceId);
                            String[] playlistTrackTypes = res.getStringArray(playlistTrackTypesResourceId);

                            // Folder, expand mode, shuffle mode and episode activity carry over
                            // from the loaded playlist; the tracks come only from the four
                            // resource arrays.
                            playlist = expander
                                    .setFolder(playlist.getFolder())
                                    .setExpandMode(playlist.getExpandMode())
                                    .setShuffleMode(playlist.getShuffleMode())
                                    .setDetailActivity(playlist.getClassName())
                                    .addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // The cancellation was already broadcast above.
                } else if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (playlist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistExpandedIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                        // Published before the broadcast, as in LOAD, so PLAYLIST_EXPANDED
                        // receivers read the expanded playlist.
                        setCurrentPlaylist(playlist);
                        sendBroadcast(playlistExpandedIntent);
                    }

                    if (saveAfterExpand) {
                        // The save runs after the expanded broadcast, so receivers hear
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an ERROR.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // EXPAND needs an earlier LOAD or EXPAND to have set the static playlist; without
                // one, the error carries neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the static playlist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        } else if ("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.action.CANCEL".equals(action)) {
            // Handled in onStartCommand().
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // the worker is still busy with an earlier request.
        if ((intent != null) && ("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;

            if (store != null) {
                store.state = TaskState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            
            // Stopping the service leads to onDestroy, which cancels any builder still pending or
            // running.
            stopSelf();
        }
        
        // The CANCEL intent is still passed on and queued; onHandleIntent then matches it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load is cancelled when the service is
        // destroyed.
        if (status != PlaylistStatus.SAVING) {
            if ((store != null) && (store.isPending() || store.isRunning() )) {
                store.state = TaskState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Sends the generic ERROR broadcast; callers set the status first, because its name is read
     * here into the STATUS extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent playlistLoadErrorIntent = new Intent();
        playlistLoadErrorIntent.setAction("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.broadcast.ERROR");
        playlistLoadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistLoadErrorIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS", status.name());

        // Only non-null identifiers are attached, so receivers must treat the FILENAME and
        // PLAYLIST_ID extras as optional.
        if (filename != null) {
            playlistLoadErrorIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            playlistLoadErrorIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(playlistLoadErrorIntent);
    }

    /**
     * Returns a playlist only when the file loads and is young enough; in every other case it
     * returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        store = new PlaylistStore();

        if (store != null) {
            try {
                // Taken before load runs, so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                store.load(this, filename);

                if (!store.isCancelled() && !store.isFailed()
) {
                    long ageInMs = now - store.timestamp;

                    // With the default limit, a file stamped 90,000,000 ms ago is STALE
                    // (90,000,000 > 86,400,000), and so is a timestamp in the future (negative
                    // age); a limit of 0 or less turns the age check off.
                    if ((maxAgeMs > 0) && ((ageInMs < 0) || (ageInMs > maxAgeMs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.isFailed()) {
                    // A store that ends up cancelled falls through without a status change, and
                    // onHandleIntent then reports CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the write and falls through to
     * the ERROR_SAVING report at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // Setting SAVING before the store is replaced keeps onDestroy from cancelling this
            // store partway through the write.
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistStore(playlist);

            if (store == null) {
                return;
            }

            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(playlistSavedIntent);
                return;
            } catch (IOException ex) {
                // A failed write falls out of the try block and reaches the shared error path
                // below.
                ex.printStackTrace();
            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * commit writes synchronously, so once this returns, readStatus in another component already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text does not match a PlaylistStatus
     * name; with no stored entry the result is UNKNOWN.
     */
    private static PlaylistStatus readStatus(ContextWrapper prefsProvider) {
        int preferenceMode = MODE_PRIVATE;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = prefsProvider.getSharedPreferences("com.mivorio.dev295341.app292358.Podcast17346.PlaylistManager", preferenceMode);

        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
}
