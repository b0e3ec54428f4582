/*
 * Listener for loading one track: a result hands the item and its stream stats to
 * activity.showTrackInfo, and an error stores the failing url in activity.lastBadHtml only for the
 * NOT_A_PAGE and BAD_HTML codes.
 */
package com.ixlerel.dev470543.app725817;

final class Audioplayer_1588816394_ca3e596d71$16 implements TrackLoader.LoadListener
{

	final Audioplayer_1588816377_8077995459 activity;

	final AudioItem item;

	Audioplayer_1588816394_ca3e596d71$16(Audioplayer_1588816377_8077995459 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onLoadError(String url, int errorCode)
	{
		// remember the url for these result codes
		if (errorCode == TrackLoader.NOT_A_PAGE || errorCode == TrackLoader.BAD_HTML)
			activity.lastBadHtml = url;
	}

	@Override
	public final void onLoadResult(LoadResult streamStats)
	{
		activity.showTrackInfo(item, streamStats);
	}
}
