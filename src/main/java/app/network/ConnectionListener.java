/*
 * Callbacks from CommandConnection for authentication, dataset display and selection results, lost
 * connections, and the account used to authenticate.
 */
package app.network;

import app.device3.DeviceInfo;
import app.storage.Dataset;

public interface ConnectionListener {
    public void onSelectionComplete();

    public void onDatasetsDisplayComplete(boolean success, Dataset[] datasets);


    public void onAuthenticated(DeviceInfo device);

    public DeviceInfo getAccount();

    public void onAuthCompleted();

    public void onConnectionLost();
}
