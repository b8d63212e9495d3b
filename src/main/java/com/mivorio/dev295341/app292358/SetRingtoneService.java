/*
 * Handles one intent at a time on the IntentService worker thread: it reads the item, folder and
 * sound-type extras, maps the type to a public directory, and builds MediaStore values that flag
 * that type. Below Android 10 the audio is copied to a file first and its path is stored in the
 * row. From Android 10 the row is inserted first and the audio is written through its URI. Either
 * way a result goes out as a broadcast limited to this package, and a failure removes whatever row
 * or file was already made.
 */
package com.mivorio.dev295341.app292358;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist item the default ringtone, notification or alarm sound: copies its audio (a
 * bundled asset, a local file, the downloaded copy or else the remote file) to the public
 * directory of that sound type, adds it to the MediaStore and sets it as the default. Answers
 * RINGTONE_SET (RINGTONE_TYPE) or ERROR (extra.ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    /**
     * This prefix starts the action names and extra keys this service reads and sends; the
     * error-message extra uses a separate key.
     */
    static final String PREFIX = "com.mivorio.dev295341.app292358.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to TYPE_RINGTONE, and any type other than notification or alarm
        // also lands in the ringtones directory.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the success broadcast; the catch swaps its action to ERROR, so each intent
        // leads to a single broadcast.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        // sound and target stay null until the row is inserted or the file is opened, so the catch
        // undoes only what was made.
        Uri sound = null;
        File target = null;
        try {
            if (item == null || item.getUri() == null) {
                throw new IOException("No audio item");
            }
            String directory = Environment.DIRECTORY_RINGTONES;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            }
            AudioCacheMap names = new AudioCacheMap();
            String name = names.getSavedName(item.getUri());
            // The MIME type comes from the saved name's extension; when none is known, audio/mpeg
            // is stored instead.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Each flag is true only for its own type, so a type outside the three sets none of
            // them.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // From Android 10 the media store places the file in the public directory and the
            // audio is written through it; before, the file is copied there and then registered.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                InputStream in = openAudio(item, folder, names);
                OutputStream out;
                try {
                    out = new FileOutputStream(file);
                } catch (IOException | RuntimeException e) {
                    // The input is already open and copy, which closes it, is never reached, so it
                    // is closed here before rethrowing.
                    in.close();
                    throw e;
                }
                // Set once the file is opened for writing, so a failure before leaves an earlier
                // file of the same name in place.
                target = file;
                copy(in, out);
                values.put(MediaStore.MediaColumns.DATA, target.getPath());
            }
            sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the provider refuses the row; failing here keeps a null URI
            // away from the default setting.
            if (sound == null) {
                throw new IOException("The media store did not take " + name);
            }
            // A null target means the Android 10 branch ran, where the row exists but stays empty
            // until the audio is written through its content URI.
            if (target == null) {
                copy(openAudio(item, folder, names), getContentResolver().openOutputStream(sound));
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            // A failed set leaves no empty sound behind.
            if (sound != null) {
                // This removes a row that may hold no audio or only part of it.
                getContentResolver().delete(sound, null, null);
            }
            if (target != null) {
                target.delete();
            }
            result.setAction(PREFIX + "ERROR");
            result.putExtra("com.mivorio.dev295341.app292358.extra.ERROR_MESSAGE",
                    getString(R.string.ringtone_error, String.valueOf(e.getMessage())));
        }
        result.setPackage(getPackageName());
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Copies in 16 KiB chunks until read returns -1, then closes both streams in the finally
     * block, so callers pass ownership of both streams to it.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private InputStream openAudio(AudioItem item, String folder, AudioCacheMap names) throws IOException {
        String uri = item.getUri();
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.length() == 0 ? uri : folder + "/" + uri);
        }
        if (item.isLocalFile()) {
            return new FileInputStream(uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri);
        }
        File downloaded = new File(names.getTempPath(uri));
        if (downloaded.exists()) {
            return new FileInputStream(downloaded);
        }
        return new URL(uri).openStream();
    }
}
