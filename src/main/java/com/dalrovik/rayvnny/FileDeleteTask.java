package com.dalrovik.rayvnny;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread and reports whether it went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. False when there is no such file or it could not be
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread, so the callback can touch views.
        callback.onResult(deleted);
    }
}
