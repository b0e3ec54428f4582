package com.ixlerel.dev470543.app725817;

import android.widget.Toast;

final class Audioplayer_1588816394_ca3e596d71$19
	implements Runnable
{

	final Audioplayer_1588816377_8077995459 this$0;

	Audioplayer_1588816394_ca3e596d71$19(Audioplayer_1588816377_8077995459 audioplayer_1588816394_ca3e596d71)
	{
		this.this$0 = audioplayer_1588816394_ca3e596d71;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
