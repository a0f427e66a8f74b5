/*
 * Callback through which handshake code reports the remote device's parsed details.
 */
package com.elbeno.copymydata.commandserver;

import com.elbeno.copymydata.core.EMDeviceInfo;

interface EMHandshakeDelegate {
	void handshakeComplete(EMDeviceInfo aDeviceInfo);
}
