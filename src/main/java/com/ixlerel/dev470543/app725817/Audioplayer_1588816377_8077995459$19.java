package com.ixlerel.dev470543.app725817;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audioplayer_1588816377_8077995459$19
 implements Runnable
{
  final Audioplayer_1588816377_8077995459 this$0;
  
  Audioplayer_1588816377_8077995459$19(Audioplayer_1588816377_8077995459 paramAudioplayer_1588816377_8077995459)
  {
    this$0 = paramAudioplayer_1588816377_8077995459;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
