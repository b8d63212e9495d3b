/*
 * Loads, expands and saves playlists for intents queued to an IntentService, handling them in
 * order on its worker thread and announcing every result by broadcast. A static playlist is the
 * shared state: successful LOAD and EXPAND requests replace it, and SAVE persists it with a
 * PlaylistStore. The current PlaylistStatus is kept in a field and mirrored to private
 * SharedPreferences, which the static query methods read back. CANCEL is intercepted in
 * onStartCommand and marks the running store and builder as cancelled. The worker inspects those
 * marks once each load or build returns.
 */
package com.mivorio.dev295341.app292358;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast17351_PlaylistManager extends IntentService {

    /**
     * Static, so it survives between intents and service instances. LOAD and EXPAND set it on
     * success, setPlaylist sets it directly, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because these fields are written on the worker thread in onHandleIntent and read on
     * the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistBuilder expander;
    /**
     * Never reset in this class. After one CANCEL, later LOADs on the same instance end as
     * CANCELLED_LOADING, and later EXPANDs with a playlist present end as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus; UNKNOWN before any intent is handled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast17351_PlaylistManager() {
        super("Podcast17351_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. Cancelled loads
     * leave status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist p = null;
        // Assigning the new store to the field lets onStartCommand cancel this particular load.
        playlistStore = new PlaylistStore();
        if (playlistStore != null) {
            try {
                // Taken before reading, so a slow read does not push a fresh file past maxAgeMs.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A failed load that was not cancelled becomes ERROR_LOADING; the cancelled case
                // is reported by onHandleIntent as CANCELLED_LOADING.
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    if (!playlistStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example with maxAgeMs 86400000: a timestamp 3600000 ms old gives age
                    // 3600000, which passes and yields FRESH. A timestamp 100000000 ms old exceeds
                    // the limit and gives STALE. A future timestamp gives a negative age, which is
                    // also STALE. A maxAgeMs of 0 or less turns the check off.
                    final long age = now - playlistStore.timestamp;
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    p = playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Sets the shared playlist without changing status or broadcasting; null clears it.
     */
    static void setPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Null or empty input and an IOException during save both end in ERROR_SAVING with an ERROR
     * broadcast carrying the filename. Only a successful save returns early, with SAVED and a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so CANCEL can mark it; onDestroy skips it while status is SAVING.
            playlistStore = new PlaylistStore(p);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit(), which writes synchronously, so readers in other components see the change as
     * soon as this returns. The field and the preference key are updated on each call.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", s.name());
                e.commit();
            }
        }
    }

    /**
     * Sends the status as it stands, so callers set the failure status beforehand. The filename
     * and id extras appear only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", filename);
        if (id != null)
            i.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.PLAYLIST_ID", id);
        sendBroadcast(i);
    }

    /**
     * These read persisted status through any ContextWrapper, so callers need no reference to a
     * running service.
     */
    static boolean isExpanding(ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        final PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        final PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Falls back to UNKNOWN when no status has ever been stored.
     */
    private static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is not interrupted on shutdown, while a pending or running load task is
        // marked CANCELLED. A pending or running builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.action.LOAD".equals(action)) {
                // The max-age extra defaults to 86400000 ms, one day. An empty or missing filename
                // stops the request with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME");
                final long recheckAfter = intent.getLongExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist p = loadPlaylist(filename, recheckAfter);
                // Runs after loadPlaylist returns, so a CANCEL received mid-load replaces its
                // status with CANCELLED_LOADING and sends ERROR instead of LOADED or NOT_LOADED.
                // The expander check also covers a builder cancelled by an earlier EXPAND on this
                // instance.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (p != null) {
                    if (p != null) {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist changes only here, so stale, missing and failed
                        // loads keep the previous playlist.
                        currentPlaylist = p;
                        i.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                } else {
                    // status carries the reason loadPlaylist recorded, for example NOT_FOUND,
                    // STALE or ERROR_LOADING, for receivers to act on.
                    final PlaylistStatus s = status;
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS", s.name());
                    i.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);
                }
            } else if ("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The new playlist copies the old id, title, folder, modes and detail activity.
                // Its tracks come from four string-array resources whose ids arrive as extras,
                // each defaulting to 0.
                final String playlistId = oldPlaylist.getId();
                final int filesId = intent.getIntExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesId = intent.getIntExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsId = intent.getIntExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesId = intent.getIntExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String saveAsFilename = intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME");
                // The follow-up save needs the boolean extra set to true and a filename extra
                // other than the empty string.
                final boolean saveAfterExpanding = (!"".equals(saveAsFilename) && intent.getBooleanExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist p = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new PlaylistBuilder(oldPlaylist.getId(), oldPlaylist.getTitle());
                        if (expander != null) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] types = res.getStringArray(typesId);
                            p = expander.setFolder(oldPlaylist.getFolder()).
                                    setExpandMode(oldPlaylist.getExpandMode()).
                                    setShuffleMode(oldPlaylist.getShuffleMode()).
                                    setDetailActivity(oldPlaylist.getClassName()).
                                    addTracks(files, titles, descriptions, types).

                                    build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled build neither replaces
                // the shared playlist nor saves it.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (p != null) {
                    // The EXPANDED status and broadcast are sent before saving, so a save error
                    // later reports ERROR_SAVING while the expanded playlist stays in place.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (p != null) {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        i.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.PLAYLIST_ID", p.getId());
                        sendBroadcast(i);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(p, saveAsFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever shared playlist exists now; savePlaylist sets SAVING again and
                // fails with ERROR_SAVING when it is null.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The worker thread handles one intent at a time, so a queued CANCEL would reach
        // onHandleIntent only after the running job ended. Acting here on the main thread cancels
        // the store and builder while they are still in use. super still queues the intent, where
        // its branch is empty.
        if (intent != null && "com.mivorio.dev295341.app292358.Podcast17351.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Requests that the service stop, which leads to onDestroy.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
