/*
 * Callbacks from the device manager for transfer activity, the authentication result, progress
 * reports, a PIN exchange started from either side, and the role this device takes.
 */
package com.elbeno.copymydata.sdk;

public interface CMDRemoteDeviceManagerDelegate {
	
	public void transferUpdate(boolean bActive);
	public void authenticationComplete(boolean bAuthenticated);

	public void progressUpdate(CMDProgressInfo aProgressInfo);
	
	public void pinRequestFromThisDevice(String aPin);
	public void pinRequestFromRemoteDevice();
	public void pinOk();
	
	public void haveBecomeSource();
	public void haveBecomeTarget();
	
}
