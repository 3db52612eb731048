package com.mivorio.dev614087.app1011267;

// Artist, album and year of a track, as its tags give them (null when a tag is missing).
class TrackInfo {
    String artist;
    String album;
    /**
     * Kept as the tag's text, not parsed as a number.
     */
    String year;
}
