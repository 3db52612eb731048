package com.mivorio.dev614087.app1011267;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

// Base of the metadata tasks. A cancelled task never calls its callback.
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackData> {
    private final TrackInfoTaskCallback callback;

    TrackInfoTask(TrackInfoTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackData data) {
        // AsyncTask runs this on the main thread and skips it for cancelled tasks, which keeps the
        // callback silent after cancel; data may be null.
        callback.onTrackInfoReady(data);
    }

    // Reads the tags of the retriever's source, then releases it; null when the source can't be read.
    static TrackData readTags(MediaMetadataRetriever retriever, Runnable setSource) {
        try {
            setSource.run();
            TrackData data = new TrackData();
            data.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            data.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            data.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return data;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on every path so the retriever is always released; its IOException is
                // ignored since the result is already decided.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
