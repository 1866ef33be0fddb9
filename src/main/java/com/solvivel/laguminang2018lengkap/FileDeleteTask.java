/*
 * Deletes each given path on a background thread and reports one combined result to the callback
 * on the main thread, after every path has been tried.
 */
package com.solvivel.laguminang2018lengkap;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports on it. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as deleted; one failure makes the result false, but the
            // remaining paths are still tried.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
