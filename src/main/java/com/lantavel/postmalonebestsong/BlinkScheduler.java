/*
 * Drives a repeating tick on the main looper: start() clears any pending run of this scheduler and
 * posts it at once, and each run calls the tick and then posts itself again.
 */
package com.lantavel.postmalonebestsong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the tick on the main thread every half second from start() until stop(). Starting again
 * restarts the schedule instead of adding a second one.
 */
final class BlinkScheduler implements Runnable {
    private static final long PERIOD_MSECS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkScheduler(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Removing first keeps at most one pending post, so calling start() twice does not double
        // the rate.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        // The delay starts after the tick returns, so the real period is 500 ms plus the tick's
        // own run time.
        handler.postDelayed(this, PERIOD_MSECS);
    }
}
