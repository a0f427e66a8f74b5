/*
 * Collects timing and size metrics per content type in a process-wide singleton and exports them.
 * buildReports writes two CSV files, one row per content type and one metric/value list, under the
 * app's external files "reports" folder. The file names combine device brand, model and API level
 * with a shared timestamp. toJson emits a smaller JSON view for the content types that have a
 * short name. reset seeds the per-type map and clears the overhead stats and elapsed time; the
 * constructor calls it.
 */
package app.metrics;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AppContextHolder;
import app.device2.DeviceInfo;
import app.logging.Logger;

public class MigrationReporter {
  /**
   * type holds the writer's file suffix and path the absolute path of the written CSV.
   */
  public class ReportResult {
    public final String path;
    public final String type;

    public ReportResult(final String type, final String path) {
      this.type = type;
      this.path = path;
    }
  }

  /**
   * Shared CSV writing: subclasses give the file suffix, header row and data rows, and writeReport
   * turns them into one file.
   */
  private abstract class ReportWriter {
    private final Date startDate;

    protected ReportWriter(final Date startDate) {
      this.startDate = startDate;
    }

    /**
     * Cells are joined as-is with commas and a newline. An empty array throws on columns[0]. A
     * failed write is only printed, so the remaining rows are still attempted.
     */
    private void writeRow(final Writer writer, final String[] columns) {
      final StringBuilder sb = new StringBuilder();

      sb.append(columns[0]);
      for (int i = 1; i < columns.length; i++) {
        sb.append(",").append(columns[i]);
      }
      sb.append("\n");

      try {
        writer.write(sb.toString());
      } catch (final IOException ex) {
        ex.printStackTrace();
      }
    }

    /**
     * Rounds to four places with half-even and avoids exponent notation, e.g. 0.123456 gives
     * "0.1235", 0.12345 gives "0.1234" and 1E+3 gives "1000.0000".
     */
    protected String formatDecimal(final BigDecimal value) {
      return value.setScale(4, BigDecimal.ROUND_HALF_EVEN).toPlainString();
    }

    protected abstract String fileSuffix();

    protected abstract String[] getHeaders();

    /**
     * Each element must be a list of Strings; writeReport converts each one into one CSV line.
     */
    protected abstract ArrayList rows();

    /**
     * Builds a name like Brand_Model_API30_<timestamp>_dataclasses.csv. The timestamp uses hyphens
     * in place of colons, and the folder is created when missing.
     */
    public ReportResult writeReport() {
      final Context context = AppContextHolder.getContext();
      final DeviceInfo device = new DeviceInfo(context);

      final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh-mm-ss", Locale.US);
      final String timestamp = dateFormat.format(startDate);

      final String format = "%s_%s_API%d_%s_%s.csv";

      final String reportName = String.format(format,
          device.getBrand(), device.getModel(), device.getOsApiLevel(),
          timestamp, fileSuffix());

      final File directory = new File(context.getExternalFilesDir(null), "reports");
      final File file = new File(directory, reportName);

      if (!directory.exists()) {
        directory.mkdirs();
      }

      // Try-with-resources closes the writer on every path. Any exception, including an
      // ArrayStoreException from a non-String cell, is logged and turns into null, which
      // buildReports leaves out.
      try (final FileWriter writer = new FileWriter(file)) {
        writeRow(writer, getHeaders());

        for (final ArrayList cells : (ArrayList<ArrayList>) rows()) {
          writeRow(writer, (String[]) cells.toArray(new String[cells.size()]));
        }

        Logger.info("m2ios", "Wrote metrics report to: " + file.getAbsolutePath());
        return new ReportResult(fileSuffix(), file.getAbsolutePath());
      } catch (final Exception ex) {
        Logger.error("m2ios", "Failed to generate metrics report: " + ex);
        return null;
      }
    }
  }

  /**
   * One row per entry in metricsByType, in HashMap iteration order, so row order is not fixed.
   */
  private class DataClassReport extends ReportWriter {
    protected DataClassReport(final Date startDate) {
      super(startDate);
    }

    /**
     * Appends min, max and avg, plus sum when asked. The per-row total of 34 cells must stay in
     * step with the 34 headers.
     */
    private void addStats(final MetricStats stats, final ArrayList row, final boolean includeTotal) {
      row.add(formatDecimal(stats.getMin()));
      row.add(formatDecimal(stats.getMax()));
      row.add(formatDecimal(stats.getAverage()));

      if (includeTotal) {
        row.add(formatDecimal(stats.getSum()));
      }
    }

    @Override
    protected String fileSuffix() {
      return "dataclasses";
    }

