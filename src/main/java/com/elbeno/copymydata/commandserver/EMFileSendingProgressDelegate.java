package com.elbeno.copymydata.commandserver;

/**
 * Callback for reporting file send progress.
 */
interface EMFileSendingProgressDelegate
{
    // Report progress when sending files
    void fileSendingProgressUpdate(long aBytesSent, long aTotalBytes);
}
