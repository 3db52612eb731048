/*
 * Handles loaded track info by filling the info fields and showing the dialog; the title and
 * description always come from the item, while artist, album and year come from trackInfo when
 * present.
 */
package com.mivorio.dev614087.app1011267;

final class TrackInfoLoadedCallback
	implements TrackInfoCallback
{
	TrackInfoLoadedCallback(Audio571519 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
        audio.removeDialog(Audio571519.DIALOG_READING_INFO);

        audio.clearTrackInfoFields();

        audio.trackInfoTitle = item.title;

        if(trackInfo != null)
        {
        	audio.trackInfoArtist = trackInfo.artist;
        	audio.trackInfoAlbum = trackInfo.album;
        	audio.trackInfoYear = trackInfo.year;
        }
        else
        {
        	// A null trackInfo gives empty strings instead of nulls, so the view always gets a
        	// value.
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }

    	audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        audio.updateTrackInfoView();

        audio.showingTrackInfo = true;
    	// Here the state is reset after the view is updated, while ShowTrackInfoRunnable resets it
    	// before filling the fields.
    	audio.resetTrackInfoState();

        audio.showDialog(Audio571519.DIALOG_TRACK_INFO);
	}

	final Audio571519 audio;

	final AudioItem item;
}
