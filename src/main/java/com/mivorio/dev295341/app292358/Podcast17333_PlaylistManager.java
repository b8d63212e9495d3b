package com.mivorio.dev295341.app292358;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE requests one at a time on the worker thread and reports each
 * outcome by broadcast. Status also goes to preferences for the static helpers.
 */
public class Podcast17333_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives this service instance.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because CANCEL sets these on the main thread while the worker thread reads them.
     */
    private volatile boolean cancelled;
    private volatile hn expander;
    private volatile hs playlistStore;
    private volatile hw status = hw.UNKNOWN;

    public Podcast17333_PlaylistManager() {
        super("Podcast17333_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast17333_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns null unless the file was read and judged fresh; status then holds the reason.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistStore = new hs();
        if (this.playlistStore != null) {
            try {
                long timeNow = System.currentTimeMillis();
                this.playlistStore.a(this, fileName);
                long fileTime;
                // If either call returns true, no status is set here.
                if (!this.playlistStore.a() && !this.playlistStore.b()) {
                    fileTime = this.playlistStore.a;
                    long fileAge = timeNow - fileTime;
                    // A limit of zero or less disables the age check. A negative age, where the
                    // timestamp is ahead of the clock, counts as stale.
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        playlist = this.playlistStore.a(this);
                        setStatus(hw.FRESH);
                    } else {
                        setStatus(hw.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(hw.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(hw.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty name, and a failed write all end in ERROR_SAVING and an
     * ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(hw.SAVING);
            this.playlistStore = new hs(playlist);
            if (this.playlistStore != null) {
                try {
                    this.playlistStore.b(this, fileName);
                    setStatus(hw.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(hw.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit() writes synchronously, so readStatus sees the value as soon as this returns.
     */
    private void setStatus(hw newStatus) {
        this.status = newStatus;
        // Each service has its own preferences name, so each manager keeps its own status.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the last status set, so callers set the status first.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.broadcast.ERROR");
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
        return readStatus(context) == hw.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        hw status = readStatus(context);
        return status == hw.LOADING || status == hw.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        hw status = readStatus(context);
        // EXPANDING counts as saving, since an EXPAND request may end with a save.
        return status == hw.SAVING || status == hw.EXPANDING;
    }

    private static hw readStatus(ContextWrapper context) {
        hw status = hw.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager", 0);
        // Nothing stored yet reads as UNKNOWN.
        if (prefs == null || !prefs.contains("STATUS")) {
            return status;
        }
        return hw.valueOf(prefs.getString("STATUS", status.name()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (!(this.status == hw.SAVING || this.playlistStore == null || (!this.playlistStore.c() && !this.playlistStore.d()))) {
            this.playlistStore.k = ht.CANCELLED;
        }
        if (this.expander != null && (this.expander.b() || this.expander.c())) {
            this.expander.d();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String actionStr = intent.getAction();
            if ("com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.action.LOAD".equals(actionStr)) {
                setStatus(hw.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours, so a file written 25 hours ago (90000000 ms) loads as
                // STALE.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(hw.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation wins over a loaded result: the playlist is dropped and
                // CANCELLED_LOADING is reported.
                if (this.cancelled || ((this.playlistStore != null && this.playlistStore.a()) || (this.expander != null && this.expander.a()))) {
                    setStatus(hw.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory("android.intent.category.DEFAULT");
                        // Assigned before sending, so receivers calling getCurrentPlaylist get the
                        // new playlist.
                        currentPlaylist = playlist;
                        resultIntent.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(resultIntent);
                    }
                } else {
                    Intent resultIntent2 = new Intent();
                    resultIntent2.setAction("com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    resultIntent2.addCategory("android.intent.category.DEFAULT");
                    // STATUS carries the last status set during the load, such as STALE or
                    // NOT_FOUND.
                    resultIntent2.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.STATUS", this.status.name());
                    resultIntent2.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(resultIntent2);
                }
            } else if ("com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.action.EXPAND".equals(actionStr)) {
                setStatus(hw.EXPANDING);
                Playlist playlist2 = null;
                // Needs a current playlist from a prior LOAD, EXPAND or setCurrentPlaylist.
                // Without one, ERROR_EXPANDING is sent with no playlist ID.
                Playlist oldPlaylist = currentPlaylist;
                String playlistID = null;
                if (oldPlaylist != null) {
                    playlistID = oldPlaylist.b();
                    // Each ID must name a string-array resource; the default 0 names none.
                    int filesResId = intent.getIntExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName2 = intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME");
                    // A null name passes here, but savePlaylist then reports ERROR_SAVING.
                    boolean saveWhenDone = !"".equals(fileName2) && intent.getBooleanExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        setStatus(hw.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.b());
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new hn(oldPlaylist.b(), oldPlaylist.a());
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlist2 = this.expander.b(oldPlaylist.d()).a(oldPlaylist.f()).a(oldPlaylist.e()).a(oldPlaylist.g()).a(files, titles, descriptions, trackTypes).e();
                            }
                        }
                    }
                    if (this.expander != null && this.expander.a()) {
                        setStatus(hw.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist2 != null) {
                        setStatus(hw.EXPANDED);
                        if (playlist2 != null) {
                            Intent resultIntent3 = new Intent();
                            resultIntent3.setAction("com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent3.addCategory("android.intent.category.DEFAULT");
                            // Set before the broadcast, as in LOAD.
                            currentPlaylist = playlist2;
                            resultIntent3.putExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.PLAYLIST_ID", playlist2.b());
                            sendBroadcast(resultIntent3);
                        }
                        // Saving follows the EXPANDED broadcast, so receivers get EXPANDED before
                        // SAVED or ERROR.
                        if (saveWhenDone) {
                            savePlaylist(playlist2, fileName2);
                        }
                    } else {
                        setStatus(hw.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(hw.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if ("com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.action.SAVE".equals(actionStr)) {
                setStatus(hw.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev295341.app292358.PlaylistManager.extra.FILENAME"));
            } else {
                "com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.action.CANCEL".equals(actionStr);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread, since onHandleIntent would see it only after
        // the running request. It is still passed on and does nothing there.
        if (intent != null && "com.mivorio.dev295341.app292358.Podcast17333.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.k = ht.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.d();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
