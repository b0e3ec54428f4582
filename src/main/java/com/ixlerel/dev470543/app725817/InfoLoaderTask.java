package com.ixlerel.dev470543.app725817;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info loaders. Each one hands its result to its listener in onPostExecute, on
 * the UI thread, so a task cancelled with the progress dialog never opens the info dialog.
 */
abstract class InfoLoaderTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * release is declared to throw IOException; it is only logged so that a failed release never
     * replaces the loader's result.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
