package com.mivorio.dev614087.app1011267;

// What a metadata task found: a Shoutcast stream's figures and song title from its 7.html page,
// or the tags a MediaMetadataRetriever read from a file or stream.
class TrackData extends TrackInfo {
    private static final TrackData EMPTY = new TrackData();

    /**
     * Stream figures stay 0 when the data came from tags alone.
     */
    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle;

    // One shared instance, so callers can tell "no data" by identity.
    static TrackData emptyTrackInfo() {
        return EMPTY;
    }

    /**
     * Empty string, never null, when no song title was read.
     */
    String getDescription() {
        return songTitle != null ? songTitle : "";
    }
}
