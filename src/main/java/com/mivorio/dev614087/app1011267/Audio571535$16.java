package com.mivorio.dev614087.app1011267;

// Callback that receives the resolved metadata for an audio item and
// shows its track info.
final class Audio571535$16
implements MetadataTask.ResultListener {
    final Audio571519 audio;
    final AudioItem item;

    Audio571535$16(Audio571519 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackData resolvedItem) {
        // Shows the track info for the stored item together with the metadata just resolved.
        this.audio.showTrackInfo(this.item, resolvedItem);
    }

    @Override
    public final void onError(String string, int n) {
        // Only error codes -3 and -1 keep the returned text. Other codes are dropped.
        if (n == -3 || n == -1) {
            this.audio.lastBadHtml = string;
        }
    }
}
