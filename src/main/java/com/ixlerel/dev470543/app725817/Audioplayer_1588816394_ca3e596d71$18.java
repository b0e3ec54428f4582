/*
 * Shows the track-info dialog with only the item's title and description: it closes dialog 3,
 * clears the pending loader state, sets the other track-info fields to empty strings, resets the
 * scroll and opens dialog 2.
 */
package com.ixlerel.dev470543.app725817;

final class Audioplayer_1588816394_ca3e596d71$18
	implements Runnable
{

	final Audioplayer_1588816377_8077995459 activity;

	final AudioItem item;

	Audioplayer_1588816394_ca3e596d71$18(Audioplayer_1588816377_8077995459 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.loaderTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
