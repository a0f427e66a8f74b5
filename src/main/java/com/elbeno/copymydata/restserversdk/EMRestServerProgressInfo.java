/*
 * Holds one snapshot of the REST server's status and transfer progress, which the peer manager
 * builds and hands to its listener on the UI thread. A new object reads as idle with both numbers
 * at -1. For plain status changes the manager keeps those -1 values; during an active transfer it
 * sets the percentage and seconds reported by the HTTP server. The fields have no locking, so the
 * manager fills each instance before handing it off.
 */
package com.elbeno.copymydata.restserversdk;

import com.elbeno.copymydata.restserversdk.CMDRestServerManager.CMDRestServerStatus;

public class EMRestServerProgressInfo implements CMDRestServerProgressInfo {
	
	// ------------------------
	// ------------------------
	// -- Instance VARIABLES --
	// ------------------------
	// ------------------------
	private CMDRestServerStatus mServerStatus;
	private int mTransferTimeRemaining;
	private int mTransferPercentageComplete;
	
	public EMRestServerProgressInfo() {
		// Start off with all values as "unknown"
		mServerStatus = CMDRestServerStatus.ERestServerIdle;
		// A negative value marks a number as unknown; a plain "connecting" update, for example,
		// carries -1 and -1.
		mTransferTimeRemaining = -1;
		mTransferPercentageComplete = -1;
	}

	/*
	 ***********************************************************
	 * Method: getStatus
	 ***********************************************************
	 */
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.elbeno.copymydata.restserversdk.CMDRestServerProgressInfo
	 * #getStatus()
	 */
	@Override
	public CMDRestServerStatus getStatus() {
		return mServerStatus;
	}

	/*
	 ***********************************************************
	 * Method: getTransferTimeRemainingInSeconds
	 ***********************************************************
	 */
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.elbeno.copymydata.restserversdk.CMDRestServerProgressInfo
	 * #getTransferTimeRemainingInSeconds()
	 */
	@Override
	public int getTransferTimeRemainingInSeconds() {
		return mTransferTimeRemaining;
	}

	/*
	 ***********************************************************
	 * Method: getTransferPercentangeComplete
	 ***********************************************************
	 */
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.elbeno.copymydata.restserversdk.CMDRestServerProgressInfo
	 * #getTransferPercentangeComplete()
	 */
	@Override
	public int getTransferPercentangeComplete() {
		return mTransferPercentageComplete;
	}
	
	public void setStatus(CMDRestServerStatus aServerStatus) {
		mServerStatus = aServerStatus;
	}

	public void setTransferTimeRemainingInSeconds(int aTime) {
		mTransferTimeRemaining = aTime;
	}
	
	/**
	 * The percentage is stored unchanged, with no clamp to 0..100.
	 */
	public void setTransferPercentangeComplete(int aPercentage) {
		mTransferPercentageComplete = aPercentage;
	}
}
