/*
 * Parses a comma-separated Server-Timing value into metrics keyed by name and keeps only those
 * named response and import, either of which is null when absent. For a duplicate name the later
 * metric wins, so response;dur=12, response;dur=15 keeps 15.
 */
package gartetix.http;

import java.util.HashMap;
import java.util.Map;

public class ServerTiming {
    public ServerTiming(String value) {
        Map<String, ServerTimingMetric> metricMap = new HashMap<String, ServerTimingMetric>();
        String[] metricTexts = value.split(",");
        for (String metricText: metricTexts) {
            ServerTimingMetric metric = new ServerTimingMetric(metricText);
            metricMap.put(metric.getName(), metric);
        }
        this.response = metricMap.get("response");
        this.importMetric = metricMap.get("import");
    }

    private ServerTimingMetric importMetric;

    public ServerTimingMetric getImport() {
        return this.importMetric;
    }

    private ServerTimingMetric response;

    public ServerTimingMetric getResponse() {
        return this.response;
    }

}
