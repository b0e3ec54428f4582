package com.ixlerel.dev470543.app725817;

/**
 * Fills the track-info fields from the loaded info and shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1588816377_8077995459$17
 implements TrackInfoListener
{
  final Audioplayer_1588816377_8077995459 this$0;
  final AudioItem val$item;
  
  Audioplayer_1588816377_8077995459$17(Audioplayer_1588816377_8077995459 paramAudioplayer_1588816377_8077995459, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer_1588816377_8077995459;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    this$0.loaderTask = null;
    this$0.trackInfoTitle = val$item.title;
    // A null result still opens the dialog, with empty artist, album and year.
    if (paramTrackInfo != null)
    {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.pendingTrackItem = null;
    this$0.showDialog(2);
  }
}
