/*
 * Reports success, failure or ongoing progress of an operation.
 */
package app.pin.model;

public interface ProgressListener {
    void onSuccess();
    void onFailure();
    void onProgress();
}
