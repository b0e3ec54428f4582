package com.ixlerel.dev470543.app725817;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an asset, file or http track: "" where a tag is missing.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /**
     * Reads the tags of the retriever's data source.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        // The retriever's data source must already be set. Each tag is read once here.
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for an absent tag. Trimming turns a tag of only spaces into
        // "" as well.
        return value != null ? value.trim() : "";
    }
}
