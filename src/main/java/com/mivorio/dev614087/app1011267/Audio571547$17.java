package com.mivorio.dev614087.app1011267;

final class Audio571547$17
  implements TrackInfoCallback
{
  final Audio571519 outer;
  final AudioItem item;

  Audio571547$17(Audio571519 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // Removes dialog 3 before dialog 2 is shown. Without track info the artist, album and year
    // become empty strings so the dialog never shows stale values.
    this.outer.removeDialog(3);
    this.outer.clearTrackInfoFields();
    this.outer.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoView();
    // Set only after every track field is filled, so readers of the flag see a complete record.
    this.outer.showingTrackInfo = true;
    this.outer.resetTrackInfoState();
    this.outer.showDialog(2);
  }
}
