package app.analytics;

/**
 * Outcome of one MetricsSender upload: onSuccess for a 2xx answer, onFailure for any other answer
 * or when no attempt got through. Called on the thread that sent.
 */
public interface UploadCallback {
    void onSuccess();

    void onFailure();
}
