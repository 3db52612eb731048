package com.mivorio.dev614087.app1011267;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
 */
final class Audio571547$19
  implements Runnable
{
  final Audio571519 outer;

  Audio571547$19(Audio571519 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
