package com.ixlerel.dev470543.app725817;

/**
 * Track-info callback for an item; passes stats to the outer activity and remembers the response
 * text on some errors.
 */
final class Audioplayer_1588816377_8077995459$16
 implements TrackLoader.LoadListener
{
  final Audioplayer_1588816377_8077995459 this$0;
  final AudioItem val$item;
  
  Audioplayer_1588816377_8077995459$16(Audioplayer_1588816377_8077995459 paramAudioplayer_1588816377_8077995459, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer_1588816377_8077995459;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onLoadResult(LoadResult paramStreamStats)
  {
    this$0.showTrackInfo(val$item, paramStreamStats);
  }
  
  @Override
  public final void onLoadError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the text in lastBadHtml; other errors are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this$0.lastBadHtml = paramString;
    }
  }
}
