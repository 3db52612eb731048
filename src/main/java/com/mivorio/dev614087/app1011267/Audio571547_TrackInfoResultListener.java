/*
 * Passes metadata task results for one audio item to the activity, showing track info on success
 * and keeping the error message only for error codes -3 and -1.
 */
package com.mivorio.dev614087.app1011267;

final class Audio571547_TrackInfoResultListener
  implements MetadataTask.ResultListener
{
  final Audio571519 activity;
  final AudioItem item;

  Audio571547_TrackInfoResultListener(Audio571519 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public final void onError(String message, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
      this.activity.lastBadHtml = message;
  }

  @Override
  public final void onResult(TrackData trackData)
  {
    this.activity.showTrackInfo(this.item, trackData);
  }
}
