/*
 * Events a session reports to its owner, from connection and item requests through progress, final
 * state, failure and stop.
 */
package app.core;

import app.data.DataCount;
import app.migration2.TransferState;
import app.storage.Dataset;

public interface TransferCallback
{
    void onEvent(ServerEvent event);

    void onClientInfo(String name,
                      boolean selectingDataTypes,
                      boolean moveFiles,
                      boolean moveDisplaySettings,
                      boolean moveAccessibilitySettings);


    void onItemsRequested(Dataset[] items);

    /**
     * progress is a whole percentage; states is null for updates coming from the file server.
     */
    void onProgress(int progress, long remainingTime, boolean done, DataCount[] states);

    void onStateChanged(TransferState state, DataCount[] counts);

    void onFailure();

    void onStopped();
}