    @Override
    protected String[] getHeaders() {
      final String[] headers = {
          "Content type",
          "Total items",
          "Total time",
          "Prep time",
          "Read time (min)",
          "Read time (max)",
          "Read time (avg)",
          "Read time (sum)",
          "Write time (min)",
          "Write time (max)",
          "Write time (avg)",
          "Write time (sum)",
          "Size (min)",
          "Size (max)",
          "Size (avg)",
          "Size (sum)",
          "Transfer speed (min)",
          "Transfer speed (max)",
          "Transfer speed (avg)",
          "Net requests (success)",
          "Net requests (retry)",
          "Net requests (fail)",
          "Network queue time (min)",
          "Network queue time (max)",
          "Network queue time (avg)",
          "Network queue time (sum)",
          "File reading time (min)",
          "File reading time (max)",
          "File reading time (avg)",
          "File reading time (sum)",
          "TCP writing time (min)",
          "TCP writing time (max)",
          "TCP writing time (avg)",
          "TCP writing time (sum)"
      };

      return headers;
    }

    @Override
    protected ArrayList rows() {
      final ArrayList rows = new ArrayList<>();

      for (final Map.Entry<String, PerformanceMetrics> entry : metricsByType.entrySet()) {
        final ArrayList row = new ArrayList();

        final String type = entry.getKey();
        final PerformanceMetrics metrics = entry.getValue();

        row.add(type);
        row.add(String.valueOf(metrics.getItemCount()));
        row.add(String.valueOf(metrics.getTotalTime()));
        row.add(String.valueOf(metrics.getPrepTime()));

        addStats(metrics.getReadStats(), row, true);
        addStats(metrics.getWriteStats(), row, true);
        addStats(metrics.getSizeStats(), row, true);
        // Transfer speed has no sum column, matching its three headers.
        addStats(metrics.getTransferSpeedStats(), row, false);

        row.add(String.valueOf(metrics.getSuccessCount()));
        row.add(String.valueOf(metrics.getRetryCount()));
        row.add(String.valueOf(metrics.getFailCount()));

        addStats(metrics.getNetworkQueueStats(), row, true);
        addStats(metrics.getFileReadingStats(), row, true);
        addStats(metrics.getTcpWritingStats(), row, true);

        rows.add(row);
      }

      return rows;
    }
  }

  /**
   * Two-column report of global figures, one metric per row.
   */
  private class SummaryReport extends ReportWriter {
    protected SummaryReport(final Date startDate) {
      super(startDate);
    }

    private void addRow(final String metric, final String value, final ArrayList rows) {
      final ArrayList row = new ArrayList();
      row.add(metric);
      row.add(value);
      rows.add(row);
    }

    /**
     * Expands one stats object into rows such as "Request overhead time (min)" through "(sum)".
     */
    private void addStatsRows(final String key, final MetricStats stats, final ArrayList rows, final boolean includeTotal) {
      addRow(String.format("%s (min)", key), formatDecimal(stats.getMin()), rows);
      addRow(String.format("%s (max)", key), formatDecimal(stats.getMax()), rows);
      addRow(String.format("%s (avg)", key), formatDecimal(stats.getAverage()), rows);

      if (includeTotal) addRow(String.format("%s (sum)", key), formatDecimal(stats.getSum()), rows);
    }

    @Override
    protected String fileSuffix() {
      return "others";
    }

    @Override
    protected String[] getHeaders() {
      final String[] headers = {
          "Metric",
          "Value"
      };

      return headers;
    }

    @Override
    protected ArrayList rows() {
      final ArrayList rows = new ArrayList();

      addStatsRows("Request overhead time", overheadStats, rows, true);
      addRow("Total elapsed time", String.valueOf(getTotalElapsed()), rows);

      return rows;
    }
  }

  private static MigrationReporter instance;

  /**
   * Lazily creates the single instance under the class lock, so concurrent first calls still share
   * one object.
   */
  public static MigrationReporter getInstance() {
    synchronized (MigrationReporter.class) {
      if (instance == null) {
        instance = new MigrationReporter();
      }

      return instance;
    }
  }

  /**
   * Replaced with a fresh object on every reset.
   */
  private MetricStats overheadStats;

  private double totalElapsed;

  private final String defaultType;

  /**
   * Keys are fixed by reset; each value keeps its own locks, but the map itself is not
   * synchronized.
   */
  private final Map<String, PerformanceMetrics> metricsByType;

  /**
   * Guards totalElapsed only.
   */
  private final Object lock = new Object();

