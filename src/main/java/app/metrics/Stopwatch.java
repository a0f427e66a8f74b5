/*
 * Measures seconds since the last start() on the boot-time clock, e.g. 1500 ms gives 1.5.
 */
package app.metrics;

import android.os.SystemClock;

public class Stopwatch {
  private long startTime;

  public double getElapsedSeconds() {
    final long stopTime = SystemClock.elapsedRealtime();
    return (stopTime - startTime) / 1000.0;
  }

  public void start() {
    startTime = SystemClock.elapsedRealtime();
  }
}
