/*
 * Deletes the given paths off the main thread and hands one overall result to the callback when
 * done.
 */
package com.dev.app.hani.chakir;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background; a file that is already gone counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleteFile(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete of a file that still exists makes the whole result false; with no
            // paths at all the result stays true.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteFile(result);
    }
}
