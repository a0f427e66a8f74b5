/*
 * Callbacks EMSession uses to report handshake and authentication results, role changes, PIN
 * prompts, transfer progress, errors, disconnects and dataset display results. getDeviceInfo is
 * called while a session builds its responders, so it must work before the session exists.
 */
package com.elbeno.copymydata.commandserver;

import com.elbeno.copymydata.core.EMDeviceInfo;
import com.elbeno.copymydata.restserversdk.CMDDatasetItem;

public 	interface EMSessionDelegate {
	public void handshakeComplete (EMDeviceInfo aDeviceInfo);
	public void authenticationComplete (boolean aAuthenticationSucceeded);
	public void disconnected (EMSession aSession);
	public void haveBecomeSource (EMSession aSession);
	public void haveBecomeTarget (EMSession aSession);
	public void pinRequestFromRemoteDevice (EMSession aSession);
	public void pinRequestFromThisDevice (String aPin, EMSession aSession);
	public void pinOk ();
	public void progressUpdate(EMProgressInfo aProgressInfo);
	public void onSessionError(int mLastSocketErrno);
	public EMDeviceInfo getDeviceInfo ();
	public void datasetsDisplayComplete(boolean aOk, CMDDatasetItem[] aDatasetItems);
}
