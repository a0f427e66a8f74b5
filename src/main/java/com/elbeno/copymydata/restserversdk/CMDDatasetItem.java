package com.elbeno.copymydata.restserversdk;

/**
 * Application-view of a remote device's dataset item.
 */
public class CMDDatasetItem
{
    public String mDatasetId;
    /**
     * Size of the dataset as reported for the remote device; the shown code never fills or reads
     * this field.
     */
    public long mDatasetSize;
}
