/*
 * Callbacks a command server uses to report its port, a connected client, or an error code.
 */
package com.elbeno.copymydata.commandserver;

public interface EMServerDelegate {

	void onCommandServerReady(int aPort);
	void onCommandServerClientConnected(EMConnection aConnection);
	void onCommandServerError(int aError);

}
