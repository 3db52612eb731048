/*
 * Dismisses the reading-info dialog on the given activity, then shows a long toast saying the
 * track info could not be read.
 */
package com.mivorio.dev614087.app1011267;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable
	implements Runnable
{
	ShowTrackInfoErrorRunnable(Audio571519 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
    	audio.removeDialog(Audio571519.DIALOG_READING_INFO);
        Toast.makeText(audio,
        		       R.string.unable_to_get_track_info,
        		       Toast.LENGTH_LONG).show();
	}

	final Audio571519 audio;
}
