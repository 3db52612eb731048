package com.mivorio.dev614087.app1011267;

import android.content.Context;

/** The accent colour of the app's theme and its written form. */
final class AccentColors {

    private AccentColors() {
    }

    static int getDefault(Context context) {
        return ThemeUtils.resolveColorAttr(context, R.attr.colorAccent);
    }

    static int resolve(Context context) {
        return getDefault(context);
    }

    /** The colour as "#RRGGBB". */
    static String resolve(Context context, int color) {
        // Keeps only the low 24 bits and drops alpha, so 0xFF336699 gives "#336699".
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
