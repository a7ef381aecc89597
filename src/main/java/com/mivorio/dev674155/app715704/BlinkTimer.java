package com.mivorio.dev674155.app715704;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the pages toggle the
 * elapsed-time label with it. stop() ends in the phase the blinking started in: after an odd number
 * of ticks it runs one more, so a paused page shows a steady label.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private int ticks;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            ticks++;
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        handler.removeCallbacks(loop);
        if (running && ticks % 2 == 1) {
            tick.run();
        }
        running = false;
        ticks = 0;
    }
}
