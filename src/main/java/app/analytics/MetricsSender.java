/*
 * Uploads analytics JSON by HTTP POST to the collector endpoint and reports the outcome through an
 * UploadCallback. sendWithRetry does the work on the calling thread, blocking for network I/O and
 * any retry sleeps, and calls itself again only when no response could be read at all.
 */
package app.analytics;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.logging.Logger;

public class MetricsSender {
    private final int maxRetries = 2;
    private final int retryDelay = 3000;
    private final String logTag = "MetricsKit";
    // The system property "metrics.endpoint" (a full URL) points uploads at another collector,
    // e.g. a local stand-in during runs and tests; without it the collector below is used.
    private final String endpoint = System.getProperty("metrics.endpoint", "https://metrics.example/report/2/events_log");
    
    public void send(String json, UploadCallback callback) {
        this.sendWithRetry(json, callback, 0);
    }
    
    public void sendEvent(AnalyticsEvent event, UploadCallback callback) {
        this.send(event.toJson(), callback);
    }
    /**
     * A null payload returns at once without calling the callback; every other path ends in
     * onSuccess, onFailure or a recursive retry.
     */
    private void sendWithRetry(String json, UploadCallback callback, int retries) {
        if (json == null) {
            return;
        }
        HttpURLConnection connection = null;
        
        try {
            URL url = new URL(this.endpoint);
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(json);
            writer.flush();
            BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
            char[] buffer = new char[1024];
            StringBuilder stringBuilder = new StringBuilder();
            
            InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8);
            // Reads the whole response body until read returns -1; the status is only checked
            // afterwards.
            for (int readBytes = 0; (readBytes = reader.read(buffer, 0, buffer.length)) > 0; ) {
                stringBuilder.append(buffer, 0, readBytes);
            }
            int statusCode = connection.getResponseCode();
            int base = statusCode / 100;
            
            // Only 2xx counts as success; other statuses that reach here are reported as failure
            // without retry.
            if (base == 2) {
                if (callback != null) {
                    callback.onSuccess();
                }
                return;
            }
            Logger.e(logTag, "MetricsKit could not send an event because the request was not accepted with status code " + statusCode);
            if (callback != null) {
                callback.onFailure();
            }
            
        } catch (Exception e) {
            // Here the exception came before a connection existed, such as from a malformed
            // endpoint URL, so no retry is tried.
            if (connection == null) {
                Logger.e(logTag, "MetricsKit could not send an event because an error occurred. " + e.getMessage());
                if (callback != null) {
                    callback.onFailure();
                }
                return;
            }
            try {
                // HttpURLConnection throws from getInputStream for error statuses, so a status
                // readable here means the server answered; that is treated as a final failure.
                int statusCode = connection.getResponseCode();
                Logger.e(logTag, "MetricsKit could not send an event because the server returned " + statusCode);
                if (callback != null) {
                    callback.onFailure();
                }
                
            } catch (IOException e2) {
                // No response at all: wait and retry a limited number of times
                Logger.e(logTag, "MetricsKit could not send any event  because an error occurred. " + e2.getMessage());
                // retries counts earlier attempts: starting from 0, calls with 0 and 1 sleep and
                // retry, so at most three attempts are made, with 3000 ms waits between them,
                // before onFailure.
                if (retries >= 2) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                    return;
                }
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e3) {
                    // An interrupted sleep gives up and reports failure instead of retrying.
                    Logger.e(logTag, "MetricsKit could not retry because the thread could not sleep.");
                    if (callback != null) {
                        callback.onFailure();
                    }
                    return;
                }
                // The same payload and callback are passed on, so the callback is notified by the
                // final attempt only.
                this.sendWithRetry(json, callback, retries + 1);
            }
        }
    }
}
