package app.analytics;

/**
 * A plain holder with no checks: minimum is not kept at or below maximum, average is not derived
 * from sum, and endTime is not kept at or after startTime.
 */
public class MetricRecord {
    private boolean enabled;
    private double sum;
    private double average;
    private double maximum;
    private double minimum;
    private String label;
    /**
     * These times are raw longs. Whatever sets them defines their unit and origin.
     */
    private long startTime;
    private long endTime;

    /**
     * Accessor for {@link #startTime}.
     */
    public long getStartTime() {
        // Every accessor returns its field as stored. Numeric fields default to 0, the label to
        // null, and enabled to false.
        return startTime;
    }

    /**
     * Accessor for {@link #maximum}.
     */
    public double getMaximum() {
        return maximum;
    }

    /**
     * Accessor for {@link #average}.
     */
    public double getAverage() {
        return average;
    }

    /**
     * Accessor for {@link #endTime}.
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * Accessor for {@link #label}.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Accessor for {@link #sum}.
     */
    public double getSum() {
        return sum;
    }

    /**
     * Accessor for {@link #minimum}.
     */
    public double getMinimum() {
        return minimum;
    }

    /**
     * Accessor for {@link #enabled}.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Mutator for {@link #startTime} property.
     */
    public void setStartTime(long startTime) {
        // Setters accept any value, including negatives and NaN for the doubles.
        this.startTime = startTime;
    }

    /**
     * Mutator for {@link #enabled} property.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Mutator for {@link #maximum} property.
     */
    public void setMaximum(double maximum) {
        this.maximum = maximum;
    }

    /**
     * Mutator for {@link #average} property.
     */
    public void setAverage(double average) {
        this.average = average;
    }

    /**
     * Mutator for {@link #endTime} property.
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Mutator for {@link #label} property.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Mutator for {@link #sum} property.
     */
    public void setSum(double sum) {
        this.sum = sum;
    }

    /**
     * Mutator for {@link #minimum}.
     */
    public void setMinimum(double minimum) {
        this.minimum = minimum;
    }
}
