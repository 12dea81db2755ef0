/*
 * Turns milliseconds into an "m:ss" string; minutes are never carried into hours.
 */
package com.TorteTro;

import java.util.Locale;

/**
 * Formats play positions and durations.
 */
public final class TimeFormatter {
  private TimeFormatter() {}

  /**
   * Milliseconds as minutes and seconds, for example 75000 gives "1:15" and 3723000 gives "62:03".
   * Negative values count as 0.
   */
  public static String format(int millis) {
    // Integer division drops the part of a second that is left over, so 1999 gives "0:01".
    int seconds = Math.max(millis, 0) / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
