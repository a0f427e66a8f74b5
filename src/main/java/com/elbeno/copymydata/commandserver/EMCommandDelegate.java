package com.elbeno.copymydata.commandserver;

/** The delegate object to supply to an EMCommandHandler object during the start event. */
interface EMCommandDelegate {
	/** Informs the connection that it should send a line of text.
	 * 
	 * @param aLine: Line of text to send.
	 */
	void sendText(String aLine);
	/** Informs the connection that it should get a line of text, which is passed to the command handler
	 * as gotText().
	 */
	void getText();
	/** Sends a file to the other end.
	 * 
	 * @param aPath: Path of the file to send.
	 * @param aDelete: Whether to delete the file once it has been sent.
	 */
	void sendFile(String aPath, boolean aDelete);
	/** Receives raw data of the given length from the other end into a file.
	 * 
	 * @param aPath: Path of the file to receive into.
	 * @param aLength: Length of the data.
	 */
	@SuppressWarnings("unused")
	void getRawDataAsFile(long aLength, String aPath);
	/** Receives raw data from the other end into a file.
	 * 
	 * @param aPath: Path of the file to receive into.
	 */
	void getRawDataAsFile(String aPath);
	/** Sends a buffer of data to the other end.
	 * 
	 * @param aBuffer: Buffer of data to send.
	 */
	void sendRawDataBuffer(byte[] aBuffer);
	/** Gets the XML body of an incoming message. */
	void getXmlAsFile();
	/**	Used by functions to inform the shell of completion of their function. */
	void commandComplete(boolean aWasOk);
	/**	Sets the file sending progress delegate.
	 * 
	 * @param aFileProgressDelegate: The progress delegate to set.
	 */
	void setFileProgressDelegate(EMFileSendingProgressDelegate aFileProgressDelegate);
}
