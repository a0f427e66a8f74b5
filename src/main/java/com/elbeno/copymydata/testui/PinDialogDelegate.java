/*
 * Receives the four-character PIN once the entry dialog accepts it.
 */
package com.elbeno.copymydata.testui;

public interface PinDialogDelegate {
	public void onPinCodeEntered(String aPinCode);
}
