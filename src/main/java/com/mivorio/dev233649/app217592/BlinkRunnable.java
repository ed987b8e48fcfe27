/*
 * Drives a repeating tick on the main looper: each run calls the tick, then posts itself again
 * after 500 ms for as long as running is set.
 */
package com.mivorio.dev233649.app217592;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop().
 */
public class BlinkRunnable implements Runnable {
    private final Runnable tick;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    public BlinkRunnable(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Without this guard a second start would queue a second, parallel chain of posts.
        if (!running) {
            running = true;
            handler.postDelayed(this, 500);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            tick.run();
            handler.postDelayed(this, 500);
        }
    }
}
