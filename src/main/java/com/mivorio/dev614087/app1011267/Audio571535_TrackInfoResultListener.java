package com.mivorio.dev614087.app1011267;

// Callback that receives the resolved metadata for an audio item and
// shows its track info.
final class Audio571535_TrackInfoResultListener
implements MetadataTask.ResultListener {
    final Audio571519 audio;
    final AudioItem item;

    /**
     * The item is kept so the result is shown for the track that was asked for.
     */
    Audio571535_TrackInfoResultListener(Audio571519 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackData trackData) {
        // Shows the track info for the stored item together with the metadata just resolved.
        this.audio.showTrackInfo(this.item, trackData);
    }

    @Override
    public final void onError(String badHtml, int errorType) {
        // Only error codes -3 and -1 keep the returned text. Other codes are dropped.
        if (errorType == -3 || errorType == -1) {
            // Any other code leaves lastBadHtml as it was, so it may still hold text from an
            // earlier error.
            this.audio.lastBadHtml = badHtml;
        }
    }
}
