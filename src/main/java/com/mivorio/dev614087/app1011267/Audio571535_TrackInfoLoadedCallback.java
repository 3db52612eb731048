/*
 * TrackInfoCallback that closes the reading-info dialog, copies the loaded artist, album and year
 * together with the item's own title and description into the activity, refreshes the view and
 * opens the track info dialog.
 */
package com.mivorio.dev614087.app1011267;

// Callback that fills in the track info and shows the track info dialog.
final class Audio571535_TrackInfoLoadedCallback
implements TrackInfoCallback {
    final Audio571519 audio;
    final AudioItem item;

    Audio571535_TrackInfoLoadedCallback(Audio571519 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.audio.removeDialog(Audio571519.DIALOG_READING_INFO);
        this.audio.clearTrackInfoFields();
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings, and the dialog still
        // opens.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoView();
        this.audio.showingTrackInfo = true;
        // Here resetTrackInfoState runs after the view is updated.
        // Audio571535_ShowTrackInfoRunnable calls it before setting the fields.
        this.audio.resetTrackInfoState();
        this.audio.showDialog(Audio571519.DIALOG_TRACK_INFO);
    }
}
