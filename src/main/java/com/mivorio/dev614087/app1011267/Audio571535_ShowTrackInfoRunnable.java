/*
 * Runnable that closes the reading-info dialog and opens the track info dialog for one item. It
 * fills in only the item's title and description.
 */
package com.mivorio.dev614087.app1011267;

// Shows the track info dialog with only the item's own title and description.
final class Audio571535_ShowTrackInfoRunnable
implements Runnable {
    final Audio571519 audio;
    final AudioItem item;

    Audio571535_ShowTrackInfoRunnable(Audio571519 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio571519.DIALOG_READING_INFO);
        this.audio.clearTrackInfoFields();
        this.audio.resetTrackInfoState();
        this.audio.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are set to empty strings before updateTrackInfoView,
        // so the view shows none of them.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoView();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio571519.DIALOG_TRACK_INFO);
    }
}
