package com.mivorio.dev614087.app1011267;

final class TrackInfoLoadedCallback
	implements TrackInfoCallback
{
	TrackInfoLoadedCallback(Audio571519 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * A null TrackInfo still opens the dialog, with artist, album and year left empty.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo ti)
	{
        // Dialog 3 is removed before dialog 2 opens, so the two never show at once.
        audio.removeDialog(3);

        audio.clearTrackInfoFields();

        audio.trackInfoTitle = item.title;

        if(ti != null)
        {
        	audio.trackInfoArtist = ti.artist;
        	audio.trackInfoAlbum = ti.album;
        	audio.trackInfoYear = ti.year;
        }
        else
        {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }

    	audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        audio.updateTrackInfoView();

        audio.showingTrackInfo = true;
    	audio.resetTrackInfoState();

        audio.showDialog(2);
	}

	final Audio571519 audio;

	final AudioItem item;
}
