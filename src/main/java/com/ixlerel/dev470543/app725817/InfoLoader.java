package com.ixlerel.dev470543.app725817;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an http track (file or podcast episode) from its uri.
 */
final class InfoLoader extends InfoLoaderTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    InfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map is the one that accepts an http uri; only the first
            // uri is read.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            // TrackInfo reads the retriever here, before the finally block releases it.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // unreachable, or not a media file the retriever can read
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // trackInfo is null when the uri could not be read, so the listener must accept null.
        listener.onTrackInfoLoaded(trackInfo);
    }
}
