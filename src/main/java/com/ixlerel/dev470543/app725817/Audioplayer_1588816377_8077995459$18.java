package com.ixlerel.dev470543.app725817;

/**
 * Fallback that shows dialog 2 with only the item's own title and description and clears the other
 * fields.
 */
final class Audioplayer_1588816377_8077995459$18
 implements Runnable
{
  final Audioplayer_1588816377_8077995459 this$0;
  final AudioItem val$item;
  
  Audioplayer_1588816377_8077995459$18(Audioplayer_1588816377_8077995459 paramAudioplayer_1588816377_8077995459, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer_1588816377_8077995459;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.loaderTask = null;
    this$0.pendingTrackItem = null;
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
