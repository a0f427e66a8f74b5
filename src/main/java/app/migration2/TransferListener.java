/*
 * Callback set for the lifecycle of a transfer: start, progress with per-type counts, pause
 * changes, discovery of the peer's capabilities, setup, retry, cancel, finish and cleanup.
 */
package app.migration2;

import app.data.DataCount;

/**
 * Receives callbacks for transfer events.
 */
public interface TransferListener {
    void onStarted();
    void onFinished(TransferState state, DataCount[] transferCounts);
    void onProgress(float progress, long remainingSeconds, boolean isIncoming, DataCount[] transferCounts);
    void onPausedChanged(boolean isPaused);
    void onDeviceDiscovered(DeviceCapabilities capabilities);
    void onSetupChanged(boolean complete);
    void onCancelled();
    void onRetry();
    void onCleanedUp();
}
