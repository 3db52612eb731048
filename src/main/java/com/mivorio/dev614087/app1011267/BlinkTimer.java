package com.mivorio.dev614087.app1011267;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every 500 ms while started. stop() runs it once more after an
 * odd number of runs, so a task that toggles ends in the phase it had at start.
 */
final class BlinkTimer implements Runnable {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean started;
    private boolean odd;

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        if (!started) {
            started = true;
            handler.postDelayed(this, 500);
        }
    }

    void stop() {
        // Cleared before the extra run below so that run() does not post itself again.
        started = false;
        handler.removeCallbacks(this);
        if (odd) {
            run();
        }
    }

    @Override
    public void run() {
        task.run();
        // Flips on every run, the extra run from stop() included, so after stop() the number of
        // runs is always even.
        odd = !odd;
        if (started) {
            handler.postDelayed(this, 500);
        }
    }
}
