package com.mivorio.dev614087.app1011267;

import android.widget.Toast;

// Display a failed retrieval message.
final class Audio571535_ShowTrackInfoErrorRunnable
implements Runnable {
    final Audio571519 audio;

    Audio571535_ShowTrackInfoErrorRunnable(Audio571519 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast is shown.
        this.audio.removeDialog(Audio571519.DIALOG_READING_INFO);
        // Toast.makeText throws on a thread without a Looper, so run belongs on the UI thread.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
