package com.mivorio.dev295341.app292358;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick repeatedly on the main thread: the screens pass the Runnable that blinks the
 * elapsed time while playback is paused. start() begins the ticks, stop() cancels them.
 */
public class ProgressTimer {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    public ProgressTimer(Runnable tick) {
        this.tick = tick;
    }

    // A second start while running keeps a single chain of ticks.
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(repeater, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
