package com.elbeno.copymydata.restserversdk;

/**
 * Public Interface to the Copy My Data SDK, providing simplified use of CMD.
 *
 */
public interface CMDRestServerManager
{
    /**
     * Order of the states follows a connection: searching, connecting, connected, then transfer;
     * ERestServerError can be reported from the Wifi connection step or from a failed transfer.
     */
    static enum CMDRestServerStatus
    {
        ERestServerIdle,
        ERestServerSearching,
        ERestServerConnecting,
        ERestServerConnected,
        ERestServerDisplayDatasets,
        ERestServerTransferActive,
        ERestServerTransferComplete,
        ERestServerError
    }

    /** Delegate to be notified of all state changes on the Rest Server */
    public interface Listener
    {
        public void onRestServerStatusUpdate(CMDRestServerStatus aStatus, CMDRestServerProgressInfo aProgress);
    }

    /** Starts the peer connection
     * @param aCode The connection code provided by the remote device,
     *        otherwise use "000000" (six zeros) to search for devices on the same LAN
     */
    public void start(String aCode);

    /** Stop the Rest Server communications */
    public void stop();

    /**
     * The shown DNS manager always returns null here, so callers must handle a null array.
     */
    public CMDDatasetItem[] getDatasetsToDisplay();
    public void setDatasetsSelected(String[] aDatasets);


}
