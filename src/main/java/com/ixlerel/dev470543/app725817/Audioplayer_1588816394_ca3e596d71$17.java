package com.ixlerel.dev470543.app725817;

final class Audioplayer_1588816394_ca3e596d71$17 implements TrackInfoListener
{

	final Audioplayer_1588816377_8077995459 this$0;

	final AudioItem item;

	Audioplayer_1588816394_ca3e596d71$17(Audioplayer_1588816377_8077995459 audioplayer_1588816394_ca3e596d71, AudioItem audioitem)
	{
		this.this$0 = audioplayer_1588816394_ca3e596d71;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.loaderTask = null;
		this$0.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrackItem = null;
		this$0.showDialog(2);
	}
}
