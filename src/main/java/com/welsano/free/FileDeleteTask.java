package com.welsano.free;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true, so an empty list reports success.
        boolean deleted = true;
        for (String path : paths) {
            // &= rather than &&, so every path is still tried after one fails.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null) {
            callback.onDeleteResult(result);
        }
    }
}
