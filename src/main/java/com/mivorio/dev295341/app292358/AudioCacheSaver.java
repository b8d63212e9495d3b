/*
 * Writes the AUDIO_CACHE map into the app's private files directory with AudioCacheMap.write on
 * the IntentService worker thread. It then broadcasts SAVED or ERROR inside the app. Each
 * broadcast echoes FILENAME so the sender can tell which save finished.
 */
package com.mivorio.dev295341.app292358;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev295341.app292358.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev295341.app292358.extra.AUDIO_CACHE");
        Intent result = new Intent("com.mivorio.dev295341.app292358.AudioCacheSaver.broadcast.SAVED");
        try {
            // A missing map or name becomes an IOException, so it ends as an ERROR broadcast.
            if (map == null || fileName == null) {
                throw new IOException("Nothing to save");
            }
            // Written beside the file and renamed over it, so a failed save keeps the old file.
            File target = getFileStreamPath(fileName);
            File temp = new File(target.getPath() + ".tmp");
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                map.write(out);
            } finally {
                // close() flushes the buffered stream into the temporary file. It must run before
                // renameTo so that the renamed file holds all the data.
                out.close();
            }
            // renameTo reports failure by returning false rather than by throwing, so the false is
            // turned into an IOException here.
            if (!temp.renameTo(target)) {
                throw new IOException("Could not write " + fileName);
            }
        } catch (IOException e) {
            result.setAction("com.mivorio.dev295341.app292358.AudioCacheSaver.broadcast.ERROR");
            result.putExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE", e.getMessage());
        }
        result.setPackage(getPackageName());
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed even when it is null.
        result.putExtra("com.mivorio.dev295341.app292358.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
