/*
 * Bundles the metrics for one content type: seven MetricStats objects and six scalar timings and
 * counters. Each scalar has its own lock object, and each stats getter locks on the stats object
 * it returns. The lock is released on return, so callers get the live shared object and read it
 * without holding that lock.
 */
package app.metrics;

public class PerformanceMetrics {

  private final MetricStats readTime = new MetricStats();
  private final MetricStats writeTime = new MetricStats();
  private final MetricStats size = new MetricStats();
  private final MetricStats transferSpeed = new MetricStats();
  private final MetricStats networkQueue = new MetricStats();
  private final MetricStats fileReading = new MetricStats();
  private final MetricStats tcpWriting = new MetricStats();

  private double prepTime;
  private long itemCount;
  private double totalTime;

  private long successCount;
  private long retryCount;
  private long failCount;

  /**
   * Separate locks let different counters be read without contending; a caller reading several
   * values gets no snapshot that is consistent across them.
   */
  private final Object prepLock = new Object();
  private final Object itemLock = new Object();
  private final Object totalLock = new Object();
  private final Object successLock = new Object();
  private final Object retryLock = new Object();
  private final Object failLock = new Object();

  /**
   * Returns the live object, not a copy, so later reads see any changes made to it.
   */
  public MetricStats getFileReadingStats() {
    synchronized (fileReading) {
      return fileReading;
    }
  }

  public MetricStats getNetworkQueueStats() {
    synchronized (networkQueue) {
      return networkQueue;
    }
  }

  public MetricStats getReadStats() {
    synchronized (readTime) {
      return readTime;
    }
  }

  public MetricStats getSizeStats() {
    synchronized (size) {
      return size;
    }
  }

  public MetricStats getTcpWritingStats() {
    synchronized (tcpWriting) {
      return tcpWriting;
    }
  }

  public MetricStats getTransferSpeedStats() {
    synchronized (transferSpeed) {
      return transferSpeed;
    }
  }

  public MetricStats getWriteStats() {
    synchronized (writeTime) {
      return writeTime;
    }
  }

  public long getFailCount() {
    synchronized (failLock) {
      return failCount;
    }
  }

  public long getRetryCount() {
    synchronized (retryLock) {
      return retryCount;
    }
  }

  public long getSuccessCount() {
    synchronized (successLock) {
      return successCount;
    }
  }

  public double getPrepTime() {
    synchronized (prepLock) {
      return prepTime;
    }
  }

  public double getTotalTime() {
    synchronized (totalLock) {
      return totalTime;
    }
  }

  public long getItemCount() {
    synchronized (itemLock) {
      return itemCount;
    }
  }
}
