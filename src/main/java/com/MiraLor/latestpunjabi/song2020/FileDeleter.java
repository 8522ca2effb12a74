/*
 * Runs File.delete on paths[0] in doInBackground and hands the result to the callback from
 * onPostExecute. Only the first path is used, and at least one path must be given.
 */
package com.MiraLor.latestpunjabi.song2020;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path on a background thread and reports on the main thread
 * whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // False when nothing exists at the path or when it is a non-empty directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onFinished(success);
    }
}
