/*
 * Interface for objects that receive numbered event callbacks from an asynchronous stream, using
 * the event code constants it declares.
 */
package com.elbeno.copymydata.commandserver;

/** Used to receive event callbacks from an asynchronous stream.
 * 
 */
interface EMAsyncStreamDelegate {
	// Events
	static int EventHasSpaceAvailable 	= 0;
	static int EventOpenCompleted 		= 1;
	static int EventHasBytesAvailable 	= 2;
	static int EventErrorOccurred 		= 3;
	static int EventEndEncountered		= 4;

	/** Handler for state change events.
	 * 
	 * @param aEvent: The code of the event occurring.
	 */
	void handleEvent(int aEvent);
}
