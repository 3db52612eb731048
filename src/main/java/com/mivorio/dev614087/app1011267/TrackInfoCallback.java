/*
 * Receives a track's info once it has been loaded.
 */
package com.mivorio.dev614087.app1011267;

interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
