/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ixlerel.dev470543.app725817;

import android.widget.Toast;

final class Audioplayer_1588816394_ca3e596d71$19
	implements Runnable
{

	final Audioplayer_1588816377_8077995459 activity;

	Audioplayer_1588816394_ca3e596d71$19(Audioplayer_1588816377_8077995459 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
