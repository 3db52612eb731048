package com.mivorio.dev614087.app1011267;

/**
 * Fallback that fills the track fields from the item alone, with empty metadata, and then shows
 * dialog 2.
 */
final class Audio571547$18
  implements Runnable
{
  final Audio571519 outer;
  final AudioItem item;

  Audio571547$18(Audio571519 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    // Unlike $17, this calls resetTrackInfoState before the fields are filled and sets
    // showingTrackInfo last.
    this.outer.removeDialog(3);
    this.outer.clearTrackInfoFields();
    this.outer.resetTrackInfoState();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoView();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
