package com.mivorio.dev614087.app1011267;

/** Stand-in for the ad service, which is not rebuilt: the places an ad can take on a screen. */
final class AdPlacement {

    private AdPlacement() {
    }

    enum Slot {
        CONTENT
    }
}
