/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, chosen by the
 * LOAD, EXPAND, SAVE and CANCEL intent actions, and reports each outcome by broadcast. The static
 * currentPlaylist is the hand-off between steps: a successful LOAD or EXPAND sets it, EXPAND reads
 * it as input and SAVE writes it out, so EXPAND and SAVE need a prior LOAD or setCurrentPlaylist.
 * Every status change is also stored in private SharedPreferences, so the static checks can read
 * it without a service instance. CANCEL is caught in onStartCommand on the main thread, where it
 * flags whatever store or builder the worker is using.
 */
package com.mivorio.dev295341.app292358;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues each started intent and runs onHandleIntent for them one at a time on a
 * single worker thread; the string passed to super names that thread.
 */
public class Podcast17308_PlaylistManager extends IntentService {
    public Podcast17308_PlaylistManager() {
        super("Podcast17308_PlaylistManager");
    }

//////////////////////////////////////////////////////////////////////////
// Members
//////////////////////////////////////////////////////////////////////////

    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread; status is the latest value passed to updateStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save, so cancellation always reaches the store of the current
     * operation.
     */
    private volatile PlaylistStore fileStore;
    private volatile PlaylistBuilder expander;

    /**
     * Static, so it outlives a single service instance for as long as the process lives; callers
     * read it through getCurrentPlaylist after a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
     */
    private static Playlist currentPlaylist;

//////////////////////////////////////////////////////////////////////////
// Methods : getters/setters
//////////////////////////////////////////////////////////////////////////

    static Playlist getCurrentPlaylist(){
        return Podcast17308_PlaylistManager.currentPlaylist;
    }

    /**
     * Lets callers supply the input for EXPAND or SAVE without a LOAD.
     */
    static void setCurrentPlaylist(final Playlist p){
        Podcast17308_PlaylistManager.currentPlaylist = p;
    }

//////////////////////////////////////////////////////////////////////////
// Methods : load/save playlist
//////////////////////////////////////////////////////////////////////////

    private Playlist loadPlaylist(final String filename, final long maxLife){
        // Stays null on every outcome except FRESH; the caller tells the other outcomes apart
        // through status.
        Playlist p = null;
        // Stored in the field before load runs, so a CANCEL arriving in onStartCommand can mark
        // this store CANCELLED.
        fileStore = new PlaylistStore();
        if (fileStore != null) {
            try {
                // Taken before the read, so time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                // A cancelled read leaves status as the caller set it (LOADING from
                // onHandleIntent). A failed read sets ERROR_LOADING.
                if (fileStore.isCancelled() || fileStore.isFailed()) {
                    if (fileStore.isFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with the default maxLife of 86,400,000 ms and a timestamp
                    // 90,000,000 ms old, age exceeds maxLife, so status becomes STALE and p stays
                    // null; a timestamp in the future gives a negative age and is STALE too, and
                    // maxLife of zero or less skips the age check.
                    long age = now - fileStore.timestamp;
                    if (maxLife > 0 && (age < 0 || age > maxLife)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        p = fileStore.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    private void savePlaylist(Playlist p, String filename){
        // A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
        // carrying whatever filename was given.
        if (p == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy leaves this store alone, so a save in progress is
            // not marked cancelled.
            fileStore = new PlaylistStore(p);
            if (fileStore != null) {
                try {
                    fileStore.save(this, filename);
                    // SAVED is stored before the broadcast goes out, so a receiver that checks the
                    // stored status sees the finished state.
                    updateStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so once this returns the static readStatus checks see the new
     * value; the stored value stays until the next call, even after the service stops.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences =
            getSharedPreferences("com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the failing status with updateStatus before
     * calling this.
     */
    private void broadcastError(final String failedFilename, final String playlistId){
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS", status.name());
        if (failedFilename != null) {
            broadcast.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", failedFilename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(broadcast);
    }

//////////////////////////////////////////////////////////////////////////
// Methods : startup checks
//////////////////////////////////////////////////////////////////////////

    static boolean isExpanding(final ContextWrapper cw){
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw){
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw){
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus readStatus(final ContextWrapper service){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
            service.getSharedPreferences("com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")){
            // The stored name always comes from status.name() in updateStatus, so valueOf maps it
            // back to the same constant.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(
                "STATUS", PlaylistStatus.UNKNOWN.name()
            ));
        }
        return status;
    }

//////////////////////////////////////////////////////////////////////////
// Methods : service lifecycle
//////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running load but never a save, leaving a save that is in progress
        // to finish.
        if (status != PlaylistStatus.SAVING && fileStore != null) {
            if (fileStore.isRunning() || fileStore.isPending()) {
                fileStore.state = TaskState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without touching status.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.action.LOAD".equals(action)) {
                // Stored first so isLoadingOrExpanding reports true for the whole read.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME");
                // Default maximum age is 86,400,000 ms, that is 24 hours.
                final long maxLife = intent.getLongExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxLife);
                    // A cancelled load is reported as CANCELLED_LOADING here, not as
                    // PLAYLIST_NOT_LOADED.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers calling getCurrentPlaylist
                            // get the new playlist; status stays FRESH as loadPlaylist left it.
                            currentPlaylist = p;
                            broadcast.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS here is STALE, NOT_FOUND, or ERROR_LOADING (also for a corrupt
                        // file).
                        broadcast.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(broadcast);
                    }
                } else {
                    // A missing or empty filename never reaches loadPlaylist; the error broadcast
                    // carries the filename as given, or none when it is null.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist p = null;
                // Takes one snapshot of currentPlaylist so the whole expansion works on the same
                // input.
                Playlist input = currentPlaylist;
                if (input != null) { playlistId = input.getId();
                    // Each of the four ids defaults to 0 when absent and is passed to
                    // getStringArray as given, so callers must supply valid string-array ids.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving, but a null one does not: with the flag
                    // set, savePlaylist then gets null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // The cancel flag is checked only once here, before building; a later cancel
                    // reaches the builder through expander.cancel().
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, input.getId());
                    } else {
                        if (input != null) {
                            Resources r = getResources();
                            if (r != null) {
                                expander = new PlaylistBuilder(input.getId(), input.getTitle());
                                if (expander != null && r != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);
                                    // Builds from the input's settings plus the four parallel
                                    // resource arrays.
                                    p = expander
                                        .setFolder(input.getFolder())
                                        .setExpandMode(input.getExpandMode())
                                        .setShuffleMode(input.getShuffleMode())
                                        .setDetailActivity(input.getClassName())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                                }
                            }
                        }
                    }
                    // The status test stops a second CANCELLED_EXPANDING broadcast when the early
                    // check already sent one.
                    if (status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (p != null) {
                            // After PLAYLIST_EXPANDED goes out, an optional save moves status on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            updateStatus(PlaylistStatus.EXPANDED);
                            if (p != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = p;
                                broadcast.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.PLAYLIST_ID", p.getId());
                                this.sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(p, filename);
                            }
                        } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist, playlistId is still null, so this error broadcast
                    // carries neither an id nor a filename.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is null or
                // the filename is missing.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelled above in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app292358.Podcast17308.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (fileStore != null) {
                    fileStore.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id asks the service to stop even if intents are still
                // queued, which leads to onDestroy and its cancellation of the builder.
                stopSelf();
            }
        }
        // super queues every intent, CANCEL included, for onHandleIntent, where CANCEL does
        // nothing further.
        return super.onStartCommand(intent, flags, startId);
    }
}
