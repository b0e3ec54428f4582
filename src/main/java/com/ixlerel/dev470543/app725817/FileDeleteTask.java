package com.ixlerel.dev470543.app725817;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths on a background thread and reports on the main thread
 * whether none of them is left.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleteResult(boolean isSuccess);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the result stays true.
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete counts only if the file is still there, so a path that never existed
            // still counts as deleted.
            if (!file.delete() && file.exists()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        // With a null callback the files are still deleted but nothing is reported.
        if (callback != null) {
            callback.onDeleteResult(isSuccess);
        }
    }
}
