/*
 * Formats durations as minutes and seconds.
 */
package com.mivorio.dev614087.app1011267;

import java.util.Locale;

final class TimeFormat {

    private TimeFormat() {
    }

    /** Milliseconds as "m:ss". */
    static String format(long millis) {
        // Milliseconds are dropped: 125900 gives 125 seconds, shown as 2:05.
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
