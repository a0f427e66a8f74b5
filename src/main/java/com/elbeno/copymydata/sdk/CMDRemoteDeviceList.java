/*
 * Exposes a list of remote devices, lookup by service name, and a delegate to be told when the
 * list changes.
 */
package com.elbeno.copymydata.sdk;

import java.util.ArrayList;

public interface CMDRemoteDeviceList {
	public ArrayList<CMDRemoteDeviceInfo> remoteDevices();
	public CMDRemoteDeviceInfo findDeviceByServiceName(String serviceName);
	public void setDelegate(CMDRemoteDeviceListDelegate aDelegate);
}
