/*
 * Repeats a Runnable on the main thread every 500 ms until stopped; the loop reposts itself after
 * each tick.
 */
package com.solvivel.laguminang2018lengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second between start and stop. Starting a running
 * timer changes nothing.
 */
class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        if (!running) {
            running = true;
            // The first tick comes 500 ms after start, not at once, and the running flag keeps a
            // second start from doubling the loop.
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
