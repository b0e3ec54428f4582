/*
 * Called when track info arrives: it closes dialog 3, clears loaderTask and pendingTrackItem,
 * fills the activity's track-info fields from the item and from the loaded info, resets the scroll
 * to the top and shows dialog 2.
 */
package com.ixlerel.dev470543.app725817;

final class Audioplayer_1588816394_ca3e596d71$17 implements TrackInfoListener
{

	final Audioplayer_1588816377_8077995459 activity;

	final AudioItem item;

	Audioplayer_1588816394_ca3e596d71$17(Audioplayer_1588816377_8077995459 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.loaderTask = null;
		activity.trackInfoTitle = item.title;
		// Every field is written on both paths, so a null result shows blanks instead of the
		// previous track's artist, album and year.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
}
