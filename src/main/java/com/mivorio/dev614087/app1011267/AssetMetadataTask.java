/*
 * Background task that reads a bundled track's tags: it hands readTags a MediaMetadataRetriever
 * and a Runnable that points the retriever at the asset's byte range, and the descriptor is
 * released in the finally block whether or not reading succeeds.
 */
package com.mivorio.dev614087.app1011267;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the tags of a bundled track with MediaMetadataRetriever, and closes the descriptor.
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetMetadataTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackData doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed to the task is read; any others are ignored.
        final AssetFileDescriptor file = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            return readTags(retriever, new Runnable() {
                @Override
                public void run() {
                    retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
            });
        } finally {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }
}
