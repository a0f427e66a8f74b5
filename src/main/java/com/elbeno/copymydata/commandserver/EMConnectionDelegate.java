package com.elbeno.copymydata.commandserver;

/** Receives events from a connection. */
interface EMConnectionDelegate {
	/** Called when the connection receives a line of text.
	 * 
	 * @param aText: The text that was received by the connection.
	 */
	void gotText(String aText);
	/** Called when the connection receives a file.
	 * 
	 * @param aDataPath: Path of the data file that contains the received data.
	 */
	void gotFile(String aDataPath);
	/**	Called when sending has completed. */
	void sent();
	/** An error occurred on the connection.
	 * 
	 * @param aDirection: The error code.
	 */
	void error(int aDirection);
	/** Connection has been disconnected. */
	void disconnected();
}
