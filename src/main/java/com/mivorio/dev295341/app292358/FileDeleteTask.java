package com.mivorio.dev295341.app292358;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the UI thread and reports to the callback whether all are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFinished(deleted);
    }
}
