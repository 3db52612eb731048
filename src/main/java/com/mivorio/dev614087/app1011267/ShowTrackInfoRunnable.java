/*
 * Shows the track info dialog using only the item: it dismisses the reading dialog, resets fields
 * and state, takes title and description from the item and blanks the rest.
 */
package com.mivorio.dev614087.app1011267;

final class ShowTrackInfoRunnable
	implements Runnable
{
	ShowTrackInfoRunnable(Audio571519 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
        audio.removeDialog(Audio571519.DIALOG_READING_INFO);

        audio.clearTrackInfoFields();
	    audio.resetTrackInfoState();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // The view is refreshed before showDialog so the dialog opens with these values.
        audio.updateTrackInfoView();
	    audio.showingTrackInfo = true;
        audio.showDialog(Audio571519.DIALOG_TRACK_INFO);
	}

	final Audio571519 audio;

	final AudioItem item;
}
