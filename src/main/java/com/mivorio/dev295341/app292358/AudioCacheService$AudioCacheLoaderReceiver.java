/*
 * Receives the AudioCacheLoader's outcome broadcasts and updates the owning AudioCacheService's
 * load state. A successful load swaps in the unparcelled map and publishes LOADED; cancel and
 * error only clear the in-progress flags and rebroadcast.
 */
package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String fileName;
        // Results are matched against loadingFile, so a broadcast for an earlier, superseded load
        // is ignored, and so is one that arrives while no load is in progress.
        if ("com.mivorio.dev295341.app292358.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
            if (fileName != null && fileName.equals(this.service.loadingFile)) {
                this.service.loadedFile = fileName;
                // The unparcelled map replaces the service's cache wholesale. It then gets a fresh
                // CacheListener bound to the service, as onCreate does for the first map.
                this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev295341.app292358.extra.AUDIO_CACHE");
                if (fileName.equals(this.service.pendingFile)) {
                    this.service.pendingFile = "";
                }

                this.service.cache.setListener(new CacheListener(this.service));
                // LOADED goes out before loading and loadingFile are cleared.
                this.service.broadcastLoaded(fileName);
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
            if (fileName != null && fileName.equals(this.service.loadingFile)) {
                // On cancel or error, loadedFile and cache are left untouched, so the previously
                // loaded records stay in use.
                this.service.broadcastCancelled(fileName);
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
            if (fileName != null && fileName.equals(this.service.loadingFile)) {
                this.service.broadcastError();
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        }

    }
}
