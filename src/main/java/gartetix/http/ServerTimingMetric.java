/*
 * Parses one metric such as response;dur=12.5;desc="db" into a name, a duration and a description.
 */
package gartetix.http;

import java.util.HashMap;
import java.util.Map;

public class ServerTimingMetric {
    private double duration;
    private String description;
    private String name;

    public ServerTimingMetric(String value) {
        // The first token is the name and later tokens are name=value parameters. A token without
        // exactly one equals sign is skipped, so a value that itself contains = is dropped.
        String[] tokens = value.trim().split(";");
        if (tokens.length == 0) {
            return;
        }
        this.name = tokens[0];
        Map<String, String> parameters = new HashMap<String, String>();
        for (int i = 1; i < tokens.length; i++) {
            String parameterText = tokens[i];
            String[] parameterTokens = parameterText.split("=");
            if (parameterTokens.length != 2) {
                continue;
            }
            String parameterName = parameterTokens[0];
            String parameterValue = parameterTokens[1];
            parameters.put(parameterName, parameterValue);
        }

        String durationText = parameters.get("dur");
        if (durationText != null) {
            this.duration = Double.parseDouble(durationText);
        }
        String descriptionValue = parameters.get("desc");
        // The first and last characters are stripped as quotes, so "db" becomes db. A value of two
        // characters or fewer leaves the description null.
        if (descriptionValue != null && descriptionValue.length() > 2) {
            this.description = descriptionValue.substring(1, descriptionValue.length() - 1);
        }
    }

    public double getDuration() {
        return duration;
    }

    public String getName() {
        return this.name;
    }

}
