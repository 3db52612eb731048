/*
 * Receives the result of a track-info read and fills the screen's track-info fields from it, then
 * replaces the reading dialog with the track-info dialog.
 */
package com.mivorio.dev614087.app1011267;

final class Audio571547_TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio571519 activity;
  final AudioItem item;

  Audio571547_TrackInfoLoadedCallback(Audio571519 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.activity.removeDialog(Audio571519.DIALOG_READING_INFO);
    this.activity.clearTrackInfoFields();
    this.activity.trackInfoTitle = this.item.title;
    // A null result, meaning no tags, leaves artist, album and year as empty strings; the title
    // and description still come from the item.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Shoutcast text is cleared on both branches, as this callback reads no stream data.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoView();
    this.activity.showingTrackInfo = true;
    this.activity.resetTrackInfoState();
    this.activity.showDialog(Audio571519.DIALOG_TRACK_INFO);
  }
}
