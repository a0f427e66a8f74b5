package com.elbeno.copymydata.restserversdk;

/**
 * Public view of Transfer Progress to aid the REST Server implementation.  This object is provided when the
 * Rest Server Manager reports a Progress event through the registered Delegate.
 */
public interface CMDRestServerProgressInfo
{
    /** The current state of the Rest Server */
    public CMDRestServerManager.CMDRestServerStatus getStatus();

    /** A percentage value indicating how complete the transfer is */
    public int getTransferPercentangeComplete();
    /** An estimate of the number of seconds left for the transfer */
    public int getTransferTimeRemainingInSeconds();
}
