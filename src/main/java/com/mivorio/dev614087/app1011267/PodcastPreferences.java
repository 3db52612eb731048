/*
 * Reads the chosen player type from the default shared preferences by enum name; with nothing
 * stored it gives STREAM, and valueOf throws on an unknown name.
 */
package com.mivorio.dev614087.app1011267;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
        return name != null ? PlayerType.valueOf(name) : PlayerType.STREAM;
    }
}
