/*
 * Runs one command conversation over an EMConnection, acting as the connection's delegate and as
 * the delegate of each command handler it creates. Incoming text with no current handler is
 * matched against the responder list built in setDelegate; otherwise text, file and sent events go
 * to mCurrentCommandHandler. Public methods start initiators (handshake, role change, dataset
 * selection, quit) by setting the state and current handler before calling start. commandComplete
 * then clears the handler and either waits for commands again (target role) or advances the
 * data-type bitmask walk in doSendData, which ends with a quit. Results are passed up to an
 * EMSessionDelegate.
 */
package com.elbeno.copymydata.commandserver;

import android.content.Context;

import com.elbeno.copymydata.core.DLog;
import com.elbeno.copymydata.core.EMDeviceInfo;
import com.elbeno.copymydata.restserversdk.CMDDatasetItem;

import java.net.InetAddress;
import java.util.ArrayList;

public class EMSession
implements
		EMConnectionDelegate,
		EMCommandDelegate,
		EMHandshakeDelegate,
		EMAuthenticateDelegate,
		EMYouAreSourceOrTargetDelegate,
		EMPinRequestDelegate,
		EMDataCommandDelegate,
EMDatasetsSelectedCommandInitiator.EMDatasetsSelectedDelegate,
EMDatasetsDisplayCommandResponder.EMDatasetsDisplayDelegate
{
	private static final String TAG = "EMSession";

	/**
	 * Outgoing session: opens a connection to the given address and port.
	 */
	public EMSession(InetAddress aIpAddr, int aPort, EMSessionDelegate aDelegate, Context aContext) {
		super();
		mContext = aContext;
		// clean() runs first because it nulls mDelegate and mConnection, which the next lines then
		// set.
		clean();
		setDelegate(aDelegate);
		mConnection = new EMConnection(aIpAddr, aPort);
		mConnection.setDelegate(this);

		// The first command will be issued by the client
		// So we will not handle incoming commands
	}

	/**
	 * Incoming session: takes an already accepted connection and starts listening for the peer's
	 * first command.
	 */
	public EMSession(EMConnection aConnection, EMSessionDelegate aDelegate, Context aContext) {
		super();
		mContext = aContext;
		clean();
		setDelegate(aDelegate);
		mConnection = aConnection;
		mConnection.setDelegate (this);

		// Set up to receive incoming commands
		handleIncomingCommands ();
	}

	/**
	 * Clearing the handler makes gotText route the next text to startCommandHandler. getText asks
	 * the connection to read it.
	 */
	void handleIncomingCommands () {
		mState = EMSessionState.EM_SESSION_WAITING_FOR_COMMAND;
		mCurrentCommandHandler = null;
		mConnection.getText();
	}

	void close () {
	}

///////////////////////////////////////////////////////////////////////////////////
// Member Fields
///////////////////////////////////////////////////////////////////////////////////
	private Context mContext;

	// The connection
	EMConnection mConnection;

	// Current command
	EMCommandHandler mCurrentCommandHandler;

	// List of command initiators
	EMHandshakeCommandInitiator mHandshakeInitiator;
	EMDatasetsSelectedCommandInitiator mDatasetsSelectedInitiator;
	EMQuitCommandInitiator mQuitCommandInitiator;
	EMPinRequestCommandInitiator mPinRequestInitiator;
	EMYouAreTargetCommandInitiator mYouAreTargetInitiator;
	EMYouAreSourceCommandInitiator mYouAreSourceInitiator;

	// List of command responders
	ArrayList<EMCommandHandler> mCommandResponders;
	/**
	 * Kept as a field so sendPinToRemoteDevice can pass the user's PIN to this responder.
	 */
	private EMPinRequestCommandResponder mPinRequestCommandResponder;

	// Data we are going to send
	int mDataTypesToSend;

	// Client Server PIN
	String mPin;

	// Session State
	EMSessionState mState;

	// Session State
	enum EMSessionState {
		EM_SESSION_NOT_INITIALIZED,
		EM_SESSION_WAITING_FOR_COMMAND,
		EM_SESSION_IN_COMMAND,
		EM_SESSION_HAS_QUIT
	}
	// Session Type
	enum EMSessionType
	{
		EM_COMMAND_INITIATOR,
		EM_COMMAND_RESPONDER
	};

	// Session Role
	enum EMSessionRole
	{
		EM_SESSION_SOURCE_ROLE,	// We are the source of the data to be sent
		EM_SESSION_TARGET_ROLE,	// We are the target of the data to be received
		EM_SESSION_UNKNOWN_ROLE
	};

	EMSessionType mSessionType;
	EMSessionRole mSessionRole;

	// The delegate used to communicate with the Client
	EMSessionDelegate mDelegate;

	/**
	 * mCurrentDataType starts at 1, the bit below the first data type, because doSendData shifts
	 * before it tests.
	 */
	void clean ()
	{
		mDataTypesToSend = 0;
		mState = EMSessionState.EM_SESSION_NOT_INITIALIZED;
		mConnection = null;
		mDelegate = null;
		mPin = null;
		mSessionRole = EMSessionRole.EM_SESSION_UNKNOWN_ROLE;

		mCurrentDataType = 1;
		mSendingData = false;
	}

	/**
	 * The first responder in list order whose handlesCommand matches is started. If none match,
	 * the handler stays null and the next text is matched again.
	 */
	void startCommandHandler (String aCommandText) {
		logit("startCommandHandler, Text: " + aCommandText);
		for (EMCommandHandler commandHandler : mCommandResponders) {
			if (commandHandler.handlesCommand(aCommandText)) {
				mCurrentCommandHandler = commandHandler;
				mCurrentCommandHandler.start(this);
				break;
			}
		}
	}

	/*********************************
	 * Public Methods
	 *********************************/
	public void handshakeWithServer()
	{
		// Keep a reference to the initiator for the duration of the command
		mConnection.setHandshakeConnection ();
		mHandshakeInitiator = new EMHandshakeCommandInitiator();
		mHandshakeInitiator.setDeviceInfo (mDelegate.getDeviceInfo());
		mHandshakeInitiator.setHandshakeDelegate(this);

		// State and handler are set before start, so any reply the connection delivers is routed
		// to this initiator.
		mState = EMSessionState.EM_SESSION_IN_COMMAND;
		mCurrentCommandHandler = mHandshakeInitiator;
		mHandshakeInitiator.start (this);
	}

	public void sendDatasetsSelectedToServer(String[] aDatasetList) {

		mDatasetsSelectedInitiator = new EMDatasetsSelectedCommandInitiator();
		mDatasetsSelectedInitiator.setDatasetsSelectedDelegate(this);

		mState = EMSessionState.EM_SESSION_IN_COMMAND;
		mCurrentCommandHandler = mDatasetsSelectedInitiator;
		// The dataset list must be set before start so the initiator has it when it sends.
		mDatasetsSelectedInitiator.setDatasetsSelected(aDatasetList);
		mDatasetsSelectedInitiator.start(this);
	}

@Override
public void datasetsSelectedComplete(boolean aOk) {
	logit("datasetsSelectedComplete, Success: " + aOk);
}

@Override
public void datasetsDisplayComplete(boolean aOk, CMDDatasetItem[] aDatasetItems)
{
	logit("datasetsDisplayComplete, Success: " + aOk);
	mDelegate.datasetsDisplayComplete(aOk, aDatasetItems);
}

	private void setDelegate (EMSessionDelegate aSessionDelegate)
	{
		mDelegate = aSessionDelegate;

		// The list order sets precedence when more than one responder could claim a command.
		mCommandResponders = new ArrayList<EMCommandHandler>();

		EMHandshakeCommandResponder handshakeResponder = new EMHandshakeCommandResponder();
		handshakeResponder.setHandshakeDelegate(this);
		mCommandResponders.add(handshakeResponder);

		// Reads from the delegate, so setDelegate must not be given null.
		handshakeResponder.setDeviceInfo(mDelegate.getDeviceInfo());

		EMAuthenticateCommandResponder authenticateResponder = new EMAuthenticateCommandResponder();
		authenticateResponder.setAuthenticateDelegate(this);
		mCommandResponders.add(authenticateResponder);

		EMDatasetsDisplayCommandResponder datasetsDisplayResponder = new EMDatasetsDisplayCommandResponder();
		datasetsDisplayResponder.setDatasetsDisplayDelegate(this);
		mCommandResponders.add(datasetsDisplayResponder);

		EMYouAreTargetCommandResponder youAreTargetResponder = new EMYouAreTargetCommandResponder();
		youAreTargetResponder.setYouAreTargetDelegate(this);
		mCommandResponders.add(youAreTargetResponder);

		EMYouAreSourceCommandResponder youAreSourceResponder = new EMYouAreSourceCommandResponder();
		youAreSourceResponder.setYouAreSourceDelegate(this);
		mCommandResponders.add(youAreSourceResponder);

		mPinRequestCommandResponder = new EMPinRequestCommandResponder();
		mPinRequestCommandResponder.setPinRequestDelegate(this);
		mCommandResponders.add(mPinRequestCommandResponder);

		EMQuitCommandResponder quitCommandResponder = new EMQuitCommandResponder();
		// Gives the quit responder this session as its data delegate, so its type 10 update
		// reaches progressUpdate and marks the session as quit.
		quitCommandResponder.setDataCommandDelegate(this);
		mCommandResponders.add(quitCommandResponder);
	}

	// Send Data
	//
	int mCurrentDataType;
	boolean mSendingData;

	/**
	 * aDataTypes is a bitmask. With 6, the first doSendData shifts 1 to 2 and stops because 2&6 is
	 * nonzero; later calls stop at 4, then walk 8, 16, 32, 64 and quit. With 0, the first call
	 * walks to 64 and quits at once.
	 */
	public void sendData (int aDataTypes)
	{
		mDataTypesToSend = aDataTypes;
		mCurrentDataType = 1;
		mSendingData = true;
		doSendData ();
	}

	public void remoteToBecomeSource()
	{
		traceit(">> remoteToBecomeSource");

		// Already target: nothing is sent and the role is unchanged.
		if (mSessionRole == EMSessionRole.EM_SESSION_TARGET_ROLE) {

			// Already Target

			traceit("<< remoteToBecomeSource - Already Target");

			return;

		} else {

			// Not Target
			// Tell the Remote device it is now the Source
			mSessionRole = EMSessionRole.EM_SESSION_TARGET_ROLE;

			mYouAreSourceInitiator = new EMYouAreSourceCommandInitiator();

			mState = EMSessionState.EM_SESSION_IN_COMMAND;

			mCurrentCommandHandler = mYouAreSourceInitiator;

			mYouAreSourceInitiator.setYouAreTargetDelegate(this);

			// Wait for ACK/NAK back from this Command
			//
			mYouAreSourceInitiator.start(this);

			traceit("<< remoteToBecomeSource");
		}
	}

	public void remoteToBecomeTarget()
	{
		traceit(">> remoteToBecomeTarget");

		// Already source: returns without sending a command.
		if (mSessionRole == EMSessionRole.EM_SESSION_SOURCE_ROLE) {

			traceit("<< remoteToBecomeSource - Already Source");

			return;
		} else {
			mSessionRole = EMSessionRole.EM_SESSION_SOURCE_ROLE;

			mPinRequestInitiator = new EMPinRequestCommandInitiator();
			mPinRequestInitiator.setPinRequestDelegate(this);

			// Now tell the remote it is the Target
			//
			mYouAreTargetInitiator = new EMYouAreTargetCommandInitiator();

			mState = EMSessionState.EM_SESSION_IN_COMMAND;
			mCurrentCommandHandler = mYouAreTargetInitiator;

			mYouAreTargetInitiator.setYouAreSourceDelegate(this);

			// Wait for ACK/NAK back from this Command
			//
			mYouAreTargetInitiator.start(this);

			traceit("<< remoteToBecomeTarget");
		}
	}

	/**
	 * Works in either constructor, since setDelegate always creates this responder.
	 */
	public void sendPinToRemoteDevice (String aPin) {
		mPinRequestCommandResponder.pinEnteredByUser(aPin);
	}

	public InetAddress getRemoteDeviceAddress () {
		return mConnection.mRemoteIpAddress;
	}

	/*********************************
	 * Connection Event Handlers
	 *********************************/
	@Override
	public void gotText (String aText) {
		// No command in progress, so this text is the name of a new command.
		if (mCurrentCommandHandler == null)
		{
			logit("gotText, Starting New Command Handler For: " + aText);
			startCommandHandler (aText);
		}
		else
		{
			logit("gotText, Passing Text to Current Command Handler: " + aText);
			mCurrentCommandHandler.gotText (aText);
		}
	}

	@Override
	public void gotFile (String aFilePath) {
		// Files that arrive while no command is active are dropped.
		if (mCurrentCommandHandler != null) {
			mCurrentCommandHandler.gotFile (aFilePath);
		}
	}

	@Override
	public void sent() {
		if (mCurrentCommandHandler != null) {
			mCurrentCommandHandler.sent();
		}
	}

	@Override
	public void error (int aError) {
		warnit("error, Error: " + aError);
		if (mDelegate != null)
		{
			mDelegate.onSessionError(aError);
		}
	}

	@Override
	public void disconnected() {
		// Cleared before notifying the delegate, so any later text starts a fresh command.
		mCurrentCommandHandler = null;
		mDelegate.disconnected (this);
		mState = EMSessionState.EM_SESSION_NOT_INITIALIZED;
	}

	@Override
	public void sendText (String aText) {
		// These pass-throughs are the EMCommandDelegate side, which command handlers use to talk
		// to the connection.
		mConnection.sendText (aText);
	}

	@Override
	public void sendFile (String aFilePath, boolean aDeleteTempXmlFile) {
		mConnection.sendFile (aFilePath, aDeleteTempXmlFile);
	}

	@Override
	public void sendRawDataBuffer (byte[] aData) {
		mConnection.sendRawDataBuffer(aData);
	}

	@Override
	public void getText () {
		mConnection.getText();
	}

	@Override
	public void getXmlAsFile () {
		mConnection.getXmlAsFile();
	}

	@Override public void getRawDataAsFile (long aDataSize, String aTargetFilePath) {
		mConnection.getRawDataAsFile(aDataSize, aTargetFilePath);
	}

	@Override public void getRawDataAsFile (String aTargetFilePath) {
		mConnection.getRawDataAsFile(aTargetFilePath);
	}

	/*****************************************
	 * Send Quit
	 ******************************************/
	void sendQuit()
	{
		mQuitCommandInitiator = new EMQuitCommandInitiator();
		mQuitCommandInitiator.setDataCommandDelegate(this);
		mState = EMSessionState.EM_SESSION_IN_COMMAND;
		mCurrentCommandHandler = mQuitCommandInitiator;
		mQuitCommandInitiator.start(this);
	}

	/*****************************************
	 * Send Data
	 ******************************************/
	void doSendData ()
	{
		// Advance to the next selected data type bit, stopping at 64
		boolean foundDataToSend = false;
		// Stops at the first selected bit above the current one, or at 64. Only bits 2 through 32
		// are ever sent as data types.
		while (mCurrentDataType != 64 && !foundDataToSend) {

			mCurrentDataType <<= 1;
			if ((mCurrentDataType & mDataTypesToSend) != 0) {
				foundDataToSend = true;
			}
		}

		// When we get here
		// 1) we could be done sending - all data sent
		// 2) or we just found data to send

		if (mCurrentDataType == 64) {
			// This is the end
			// Send Quit
			EMProgressInfo progressInfo = new EMProgressInfo();
			// mDataType 64 tells the delegate the run is over. mSendingData is cleared before the
			// quit, so the quit's commandComplete does not call doSendData again.
			progressInfo.mDataType = 64;
			mSendingData = false;
			mDelegate.progressUpdate(progressInfo);
			sendQuit();
			return;
		}
	}

	/*****************************************
	 * Command Initiator Delegate
	 ******************************************/
	@Override
	public void commandComplete (boolean aSuccess) {
		// Cleared first, so the next incoming text is matched against the responders.
		mCurrentCommandHandler = null;

		// In the target role, this side returns to listening whether or not the command succeeded.
		if (mSessionRole == EMSessionRole.EM_SESSION_TARGET_ROLE) {

			// We are now in Target role.
			// Current command must have been one that we started, and now we want to
			// put ourselves back into the handleIncomingCommands state
			//
			handleIncomingCommands ();
		} else {
			if (aSuccess) {
				if (mSendingData) {
					// Do the next data source
					doSendData();
				}
			}
			else
			{
				// A failed command ends the whole run: the delegate sees data type 64 with mFailed
				// set, then a quit is sent.
				EMProgressInfo progressInfo = new EMProgressInfo();
				progressInfo.mDataType = 64;
				progressInfo.mFailed = true;
				mSendingData = false;
				mDelegate.progressUpdate(progressInfo);
				sendQuit();
				return;
			}
		}
	}

	@Override
	public void setFileProgressDelegate (EMFileSendingProgressDelegate aProgressDelegate) {
		mConnection.setFileProgressDelegate(aProgressDelegate);
	}

	/*****************************************
	 * EMHandshakeDelegate
	 ******************************************/
	@Override
	public void handshakeComplete (EMDeviceInfo aRemoteDeviceInfo) {
		// Replaces the address the remote reported with the socket's own remote address, when one
		// is known.
		InetAddress connectionAddress = mConnection.mRemoteIpAddress;
		if (connectionAddress != null) {
		aRemoteDeviceInfo.mIpAddress = connectionAddress;
		}
		// A handshake ends the session; nothing more is expected on this connection.
		mState = EMSessionState.EM_SESSION_HAS_QUIT;
		mDelegate.handshakeComplete(aRemoteDeviceInfo);
		close();
	}

	/*****************************************
	 * EMYouAreSourceOrTargetDelegate
	 ******************************************/
	@Override
	public void thisDeviceIsNowTheTarget () {
		// Role is recorded before the delegate callback, so the delegate sees the new role.
		mSessionRole = EMSessionRole.EM_SESSION_TARGET_ROLE;
		mDelegate.haveBecomeTarget(this);

		// Now we wait for commands
		handleIncomingCommands ();
	}

	@Override
	public void thisDeviceIsNowTheSource () {
		mSessionRole = EMSessionRole.EM_SESSION_SOURCE_ROLE;

		// The remote is now the target, so this side asks it to show a PIN.
		mPinRequestInitiator = new EMPinRequestCommandInitiator();
		mPinRequestInitiator.setPinRequestDelegate(this);

		mDelegate.haveBecomeSource(this);

		// Tell the remote client to show the PIN
		mState = EMSessionState.EM_SESSION_IN_COMMAND;
		mCurrentCommandHandler = mPinRequestInitiator;

		mPinRequestInitiator.start(this);
	}

	/*****************************************
	 * EMPinRequestDelegate
	 ******************************************/
	@Override
	public void pinRequestFromRemoteDevice () {
		mDelegate.pinRequestFromRemoteDevice(this);
	}

	@Override
	public void pinRequestFromThisDevice (String aPin) {
		mDelegate.pinRequestFromThisDevice (aPin, this);
	}

	@Override
	public void pinOk () {
		mDelegate.pinOk ();
	}

	/********************************************************************
	 * EMDataCommandDelegate
	 ********************************************************************/
	@Override
	public void progressUpdate (EMProgressInfo aProgressInfo) {
		// Check for a transfer quit or disconnect update
		//
		if (aProgressInfo.mOperationType == 10 || aProgressInfo.mOperationType == 11) {
			// Type 10 is what EMQuitCommandResponder posts; types 10 and 11 both end the session
			// before the update is forwarded.
			mState = EMSessionState.EM_SESSION_HAS_QUIT;
			close ();
		}
		mDelegate.progressUpdate(aProgressInfo);
	}

	/********************************************************************
	 * EMAuthenticateDelegate
	 ********************************************************************/
	@Override
	public void authCodeUserResponseRequired (String aAuthCode) {
		// Only logs the code; no user response is gathered here.
		logit("============== authCodeUserResponseRequired, Code: " + aAuthCode);

	}

	@Override
	public void authenticationComplete (boolean aSuccess) {
		logit("============== authenticationComplete, Complete: " + aSuccess);
		mDelegate.authenticationComplete (aSuccess);
	}

	private static void traceit(String aText) {
		DLog.verbose(TAG, aText);
	}
	private static void logit(String aText) {
		DLog.log(TAG, aText);
	}
	private static void warnit(String aText) {
		DLog.warn(TAG, aText);
	}
	private static void errorit(String aText) {
		DLog.error(TAG, aText);
	}

}
