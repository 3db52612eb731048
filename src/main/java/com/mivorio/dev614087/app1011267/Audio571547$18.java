package com.mivorio.dev614087.app1011267;

/**
 * Fallback that fills the track fields from the item alone, with empty metadata, and then shows
 * dialog 2.
 */
final class Audio571547$18
  implements Runnable
{
  final Audio571547 outer;
  final AudioItem item;

  Audio571547$18(Audio571547 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    // Unlike $17, this calls access$5500 before the fields are filled and sets trackInfoReady
    // last.
    this.outer.removeDialog(3);
    Audio571547.access$5300(this.outer);
    Audio571547.access$5500(this.outer);
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackYear = "";
    this.outer.trackComment = "";
    this.outer.trackUrl = this.item.url;
    Audio571547.access$5100(this.outer);
    this.outer.trackInfoReady = true;
    this.outer.showDialog(2);
  }
}
