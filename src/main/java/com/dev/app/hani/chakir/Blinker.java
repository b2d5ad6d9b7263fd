/*
 * Repeats a task on the main thread: start posts tick, each tick runs the task and posts itself
 * again 500 ms later, and stop removes the pending tick to end the chain.
 */
package com.dev.app.hani.chakir;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second until stopped.
 */
final class Blinker {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    Blinker(Runnable task) {
        this.task = task;
    }

    void start() {
        // The flag keeps a second start from launching a second chain, which would run the task
        // twice per period.
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
