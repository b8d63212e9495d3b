package com.mivorio.dev295341.app292358;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    // After a save finishes, a cache file that was waiting is loaded next.
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String fileName;
        if ("com.mivorio.dev295341.app292358.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
            // Only the save whose name saveCache recorded in savingFile counts; a broadcast naming
            // any other file, or arriving when no save is running, is dropped.
            if (fileName != null && fileName.equals(this.service.savingFile)) {
                this.service.broadcastSaved(fileName);
                this.service.saving = false;
                this.service.savingFile = "";
                // The parked file is loaded whether the save succeeded or not, so a failed save
                // does not block the switch. pendingFile is emptied even when loadCache ignores
                // the name, for example when it already equals loadingFile.
                if (this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
                    this.service.loadCache(this.service.pendingFile);
                    this.service.pendingFile = "";
                }
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
            if (fileName != null && fileName.equals(this.service.savingFile)) {
                // A cancelled save follows the same path as a successful one, except that it
                // publishes CANCELLED instead of SAVED.
                this.service.broadcastCancelled(fileName);
                this.service.saving = false;
                this.service.savingFile = "";
                if (this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
                    this.service.loadCache(this.service.pendingFile);
                    this.service.pendingFile = "";
                }
            }
        } else if ("com.mivorio.dev295341.app292358.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
            if (fileName != null && fileName.equals(this.service.savingFile)) {
                // The error broadcast carries no file name, only an empty FILE extra.
                this.service.broadcastError();
                this.service.saving = false;
                this.service.savingFile = "";
                if (this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
                    this.service.loadCache(this.service.pendingFile);
                    this.service.pendingFile = "";
                }
            }
        }

    }
}
