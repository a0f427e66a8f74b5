package com.elbeno.copymydata.commandserver;

/** Receives progress updates from data commands. */
interface EMDataCommandDelegate {
	/** Called with the current progress of a command.
	 * 
	 * @param aEMProgressInfo
	 */
	void progressUpdate(EMProgressInfo aEMProgressInfo);
}
