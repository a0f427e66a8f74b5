/*
 * Holds the min, max, sum and count for one measured quantity; each getter returns zero in place
 * of an unset value, and the average is zero while the count is zero or the sum is unset.
 */
package app.metrics;

import java.math.BigDecimal;
import java.math.MathContext;

public class MetricStats {
  private BigDecimal max;

  private BigDecimal min;

  private BigDecimal sum;

  private long count;

  public BigDecimal getAverage() {
    if (sum != null && count != 0) {
      // Rounded to 16 significant digits, so a whole-number sum still gives a fractional average.
      return sum.divide(new BigDecimal(count), MathContext.DECIMAL64);
    }

    return new BigDecimal(0);
  }

  public BigDecimal getMax() {
    return max == null ? new BigDecimal(0) : max;
  }

  public BigDecimal getMin() {
    return min == null ? new BigDecimal(0) : min;
  }

  public BigDecimal getSum() {
    return sum == null ? new BigDecimal(0) : sum;
  }
}
