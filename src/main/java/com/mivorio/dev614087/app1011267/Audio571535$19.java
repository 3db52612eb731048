package com.mivorio.dev614087.app1011267;

import android.widget.Toast;

// Display a failed retrieval message.
final class Audio571535$19
implements Runnable {
    final Audio571519 audio;

    Audio571535$19(Audio571519 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast is shown. A duration of 1 is
        // Toast.LENGTH_LONG.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
