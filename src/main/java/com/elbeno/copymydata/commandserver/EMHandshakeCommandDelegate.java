package com.elbeno.copymydata.commandserver;

import com.elbeno.copymydata.core.EMDeviceInfo;

/**
 * Callback for when the handshake has finished.
 */
interface EMHandshakeCommandDelegate
{
    // call this to let the consumer know everything is complete
    void handshakeComplete(EMDeviceInfo aDeviceInfo);
}
