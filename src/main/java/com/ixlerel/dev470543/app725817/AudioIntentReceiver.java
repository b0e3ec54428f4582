/*
 * A broadcast receiver whose onReceive takes the context and intent and does no work with either.
 */
package com.ixlerel.dev470543.app725817;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
