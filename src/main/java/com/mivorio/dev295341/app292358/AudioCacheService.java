package com.mivorio.dev295341.app292358;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheSource {
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private final Handler handler = new Handler();
    /**
     * loading and saving are true while a load or save started here awaits its result broadcast.
     * loadingFile and savingFile hold that file's name; the receivers compare against these names
     * to accept only matching results.
     */
    boolean loading;
    boolean saving;
    String loadingFile;
    /**
     * loadedFile names the file the current map came from; saveCache only writes to this name.
     * pendingFile holds a file requested while another was loaded, and it is loaded after the save
     * ends.
     */
    String loadedFile = "";
    String savingFile;
    String pendingFile = "";
    CacheListener listener;
    /**
     * cache starts as an empty map, is replaced wholesale when a load succeeds, and is null after
     * onDestroy, which is why every forwarding method checks it.
     */
    CacheSource cache = new AudioCacheMap();

    /**
     * Each CacheSource method below forwards to cache. While cache is null, getters return
     * CacheItem.empty(), "", false, -1 or CacheStatus.NONE, and setters do nothing.
     */
    @Override
    public final CacheItem getItem(String uri) {
        return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return this.cache != null ? this.cache.getCachePath() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setPosition(String uri, int position) {
        if (this.cache != null) {
            this.cache.setPosition(uri, position);
        }

    }

    @Override
    public final void setPositionAndStatus(String uri, int position, CacheStatus status) {
        if (this.cache != null) {
            this.cache.setPositionAndStatus(uri, position, status);
        }

    }

    @Override
    public final void setStatus(String uri, CacheStatus status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }

    }

    @Override
    public final void setPath(String uri, String path) {
        if (this.cache != null) {
            this.cache.setPath(uri, path);
        }

    }

    @Override
    public final void setCached(String uri, boolean cached) {
        if (this.cache != null) {
            this.cache.setCached(uri, cached);
        }

    }

    @Override
    public final boolean contains(String uri) {
        return this.cache != null ? this.cache.contains(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return this.cache != null ? this.cache.isCached(uri) : false;
    }

    @Override
    public final int getPosition(String uri) {
        return this.cache != null ? this.cache.getPosition(uri) : -1;
    }

    @Override
    public final CacheStatus getStatus(String uri) {
        return this.cache != null ? this.cache.getStatus(uri) : CacheStatus.NONE;
    }

    @Override
    public final String getCachedFilePath(String uri) {
        return this.cache != null ? this.cache.getCachedFilePath(uri) : "";
    }

    @Override
    public final String getSavedName(String uri) {
        return this.cache != null ? this.cache.getSavedName(uri) : "";
    }

    @Override
    public final String getTempPath(String uri) {
        return this.cache != null ? this.cache.getTempPath(uri) : "";
    }

    final void saveCache(String fileName) {
        // Ignored for an empty name, with no cache, for a file other than the one loaded (the map
        // would overwrite it with another podcast's records, or with none), or when that file is
        // already being saved, so repeated requests start only one save. The map travels to
        // AudioCacheSaver as a Parcelable extra, so cache must be an AudioCacheMap; the cast
        // throws for any other CacheSource.
        if (fileName != null && fileName.length() > 0 && this.cache != null && fileName.equals(this.loadedFile) && !fileName.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.mivorio.dev295341.app292358.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
            intent.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", fileName);
            this.saving = true;
            this.savingFile = fileName;
            this.startService(intent);
        }

    }

    /**
     * Only the name is sent; the loader's LOADED broadcast carries the map back. A name equal to
     * loadingFile is ignored, so repeated requests start one load. A name equal to loadedFile is
     * not checked and loads again. The loading fields are set before startService so the receiver
     * can match the result.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", fileName);
            this.loading = true;
            this.loadingFile = fileName;
            this.startService(intent);
            // A file that is now loading no longer needs to wait in pendingFile.
            if (fileName.equals(this.pendingFile)) {
                this.pendingFile = "";
            }
        }

    }

    // A different cache file is loaded only after the current one has been saved.
    public final void requestCache(String fileName) {
        // Example: with "a.dat" loaded, requesting "b.dat" sets pendingFile to "b.dat" and saves
        // "a.dat"; the saver receiver then calls loadCache("b.dat"). If a save of "a.dat" is
        // already running, saveCache ignores this request, but the running save's result still
        // loads the pending file. With nothing loaded yet, the file is loaded at once.
        if (fileName != null && fileName.length() > 0) {
            if (this.loadedFile != null && this.loadedFile.length() != 0) {
                if (!fileName.equals(this.loadedFile)) {
                    this.pendingFile = fileName;
                    this.saveCache(this.loadedFile);
                } else {
                    // Requesting the file already loaded cancels any earlier pending switch.
                    this.pendingFile = "";
                }
            } else {
                this.loadCache(fileName);
            }

        }
    }

    /**
     * A cancel request is sent to FileDownloader only when the record's status is DOWNLOADING.
     * Other statuses, including QUEUED, leave the request untouched. The status itself changes
     * later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            CacheStatus status = this.cache.getStatus(uri);
            if (status != CacheStatus.QUEUED) {
                CacheStatus downloading = CacheStatus.DOWNLOADING;
                if (status == downloading) {
                    Intent intent = new Intent("com.mivorio.dev295341.app292358.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", uri);
                    this.startService(intent);
                }
            }
        }

    }

    /**
     * Returns true when the file is already present or a download was handed to FileDownloader,
     * not when it finishes. Returns false for a missing cache, an empty URI or unavailable
     * external storage.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            // A record marked cached whose file no longer exists on disk falls through and is
            // downloaded again.
            if (!overwrite && this.cache.isCached(uri)) {
                String path = this.cache.getCachedFilePath(uri);
                if ((new File(path)).exists()) {
                    // The item is marked READY and ALREADY_IN_CACHE is broadcast instead of
                    // downloading, passing autoplay on.
                    this.cache.setStatus(uri, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.setPackage(this.getPackageName());
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.TO_PATH", path);
                    intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", autoplay);
                    this.sendBroadcast(intent);
                    return true;
                }
            }

            if (!StorageChecker.isExternalStorageAvailable()) {
                return false;
            } else {
                // The record is marked QUEUED and its path is set to the temporary path. TO_PATH,
                // however, is the final cached-file path, so FileDownloader is told both where to
                // write and what the record currently points to.
                this.cache.setStatus(uri, CacheStatus.QUEUED);
                (new File(this.cache.getCachePath())).mkdirs();
                String tempPath = this.cache.getTempPath(uri);
                this.cache.setPath(uri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev295341.app292358.extra.TO_PATH", this.cache.getCachedFilePath(uri));
                intent.putExtra("com.mivorio.dev295341.app292358.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.mivorio.dev295341.app292358.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev295341.app292358.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                this.startService(intent);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns false for bad input, unavailable storage or a record not marked cached. Otherwise it
     * returns true, even when the path is empty and nothing is done.
     */
    public final boolean delete(String uri) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            if (!StorageChecker.isExternalStorageAvailable()) {
                return false;
            } else if (!this.cache.isCached(uri)) {
                return false;
            } else {
                String path = this.cache.getCachedFilePath(uri);
                if (path != null && path.length() > 0) {
                    // An existing file is deleted on a background FileDeleteTask, and its
                    // FileDeleteCallback receives the service, URI and path. A file already gone
                    // is simply marked uncached and READY at once.
                    if ((new File(path)).exists()) {
                        (new FileDeleteTask(new FileDeleteCallback(this, uri, path))).execute(new String[]{path});
                    } else {
                        this.cache.setCached(uri, false);
                        this.cache.setStatus(uri, CacheStatus.READY);
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Every broadcast* method sends an intent limited to this app's package and tagged with the
     * DEFAULT category. The receivers in this service filter on that category too.
     */
    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADING");
        intent.setPackage(this.getPackageName());
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev295341.app292358.extra.TO_PATH", path);
        this.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DOWNLOADED");
        intent.setPackage(this.getPackageName());
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev295341.app292358.extra.TO_PATH", path);
        intent.putExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.DELETED");
        intent.setPackage(this.getPackageName());
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev295341.app292358.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev295341.app292358.extra.TO_PATH", path);
        this.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.SAVED");
        intent.setPackage(this.getPackageName());
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", fileName);
        this.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.LOADED");
        intent.setPackage(this.getPackageName());
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", fileName);
        this.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.CANCELLED");
        intent.setPackage(this.getPackageName());
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", fileName);
        this.sendBroadcast(intent);
    }

    /**
     * A generic error carries an empty FILE extra and no ERROR_MESSAGE; broadcastErrorMessage and
     * broadcastFileError fill those in.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
        intent.setPackage(this.getPackageName());
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev295341.app292358.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
        intent.setPackage(this.getPackageName());
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev295341.app292358.extra.FILE", file);
        this.sendBroadcast(intent);
    }

    final void broadcastFileError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.ERROR");
        intent.setPackage(this.getPackageName());
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev295341.app292358.extra.FILE", file);
        this.sendBroadcast(intent);
    }

    final void broadcastStatus(String file, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app292358.AudioCache.broadcast.STATUS_CHANGE");
        intent.setPackage(this.getPackageName());
        intent.addCategory("android.intent.category.DEFAULT");
        // The status travels as the enum constant's name string.
        intent.putExtra("com.mivorio.dev295341.app292358.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev295341.app292358.extra.FILE", file);
        this.sendBroadcast(intent);
    }

    /**
     * From API 33 the receiver is registered as not exported, so broadcasts from other apps are
     * not delivered to it. Older versions use the two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds after all clients have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // The map is replaced when it is null or the shared EMPTY instance, so the listener below
        // is attached to a map this service owns.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }

        this.cache.setListener(new CacheListener(this));
        IntentFilter filter;
        // Each receiver is registered only once. Registering it also resets the matching
        // in-progress state, so no save or load appears to be running when the service starts.
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev295341.app292358.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (this.downloaderReceiver != null) {
                this.registerAppReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (this.saverReceiver != null) {
                this.registerAppReceiver(this.saverReceiver, filter);
                this.saving = false;
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev295341.app292358.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app292358.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (this.loaderReceiver != null) {
                this.registerAppReceiver(this.loaderReceiver, filter);
                this.loading = false;
                this.loadingFile = "";
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only starts the service, and SET_ITEM is accepted but does nothing. SAVE_CACHE and
        // LOAD_CACHE fall back to the default file name when none is given.
        if (!action.equals("com.mivorio.dev295341.app292358.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev295341.app292358.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    fileName = "com.mivorio.dev295341.app292358_cache.dat";
                }

                this.saveCache(fileName);
            } else if (action.equals("com.mivorio.dev295341.app292358.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    fileName = "com.mivorio.dev295341.app292358_cache.dat";
                }

                this.loadCache(fileName);
            } else {
                boolean isSetItem = action.equals("com.mivorio.dev295341.app292358.AudioCache.action.SET_ITEM");
                if (!isSetItem) {
                    if (action.equals("com.mivorio.dev295341.app292358.AudioCache.action.DOWNLOAD")) {
                        this.download(intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false));
                    } else if (action.equals("com.mivorio.dev295341.app292358.AudioCache.action.DELETE")) {
                        this.delete(intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI"));
                    }
                }
            }
        }

        // 2 is START_NOT_STICKY: after the process is killed, the service is not recreated unless
        // new start intents are pending.
        return 2;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result broadcast reaches the service while it
        // tears down, including the one for the final save below.
        if (this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // savingFile is cleared before the final saveCache. Otherwise a save still marked in
            // progress for loadedFile would make saveCache skip it.
            this.saving = false;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }

        // The map is put into the saver's intent here, before cache is nulled. With nothing
        // loaded, loadedFile is empty and nothing is saved.
        this.saveCache(this.loadedFile);
        if (this.cache != null) {
            this.cache.setListener((CacheListener)null);
        }

        this.cache = null;
    }
}
