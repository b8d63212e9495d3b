/*
 * Loads one podcast's cache map from the app's private files directory on the IntentService worker
 * thread and broadcasts it inside the app. Each request gets one broadcast, either LOADED or
 * ERROR, and both carry the requested FILENAME so a receiver can match the answer to its request.
 */
package com.mivorio.dev295341.app292358;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME and answers LOADED with the map as AUDIO_CACHE (an
 * empty map when the file does not exist yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
        Intent result = new Intent("com.mivorio.dev295341.app292358.AudioCacheLoader.broadcast.LOADED");
        try {
            // A missing FILENAME extra becomes an IOException, so it ends as an ERROR broadcast
            // like any read failure.
            if (fileName == null) {
                throw new IOException("No cache file name");
            }
            AudioCacheMap map = new AudioCacheMap();
            File file = getFileStreamPath(fileName);
            // A file that was never saved is not an error: the new, empty map is sent.
            if (file.exists()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                try {
                    map = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            }
            result.putExtra("com.mivorio.dev295341.app292358.extra.AUDIO_CACHE", map);
        } catch (IOException | RuntimeException e) {
            result.setAction("com.mivorio.dev295341.app292358.AudioCacheLoader.broadcast.ERROR");
            result.putExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // setPackage keeps the broadcast within this app.
        result.setPackage(getPackageName());
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
