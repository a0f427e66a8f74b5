package app.migration2;

/// States of a transfer.
public enum TransferState {
    /**
     * TransferResult serializes only None through Failed; Uploading and Cleanup fall back to the
     * None value.
     */
    None,
    Completed,
    Canceled,
    Failed,
    Uploading,
    Cleanup
}
