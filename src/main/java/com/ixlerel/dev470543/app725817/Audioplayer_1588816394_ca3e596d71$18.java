package com.ixlerel.dev470543.app725817;

final class Audioplayer_1588816394_ca3e596d71$18
	implements Runnable
{

	final Audioplayer_1588816394_ca3e596d71 this$0;

	final AudioItem item;

	Audioplayer_1588816394_ca3e596d71$18(Audioplayer_1588816394_ca3e596d71 audioplayer_1588816394_ca3e596d71, AudioItem audioitem)
	{
		this.this$0 = audioplayer_1588816394_ca3e596d71;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1588816394_ca3e596d71.access$5300(this$0);
		Audioplayer_1588816394_ca3e596d71.access$5500(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoUrl = item.url;
		Audioplayer_1588816394_ca3e596d71.access$5100(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
