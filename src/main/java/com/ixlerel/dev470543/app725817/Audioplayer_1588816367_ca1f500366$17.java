package com.ixlerel.dev470543.app725817;

/**
 * Shows the track info dialog. When the lookup gives no result, the artist, album and year fields
 * are cleared instead.
 */
final class Audioplayer_1588816367_ca1f500366$17 implements TrackInfoListener {
    Audioplayer_1588816367_ca1f500366$17(Audioplayer_1588816367_ca1f500366 activity,
                 AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }
            final Audioplayer_1588816367_ca1f500366 outer;
            final AudioItem item;

    @Override
    public final void onTrackInfo (TrackInfo result) {
        // The progress dialog is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audioplayer_1588816367_ca1f500366.dismissTrackInfoProgress(outer);
        outer.trackInfoTitle = item.title;
        if (result != null) {
            outer.infoArtist = result.artist;
            outer.infoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audioplayer_1588816367_ca1f500366.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        // The fields are filled in first so the dialog is prepared with the current values.
        Audioplayer_1588816367_ca1f500366.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
