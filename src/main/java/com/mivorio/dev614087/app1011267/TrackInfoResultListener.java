/*
 * Forwards a metadata task's result to the activity as track info for the stored item; on an error
 * it only saves the response text for two error types.
 */
package com.mivorio.dev614087.app1011267;

final class TrackInfoResultListener
	implements MetadataTask.ResultListener
{
	TrackInfoResultListener(Audio571519 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackData trackData)
    {
		audio.showTrackInfo(item, trackData);
    }

	@Override
	public final void onError(String badHtml, int errorType)
	{
		// Keep the response text for these two error types
		if(errorType == -3
		   ||
		   errorType == -1)
		{
			audio.lastBadHtml = badHtml;
		}
	}

	final Audio571519 audio;

	final AudioItem item;
}
