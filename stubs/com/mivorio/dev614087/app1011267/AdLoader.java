package com.mivorio.dev614087.app1011267;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads nothing and leaves the ad layout
 * empty.
 */
final class AdLoader {

    private AdLoader() {
    }

    static void load(Activity activity, LinearLayout layout) {
    }

    static void load(Activity activity, LinearLayout layout, AdPlacement.Slot slot) {
    }

    static void refresh() {
    }
}