  private MigrationReporter() {
    defaultType = "*/*";
    metricsByType = new HashMap<>();
    reset();
  }

  /**
   * Both writers share one start date so their file names carry the same timestamp; a report that
   * fails is left out, so the list may be empty.
   */
  public List buildReports() {
    final List reports = new ArrayList<>();

    final Date startDate = Calendar.getInstance().getTime();

    final ReportResult dc = new DataClassReport(startDate).writeReport();
    if (dc != null) reports.add(dc);

    final ReportResult o = new SummaryReport(startDate).writeReport();
    if (o != null) reports.add(o);

    return reports;
  }

  public String toJson() {
    try {
      final JSONObject report = new JSONObject();
      final JSONArray dataClasses = new JSONArray();
      report.put("data_classes", dataClasses);

      // Anonymous HashMap subclass filled in its initializer block; it is rebuilt on each call.
      final Map<String, String> types = new HashMap<String, String>() {
        {
          put("application/vnd.com.apple.gartetix.message+json", "messages");
          put("text/vcard", "contacts");
          put("text/calendar", "calendars");
          put("application/vnd.com.apple.gartetix.account+json", "accounts");
          put("image/*", "photos");
          put("video/*", "videos");
          put("application/octet-stream", "files");
          put("application/vnd.com.apple.gartetix.setting.accessibility+json", "accessibility_settings");
          put("application/vnd.com.apple.gartetix.setting.display+json", "display_settings");
          put("application/vnd.com.apple.gartetix.placeholder.v1.1+json", "whatsapp_placeholder");
          put("application/vnd.com.apple.gartetix.application+json", "application");
          put("application/vnd.com.apple.gartetix.sim+json", "sim");
          put("application/vnd.com.apple.gartetix.container.v1.1", "whatsapp_container");
        }
      };

      for (final Map.Entry<String, PerformanceMetrics> entry : metricsByType.entrySet()) {
        final String type = types.get(entry.getKey());
        if (type == null) continue;

        final PerformanceMetrics metrics = entry.getValue();

        final BigDecimal size = metrics.getSizeStats().getSum();
        final BigDecimal readTime = metrics.getReadStats().getSum();
        final BigDecimal networkQueueTime = metrics.getNetworkQueueStats().getSum();
        final BigDecimal transferTime = metrics.getTcpWritingStats().getSum();
        // Speed uses the average, while the other figures use sums.
        final BigDecimal transferSpeed = metrics.getTransferSpeedStats().getAverage();

        final JSONObject dataClass = new JSONObject();
        dataClasses.put(dataClass);

        dataClass.put("name", type);
        dataClass.put("item_count", metrics.getItemCount());
        dataClass.put("size", size);
        dataClass.put("transfer_speed", transferSpeed.doubleValue());

        final JSONObject durations = new JSONObject();
        dataClass.put("durations", durations);

        durations.put("preparation", metrics.getPrepTime());
        durations.put("export", readTime.doubleValue());
        durations.put("network_queue", networkQueueTime.doubleValue());
        durations.put("transfer", transferTime.doubleValue());
      }

      return report.toString();
    } catch (final Exception ex) {
      Logger.error("m2ios", "Failed to serialize performance report: " + ex);
      return null;
    }
  }

  public double getTotalElapsed() {
    synchronized (lock) {
      return totalElapsed;
    }
  }

  /**
   * Clears the map and puts a fresh PerformanceMetrics under each of the 15 listed types. Earlier
   * per-type, overhead and elapsed values are lost.
   */
  public void reset() {
    metricsByType.clear();

    final String[] types = new String[]{
        "application/vnd.com.apple.gartetix.message+json",
        "text/vcard",
        "text/calendar",
        "application/vnd.com.apple.gartetix.bookmark+json",
        "application/vnd.com.apple.gartetix.account+json",
        "image/*",
        "video/*",
        "application/octet-stream",
        "application/vnd.com.apple.gartetix.setting.accessibility+json",
        "application/vnd.com.apple.gartetix.setting.display+json",
        "application/vnd.com.apple.gartetix.placeholder.v1.1+json",
        "application/vnd.com.apple.gartetix.application+json",
        "application/vnd.com.apple.gartetix.sim+json",
        "application/vnd.com.apple.gartetix.container.v1.1",
        "*/*"
    };

    for (int i = 0; i < types.length; i++) {
      metricsByType.put(types[i], new PerformanceMetrics());
    }

    overheadStats = new MetricStats();
    totalElapsed = 0.0;
  }

  public void setTotalElapsed(final double value) {
    synchronized (lock) {
      totalElapsed = value;
    }
  }
}
