/*
 * Controls a session with a remote device. It covers start and stop, choosing and connecting to a
 * device, sending a PIN, sending data by type code, and asking the remote side to take the source
 * or target role.
 */
package com.elbeno.copymydata.sdk;

public interface CMDRemoteDeviceManager {
	
	public void setDelegate(CMDRemoteDeviceManagerDelegate aDelegate);
	
	public void connectToRemoteDevice();
	
	public void selectRemoteDevice(CMDRemoteDeviceInfo aDevice);
	
	public CMDRemoteDeviceList remoteDeviceList();
	
	public void sendData(final int aDataType);
	
	public void remoteToBecomeSource();
	public void remoteToBecomeTarget();
	
	public void start();
	public void stop();
	
	public void sendPinToRemoteDevice(String aPin);
	
}
