package com.TorteTro;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this build: events are written to the
 * log and nowhere else.
 */
public final class Analytics {
  private Analytics() {}

  public static void logEvent(String category, String action, String label) {
    Log.d("Analytics", category + "/" + action + "/" + label);
  }
}
