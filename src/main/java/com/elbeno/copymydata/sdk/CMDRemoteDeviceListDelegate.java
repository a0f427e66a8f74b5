/*
 * Callback telling the listener that the remote device list changed. It carries no details.
 */
package com.elbeno.copymydata.sdk;

public interface CMDRemoteDeviceListDelegate {
	
	public void deviceListChanged();
	
}
