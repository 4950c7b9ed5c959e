// Stand-in for Firebase Performance's Timer (see FirebasePerformance): one reading of the
// monotonic clock, in microseconds.
package com.google.firebase.perf.util;

import java.util.concurrent.TimeUnit;

public class Timer {
  private final long micros = TimeUnit.NANOSECONDS.toMicros(System.nanoTime());

  /** The real elapsed time from this reading to the given later one, in microseconds. */
  public long getDurationMicros(Timer end) {
    return end.micros - micros;
  }
}
