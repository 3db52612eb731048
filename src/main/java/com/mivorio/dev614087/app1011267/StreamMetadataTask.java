package com.mivorio.dev614087.app1011267;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

// Reads the tags of a remote file or stream by its address with MediaMetadataRetriever.
final class StreamMetadataTask extends TrackInfoTask<String> {
    StreamMetadataTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    /**
     * Only the first address is read; readTags releases the retriever and gives null if the source
     * can't be set.
     */
    @Override
    protected TrackData doInBackground(final String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        return readTags(retriever, new Runnable() {
            @Override
            public void run() {
                // The overload with a header map is the one for network addresses; the map is
                // empty because no headers are sent.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
        });
    }
}
