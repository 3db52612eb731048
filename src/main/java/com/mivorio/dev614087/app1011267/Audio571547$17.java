package com.mivorio.dev614087.app1011267;

final class Audio571547$17
  implements TrackInfoCallback
{
  final Audio571547 outer;
  final AudioItem item;

  Audio571547$17(Audio571547 activity, AudioItem audioItem)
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
    Audio571547.access$5300(this.outer);
    this.outer.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.trackArtist = trackInfo.artist;
      this.outer.trackAlbum = trackInfo.album;
      this.outer.trackYear = trackInfo.year;
    }
    else
    {
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
    }
    this.outer.trackComment = "";
    this.outer.trackUrl = this.item.url;
    Audio571547.access$5100(this.outer);
    // Set only after every track field is filled, so readers of the flag see a complete record.
    this.outer.trackInfoReady = true;
    Audio571547.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
