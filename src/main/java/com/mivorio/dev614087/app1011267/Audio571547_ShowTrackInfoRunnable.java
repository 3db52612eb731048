/*
 * Runnable that shows a track's info when no tags were read: it swaps the reading dialog for the
 * track-info dialog, using the item's title and description and leaving artist, album, year and
 * Shoutcast text empty.
 */
package com.mivorio.dev614087.app1011267;

final class Audio571547_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio571519 activity;
  final AudioItem item;

  Audio571547_ShowTrackInfoRunnable(Audio571519 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    // Unlike Audio571547_TrackInfoLoadedCallback, this calls resetTrackInfoState before the fields are filled and sets
    // showingTrackInfo last.
    this.activity.removeDialog(Audio571519.DIALOG_READING_INFO);
    this.activity.clearTrackInfoFields();
    this.activity.resetTrackInfoState();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoView();
    // The flag is set just before the dialog opens, after the fields were filled and drawn.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio571519.DIALOG_TRACK_INFO);
  }
}
