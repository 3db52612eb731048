package com.mivorio.dev614087.app1011267;

// Receives a metadata task's result on the main thread; null when nothing could be read.
interface TrackInfoTaskCallback {
    /**
     * Never called for a cancelled task.
     */
    void onTrackInfoReady(TrackData data);
}
