/*
 * Runs the read off the calling thread through the InfoLoaderTask hooks and hands the result to
 * the listener in onPostExecute, null when the asset could not be read.
 */
package com.ixlerel.dev470543.app725817;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track through its AssetFileDescriptor, which it closes.
 */
final class AssetInfoLoader extends InfoLoaderTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used; its offset and length limit the retriever to this
            // asset's slice of the packed file.
            retriever.setDataSource(afds[0].getFileDescriptor(), afds[0].getStartOffset(), afds[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // not a media file the retriever can read
            return null;
        } finally {
            // Runs whether reading succeeded or threw, so the retriever is released and the
            // descriptor closed on every path; a failed close is only logged and the result
            // stands.
            release(retriever);
            try {
                afds[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Null reaches the listener for an unreadable asset.
        listener.onTrackInfoLoaded(trackInfo);
    }
}
