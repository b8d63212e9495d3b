/*
 * Queues load, expand and save requests on the IntentService worker thread and keeps the resulting
 * playlist in a static field that other code reads through getCurrentPlaylist. Progress is tracked
 * as a PlaylistStatus that setStatus writes to private shared preferences, so the static
 * isLoading, isSaving and isExpanding helpers can read it from any context. Each outcome is
 * broadcast in the default category: loaded, not loaded, expanded, saved, or an error with the
 * status name. CANCEL is handled in onStartCommand on the main thread, where it flags the active
 * store or builder before the intent is queued.
 */
package com.mivorio.dev295341.app292358;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast17335_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Only a CANCEL intent sets this, and nothing here resets it. A later load with a file name,
     * or an expand that has a current playlist, is then reported as cancelled by this instance.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because these fields are written on the worker thread and read on the main thread
     * in onStartCommand and onDestroy.
     */
    private volatile PlaylistBuilder expander;
    private volatile PlaylistStore playlistStore;
    /**
     * UNKNOWN until the first setStatus call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast17335_PlaylistManager() {
        super("Podcast17335_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast17335_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns a Playlist only for a successful read whose timestamp falls within maxAgeMillis. A
     * null result leaves the cause in status, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Published in the field before reading, so a cancel during the read can reach this store.
        this.playlistStore = new PlaylistStore();
        if (this.playlistStore != null) {
            try {
                // Captured before the read, so the age counts from the start of loading.
                long timeNow = System.currentTimeMillis();
                this.playlistStore.load(this, fileName);
                long fileTime;
                // If the store was cancelled, no status is set here.
                if (!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {
                    fileTime = this.playlistStore.timestamp;
                    long fileAge = timeNow - fileTime;
                    // Zero or a negative max age accepts any timestamp. Example: now is 50,000 and
                    // the timestamp is 20,000, so the age is 30,000. A max of 40,000 gives FRESH
                    // and a max of 25,000 gives STALE. A future timestamp makes the age negative
                    // and counts as STALE.
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        playlist = this.playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves through a fresh PlaylistStore. Success gives SAVED and a PLAYLIST_SAVED broadcast with
     * the file name. A null playlist, a missing or empty name, or an IOException leads to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy does not cancel this store.
            this.playlistStore = new PlaylistStore(playlist);
            if (this.playlistStore != null) {
                try {
                    this.playlistStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(intent);
                    // The early return keeps a successful save from falling into the error path
                    // below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sets the field before persisting, so the next broadcast reports this status. commit is
     * synchronous, so the static checks see the change as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Uses the status field, so callers must set the status first. Optional extras are skipped
     * when they are null.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistID != null) {
            intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while loading or expanding.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while saving or expanding.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when the preferences are missing or hold no status.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager", MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS")) {
            return status;
        }
        return PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancels the store only if it is pending or running and no save is underway, leaving an
        // active save alone.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistStore == null || (!this.playlistStore.isPending() && !this.playlistStore.isRunning()))) {
            this.playlistStore.state = TaskState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The worker thread handles one intent at a time, in start order.
        if (intent != null) {
            String actionStr = intent.getAction();
            if ("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.action.LOAD".equals(actionStr)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME");
                // With no max age in the intent, 86,400,000 ms (24 hours) is used.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty name fails here without creating a store.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Tested after loadPlaylist, so a cancel during the read wins over any result or
                // status that loadPlaylist produced.
                if (this.cancelled || ((this.playlistStore != null && this.playlistStore.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast, so receivers reading getCurrentPlaylist see
                        // this playlist.
                        currentPlaylist = playlist;
                        resultIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(resultIntent);
                    }
                } else {
                    Intent resultIntent2 = new Intent();
                    resultIntent2.setAction("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    resultIntent2.addCategory("android.intent.category.DEFAULT");
                    // Carries the reason left by loadPlaylist, for example STALE or NOT_FOUND.
                    resultIntent2.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS", this.status.name());
                    resultIntent2.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(resultIntent2);
                }
            } else if ("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.action.EXPAND".equals(actionStr)) {
                // EXPAND copies id, title, folder, expand and shuffle modes, and detail class from
                // the current playlist, then adds tracks from four string-array resources named in
                // the intent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist2 = null;
                Playlist oldPlaylist = currentPlaylist;
                String playlistID = null;
                // With no current playlist, the branch at the end reports ERROR_EXPANDING with no
                // playlist id.
                if (oldPlaylist != null) {
                    playlistID = oldPlaylist.getId();
                    int filesResId = intent.getIntExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName2 = intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME");
                    // A null file name is not caught here. If saving is requested, savePlaylist
                    // reports ERROR_SAVING for it.
                    boolean saveWhenDone = !"".equals(fileName2) && intent.getBooleanExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // An earlier cancel stops the expand before any resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.getId());
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new PlaylistBuilder(oldPlaylist.getId(), oldPlaylist.getTitle());
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The built playlist keeps the old id, so the expanded broadcast
                                // names the same playlist.
                                playlist2 = this.expander.setFolder(oldPlaylist.getFolder()).setExpandMode(oldPlaylist.getExpandMode()).setShuffleMode(oldPlaylist.getShuffleMode()).setDetailActivity(oldPlaylist.getClassName()).addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Skipped when the early cancel branch has already reported, so only one
                    // cancel broadcast goes out.
                    if (this.status != PlaylistStatus.CANCELLED_EXPANDING && this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist2 != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist2 != null) {
                            Intent resultIntent3 = new Intent();
                            resultIntent3.setAction("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent3.addCategory("android.intent.category.DEFAULT");
                            // Swapped in before broadcasting, and it is this new playlist that the
                            // optional save writes.
                            currentPlaylist = playlist2;
                            resultIntent3.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.PLAYLIST_ID", playlist2.getId());
                            sendBroadcast(resultIntent3);
                        }
                        // Runs after PLAYLIST_EXPANDED is sent, so the save result follows it.
                        if (saveWhenDone) {
                            savePlaylist(playlist2, fileName2);
                        }
                    } else if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if ("com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.action.SAVE".equals(actionStr)) {
                // Saves the static current playlist; with none loaded, the outcome is
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME"));
            } else {
                "com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.action.CANCEL".equals(actionStr);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled before super queues the intent, so the cancel takes effect while the worker is
        // still running an earlier request.
        if (intent != null && "com.mivorio.dev295341.app292358.Podcast17335.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                // loadPlaylist and the LOAD branch read this state through isCancelled once load
                // returns.
                this.playlistStore.state = TaskState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, which starts no work for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
