package com.ixlerel.dev470543.app725817;

/**
 * Track-info callback for an item; passes stats to the outer activity and remembers the stream
 * uri on some errors.
 */
final class Audioplayer_1588816377_8077995459$16
 implements TrackLoader.LoadListener
{
  final Audioplayer_1588816377_8077995459 activity;
  final AudioItem item;
  
  Audioplayer_1588816377_8077995459$16(Audioplayer_1588816377_8077995459 activity, AudioItem audioItem)
  {
    this.activity = activity;
    item = audioItem;
  }
  
  @Override
  public final void onLoadResult(LoadResult loadResult)
  {
    activity.showTrackInfo(item, loadResult);
  }
  
  @Override
  public final void onLoadError(String uri, int errorCode)
  {
    // Only these codes keep the stream uri in lastBadHtml; other errors are ignored.
    if ((errorCode == TrackLoader.NOT_A_PAGE) || (errorCode == TrackLoader.BAD_HTML)) {
      activity.lastBadHtml = uri;
    }
  }
}
