/*
 * Holds a labelled transfer measurement (item count, total bytes and eight phase durations in
 * seconds) and formats it as text. Static helpers turn bytes into MB or GB, seconds into minutes,
 * and bytes over seconds into a rate. The per-phase formatters pair a phase's minutes with the
 * rate of totalBytes over that phase. All formatting uses Locale.US, so decimals always use a dot.
 */
package app.data;

import java.util.Locale;

public class TransferEstimate {

    private String label;
    private long itemCount;

    private double phaseOneSeconds;
    private double phaseTwoSeconds;
    private double phaseThreeSeconds;
    private double phaseFourSeconds;
    private double phaseFiveSeconds;
    private double phaseSixSeconds;
    private double phaseSevenSeconds;
    private double phaseEightSeconds;
    /**
     * Byte count used both for the size text and as the numerator of each rate from
     * formatDurationWithRate.
     */
    private long totalBytes;

    public TransferEstimate(String label, long itemCount, long totalBytes,
                            double phaseOneSeconds, double phaseTwoSeconds,
                            double phaseThreeSeconds, double phaseFourSeconds,
                            double phaseFiveSeconds, double phaseSixSeconds,
                            double phaseSevenSeconds, double phaseEightSeconds) {
        this.label = label;
        this.itemCount = itemCount;
        this.totalBytes = totalBytes;
        this.phaseOneSeconds = phaseOneSeconds;
        this.phaseTwoSeconds = phaseTwoSeconds;
        this.phaseThreeSeconds = phaseThreeSeconds;
        this.phaseFourSeconds = phaseFourSeconds;
        this.phaseFiveSeconds = phaseFiveSeconds;
        this.phaseSixSeconds = phaseSixSeconds;
        this.phaseSevenSeconds = phaseSevenSeconds;
        this.phaseEightSeconds = phaseEightSeconds;
    }

    public static String formatSize(long size) {
        // Converts bytes to MB by dividing by 1024 twice, so 5242880 bytes is 5.00 MB.
        double kb = Double.valueOf(size) / 1024;
        double mb = kb / 1024;

        // Values below 1024 MB stay in MB; 2147483648 bytes is 2048 MB and prints as 2.00 GB.
        if (mb < 1024) {
            return String.format(Locale.US, "%.2f MB", mb);
        }

        double gb = mb / 1024;
        return String.format(Locale.US, "%.2f GB", gb);
    }

    public static String formatRate(long size, double seconds) {
        double kb = Double.valueOf(size) / 1024;
        double mb = kb / 1024;
        double rate = mb / seconds;
        // Zero seconds gives an infinite rate, or NaN when size is also zero, and both print the
        // infinity sign.
        if (Double.isInfinite(rate) || Double.isNaN(rate)) {
            return "\u221E MB/s";
        }

        // For example, 10485760 bytes over 4 seconds is 10 MB / 4, which prints as 2.50 MB/s.
        if (rate < 1024) {
            return String.format(Locale.US, "%.2f MB/s", rate);
        }

        double gb = rate / 1024;
        return String.format(Locale.US, "%.2f GB/s", gb);
    }

    public static String formatDuration(double seconds) {
        // Shows minutes with two decimals, so 90 seconds prints as 1.50 m.
        return String.format(Locale.US, "%.2f m", seconds / 60);
    }

    private String formatDurationWithRate(double seconds) {
        // Always uses this estimate's totalBytes, so each phase rate is measured against the full
        // transfer size.
        return String.format(Locale.US, "%s (%s)",
                formatDuration(seconds), formatRate(this.totalBytes, seconds));
    }

    public static String formatDurationAndRate(long bytes, double seconds) {
        return String.format(Locale.US, "%s (%s)",
                formatDuration(seconds), formatRate(bytes, seconds));
    }

    public String formatPhaseThreeTime() {
        return formatDurationWithRate(phaseThreeSeconds);
    }

    public String formatPhaseFiveTime() {
        return formatDurationWithRate(phaseFiveSeconds);
    }

    public String formatPhaseEightTime() {
        return formatDurationWithRate(phaseEightSeconds);
    }

    public String getItemCountText() {
        return Long.toString(this.itemCount);
    }

    public String formatPhaseOneTime() {
        return formatDurationWithRate(phaseOneSeconds);
    }

    public String formatPhaseSixTime() {
        return formatDurationWithRate(phaseSixSeconds);
    }

    public double getPhaseSixSeconds() {
        return phaseSixSeconds;
    }

    public String formatPhaseSevenTime() {
        return formatDurationWithRate(phaseSevenSeconds);
    }

    public double getPhaseSevenSeconds() {
        return phaseSevenSeconds;
    }

    /**
     * Phase two is the only phase shown as a duration without a rate.
     */
    public String formatPhaseTwoDuration() {
        return formatDuration(this.phaseTwoSeconds);
    }

    public String formatPhaseFourTime() {
        return formatDurationWithRate(phaseFourSeconds);
    }

    public String formatBytes() {
        return formatSize(totalBytes);
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public String getLabel() {
        return label;
    }
}
