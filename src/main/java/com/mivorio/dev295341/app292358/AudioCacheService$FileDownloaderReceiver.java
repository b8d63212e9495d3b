package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService audioCacheService) {
        super();
        this.service = audioCacheService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String uri;
        if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            // Broadcasts for an empty URI, or for one the current cache does not contain, are
            // ignored. That covers a cache file that was swapped by a load while the download ran.
            if (uri != null && uri.length() > 0 && this.service.cache.contains(uri)) {
                String toPath = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.TO_PATH");
                this.service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
                this.service.broadcastDownloading(uri, toPath);
            }
        }

        // This is a separate if rather than an else-if, but the actions are distinct strings, so
        // at most one branch runs per broadcast.
        if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && this.service.cache.contains(uri)) {
                String toPath = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.TO_PATH");
                // The record is marked cached before its status becomes DOWNLOADED, so anything
                // reacting to the status change already sees the item as cached. AUTOPLAY defaults
                // to false when absent.
                this.service.cache.setCached(uri, true);
                this.service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev295341.app292358.extra.AUTOPLAY", false);
                this.service.broadcastDownloaded(uri, toPath, autoplay);
            }
        } else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.CANCELLED".equals(action)) {
            uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && this.service.cache.contains(uri)) {
                // Cancellation only records the status; this receiver sends no AudioCache
                // broadcast for it.
                this.service.cache.setStatus(uri, CacheStatus.CANCELLED);
            }
        } else if ("com.mivorio.dev295341.app292358.FileDownloader.broadcast.ERROR".equals(action)) {
            uri = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && this.service.cache.contains(uri)) {
                this.service.cache.setStatus(uri, CacheStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE");
                // With a non-empty message the error broadcast names the URI; without one,
                // broadcastError sends a generic error with an empty FILE extra.
                if (errorMessage != null && errorMessage.length() > 0) {
                    this.service.broadcastErrorMessage(uri, errorMessage);
                } else {
                    this.service.broadcastError();
                }
            }
        }

    }
}
