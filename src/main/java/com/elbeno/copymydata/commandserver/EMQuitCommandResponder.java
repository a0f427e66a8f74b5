/*
 * Answers a QUIT command. On start it replies "OK" through the command delegate. Once that reply
 * has been sent, it reports the command complete and posts a progress update with operation type
 * 10 to the data command delegate. setDataCommandDelegate must therefore be called before sent()
 * runs.
 */
package com.elbeno.copymydata.commandserver;

import app.logging.Logger;

class EMQuitCommandResponder implements EMCommandHandler {
	private static final String TAG = "EMQuitCommandResponder";

	// Delegates
	private EMCommandDelegate mCommandDelegate;
	private EMDataCommandDelegate mDataCommandDelegate;

	@Override
	public void start(EMCommandDelegate aCommandDelegate) {
		traceit(">> start");

		mCommandDelegate = aCommandDelegate;
		mCommandDelegate.sendText ("OK");

		traceit("<< start");
	}

	@Override
	public boolean handlesCommand(String aText) {
		// The match ignores case, so "quit" and "Quit" are also claimed by this responder.
		return aText.equalsIgnoreCase("QUIT");
	}

	// Command Handlers
	@Override
	public boolean gotText(String aText) {
		// Any text arriving during this command is accepted without being acted on.
		return true;
	}

	@Override
	public boolean gotFile(String aFilePath) {
		return true;
	}

	@Override
	public void sent() {
		// The OK reply has been sent
		//
		mCommandDelegate.commandComplete(true);

		// Post an update to the delegate
		EMProgressInfo progressInfo = new EMProgressInfo();
		// EMSession.progressUpdate treats operation type 10 as the end of the session and marks it
		// as quit.
		progressInfo.mOperationType = 10;
		mDataCommandDelegate.progressUpdate(progressInfo);
	}

	public void setDataCommandDelegate(
			EMDataCommandDelegate aDataCommandDelegate) {
		mDataCommandDelegate = aDataCommandDelegate;
	}

	private static void traceit(String aText) {
		Logger.trace(TAG, aText);
	}
	private static void logit(String aText) {
		Logger.log(TAG, aText);
	}
	private static void warnit(String aText) {
		Logger.warn(TAG, aText);
	}
	private static void errorit(String aText) {
		Logger.error(TAG, aText);
	}
}
