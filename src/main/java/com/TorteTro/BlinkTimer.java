/*
 * A Handler on the main looper reposts tick after each run, so task repeats until stop() removes
 * the pending post.
 */
package com.TorteTro;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(), for example to
 * blink the elapsed time while paused.
 */
public class BlinkTimer {
  private static final long INTERVAL_MILLIS = 500L;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable task;
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      task.run();
      // Reposting after task.run() makes the period 500 ms plus the task's own run time.
      handler.postDelayed(this, INTERVAL_MILLIS);
    }
  };

  public BlinkTimer(Runnable task) {
    this.task = task;
  }

  /**
   * Starts blinking; a timer already running starts over.
   */
  public void start() {
    // Removing first keeps a second start() from running two chains side by side; the first run
    // comes one interval later, not at once.
    handler.removeCallbacks(tick);
    handler.postDelayed(tick, INTERVAL_MILLIS);
  }

  public void stop() {
    handler.removeCallbacks(tick);
  }
}
