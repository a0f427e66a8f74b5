package com.elbeno.copymydata.commandserver;

/** The main command handler interface supplied to the command shell. */
interface EMCommandHandler {
	/** A command has arrived, see if it is handled by this handler.
	 * 
	 * @param aCommand: The command, i.e. the first word of the command line.
	 * @return True if the command is handled and false if not.
	 */
	boolean handlesCommand(String aCommand);
	/** Starts the command handler being executed.
	 * 
	 * @param aDelegate: The delegate to be called back on events from the command.
	 */
	void start(EMCommandDelegate aDelegate);
	/** Informs the command handler that a message with the given string has arrived.
	 * 
	 * @param aText: The text that has arrived.
	 * @return Should return true if all is okay with the text and false if processing of connection should
	 * 		   be stopped due to an error.
	 */
	boolean gotText(String aText);
	/** Informs the command handler that a message with the given data file has arrived.
	 * 
	 * @param aDataPath: The file containing the data that has arrived.
	 * @return Should return true if all is okay with the file and false if processing of connection should
	 * 		   be stopped due to an error.
	 */
	boolean gotFile(String aDataPath);
	/**	Used to inform the command handler that the data it has given has been sent. */
	void sent();
}
