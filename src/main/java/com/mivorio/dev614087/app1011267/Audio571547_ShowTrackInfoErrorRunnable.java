/*
 * Runnable tied to one Audio571519 screen for a failed track-info read; the reading dialog goes
 * before the toast, so the failure message is the only feedback left.
 */
package com.mivorio.dev614087.app1011267;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast.
 */
final class Audio571547_ShowTrackInfoErrorRunnable
  implements Runnable
{
  final Audio571519 activity;

  Audio571547_ShowTrackInfoErrorRunnable(Audio571519 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio571519.DIALOG_READING_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
