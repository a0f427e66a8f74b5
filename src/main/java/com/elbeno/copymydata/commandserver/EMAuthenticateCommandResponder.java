/*
 * Runs the responder side of the AUTHENTICATE exchange as a state machine driven by three
 * callbacks. gotText and gotFile handle what the remote sends, and sent fires after each local
 * send finishes. Each receive callback stores the remote value in the EMAuthenticator, sends the
 * matching local value and moves to an EM_SENDING_ state. sent then moves to the next EM_WAITING_
 * state and asks the command delegate for the next text line or raw data. mState alone orders the
 * steps, so each callback acts only in the states it expects, and every failure ends the command
 * through both delegates.
 */
package com.elbeno.copymydata.commandserver;

import android.content.Context;

import com.elbeno.copymydata.authenticator.EMAuthenticator;
import com.elbeno.copymydata.core.DLog;
import com.elbeno.copymydata.httpserver.ApplicationSingleton;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

/** The command handler for the AUTHENTICATE command.
 * 
 * The command is confirmed by the receiver using:
    OK
 * 
 * After that both sides exchange, in turn: their public keys, the commitment function results,
 * random numbers, commitment acknowledgements, the results of the user verification, signatures
 * and finally certificates.
 * 
 * The verification value is passed to the EMAuthenticateDelegate so it can be shown to the local user.
 * If any step fails the authentication is reported as failed and the command completes.
 */
class EMAuthenticateCommandResponder implements EMCommandHandler {
	static final private String TAG = "EMAuthenticateCommandResponder";
	/** Authentication state of the command. */
	enum EMAuthenticateResponderState {
		/**
		 * States alternate between a sending state, left only in sent(), and a waiting state, left
		 * only in gotText or gotFile. The constants are listed in the order the exchange visits
		 * them.
		 */
		EM_SENDING_READY,
		EM_WAITING_FOR_REMOTE_PUBLIC_KEY,
		EM_SENDING_PUBLIC_KEY,
		EM_WAITING_FOR_REMOTE_READY_FOR_FUNCTION_RESULT,
		EM_SENDING_FUNCTION_RESULT,
		EM_WAITING_FOR_REMOTE_FUNCTION_RESULT,
		EM_SENDING_RANDOM_NUMBER,
		EM_WAITING_FOR_REMOTE_RANDOM_NUMBER,
		EM_SENDING_COMMITMENT_RESULT,
		EM_WAITING_FOR_REMOTE_COMMITMENT_ACK,
		EM_SENDING_VERIFICATION_RESULT,
		EM_WAITING_FOR_REMOTE_VERIFICATION_ACK,
		EM_SENDING_SIGNATURE,
		EM_WAITING_FOR_REMOTE_SIGNATURE,
		EM_SENDING_CERTIFICATE,
		EM_WAITING_FOR_REMOTE_CERTIFICATE
	};

	
	/** Used to keep a record of the local user response to the verification value, if this arrives before
	 * the state in which it is sent to the remote.
	 */
	enum EMUserState {
		/**
		 * start resets this to eNotReceived, and only authCodeUserResponse sets eOk or eFailed.
		 */
		eNotReceived,
		eOk,
		eFailed
	};
	
	/**
	 * This is null until start runs. A callback arriving before start switches on null and throws
	 * NullPointerException.
	 */
	private EMAuthenticateResponderState 	mState;
	private EMUserState						mUserOk;
	private EMCommandDelegate       		mCommandDelegate;
	private EMAuthenticateDelegate			mAuthenticateDelegate;
	
	/**
	 * Every raw receive in the exchange names this one path, so each gotFile reads the data before
	 * the next getRawDataAsFile call is made.
	 */
	private String							mReceivedDataStoragePath = null;
	
	/**
	 * A single authenticator holds both the local and the remote values for all steps. start does
	 * not re-initialize it.
	 */
	private EMAuthenticator					mAuthenticator;

	/** Creates an EMAuthenticateCommandResponder object. */
	EMAuthenticateCommandResponder() {
		// getDir returns the app-private "cmd" directory and creates it if needed.
		File theStoragePathDirectory = ApplicationSingleton.getContext().getDir("cmd", Context.MODE_PRIVATE);
		
		theStoragePathDirectory.mkdirs();
		mReceivedDataStoragePath = theStoragePathDirectory.getAbsolutePath() + File.separator + "authenticator.dat";
		
		mAuthenticator = new EMAuthenticator();
		mAuthenticator.initAuthenticator();
	}
	
	/** Sets the delegate to be sent authentication events to.
	 * 
	 * @param aAuthenticateDelegate: The delegate to send events to.
	 */
	public void setAuthenticateDelegate(EMAuthenticateDelegate aAuthenticateDelegate) {
		EMAuthenticateCommandResponder.traceit(">> setAuthenticateDelegate");
		
		// Every failure path and the final step call this delegate, so it must be set before the
		// exchange reaches them, or a NullPointerException follows.
		mAuthenticateDelegate = aAuthenticateDelegate;
		
		EMAuthenticateCommandResponder.traceit("<< setAuthenticateDelegate");
	}

	/* (non-Javadoc)
	 * @see EMCommandHandler#handlesCommand(java.lang.String)
	 */
	@Override
	public boolean handlesCommand(String aCommand) {
		EMAuthenticateCommandResponder.traceit(">> handlesCommand. Command: " + aCommand);

		// Exact, case-sensitive match. A null aCommand throws NullPointerException.
		boolean handlesIt = aCommand.equals("AUTHENTICATE");

        EMAuthenticateCommandResponder.traceit("<< handlesCommand, Handles It: " + handlesIt);

		return(handlesIt);
	}

	/* (non-Javadoc)
	 * @see EMCommandHandler#start(EMCommandDelegate)
	 */
	@Override
	public void start(EMCommandDelegate aDelegate) {
		EMAuthenticateCommandResponder.traceit(">> start");

		mCommandDelegate = aDelegate;
		
		// The "OK" sent here makes the shell call sent() in EM_SENDING_READY, which starts waiting
		// for the remote public key.
		mState = EMAuthenticateResponderState.EM_SENDING_READY;
		mUserOk = EMUserState.eNotReceived;
		mCommandDelegate.sendText("OK");
		
		EMAuthenticateCommandResponder.traceit("<< start");
	}

	/** Public entry point to call to trigger sending of the initial command correct response to the
	 * sender of the command.
	 */
	public void beginResponse() {
		EMAuthenticateCommandResponder.traceit(">> beginResponse");
		
		// Needs start to have run first, because mCommandDelegate is only set there. mUserOk is
		// not reset here.
		mState = EMAuthenticateResponderState.EM_SENDING_READY;
		mCommandDelegate.sendText("OK");

		EMAuthenticateCommandResponder.traceit("<< beginResponse");
	}
	
	/* (non-Javadoc)
	 * @see EMCommandHandler#gotText(java.lang.String)
	 */
	@Override
	public boolean gotText(String aText) {
		EMAuthenticateCommandResponder.traceit(">> gotText, Text: " + aText);
		
		boolean isOk = true;
		
		// Only three states expect text. In any other state the method returns false, which tells
		// the shell to stop processing the connection.
		switch (mState) {
			case EM_WAITING_FOR_REMOTE_READY_FOR_FUNCTION_RESULT: {
                EMAuthenticateCommandResponder.logit("gotText, EM_WAITING_FOR_REMOTE_READY_FOR_FUNCTION_RESULT -> EM_SENDING_FUNCTION_RESULT");
            	// The state is moved before the result is sent, so the sent() that follows
            	// advances to waiting for the random number. The line's content is not examined
            	// here.
            	mState = EMAuthenticateResponderState.EM_SENDING_FUNCTION_RESULT;
            	
            	if(!mAuthenticator.createFunctionResult(false)) {
                    // Failed to create the result
        			mAuthenticateDelegate.authCodeUserResponseRequired("FAILED: creating commitment function result");
                	EMAuthenticateCommandResponder.warnit("Create function result failed");
        			
        			// And the authentication fails...
        			mAuthenticateDelegate.authenticationComplete(false);
        			
        			// The command is completed with true, and the failure is carried only by
        			// authenticationComplete(false). The false return also asks the shell to stop
        			// processing.
        			mCommandDelegate.commandComplete(true);
        			return(false);
            	} else {
            		byte[] theFunction = mAuthenticator.getFunctionResult(false);
                    mCommandDelegate.sendRawDataBuffer(theFunction);
            	}
            	
				break;
			}
			
			case EM_WAITING_FOR_REMOTE_COMMITMENT_ACK: {
                EMAuthenticateCommandResponder.logit("gotText, EM_WAITING_FOR_REMOTE_COMMITMENT_ACK -> EM_SENDING_COMMITMENT_RESULT");
            	// Only the exact text "FAILED" sets the abort flag. "OK" or any other text clears
            	// it.
            	mAuthenticator.setAbortDueToCommitmentResult(aText.equals("FAILED"));
            	mState = EMAuthenticateResponderState.EM_SENDING_COMMITMENT_RESULT;
                // The received text goes back unchanged. The abort flag is acted on in sent() once
                // this echo has gone out.
                mCommandDelegate.sendText(aText);
				break;
			}
			
			case EM_WAITING_FOR_REMOTE_VERIFICATION_ACK: {
                // We receive 'OK' or 'FAILED' depending on whether the remote user accepted the verification value
                EMAuthenticateCommandResponder.logit("gotText, EM_WAITING_FOR_REMOTE_VERIFICATION_ACK -> EM_SENDING_VERIFICATION_RESULT");
                // As with the commitment ack, only the exact text "FAILED" marks the remote user
                // as rejecting.
                mAuthenticator.setAbortDueToRemoteUIVerification(aText.equals("FAILED"));
                mState = EMAuthenticateResponderState.EM_SENDING_VERIFICATION_RESULT;
                // On the normal path, sent() in EM_SENDING_COMMITMENT_RESULT has already stored
                // eOk, so "OK" goes out at once. If mUserOk is still eNotReceived,
                // authCodeUserResponse sends the answer later because the state is now
                // EM_SENDING_VERIFICATION_RESULT.
                if(mUserOk != EMUserState.eNotReceived) {
                	// If the user has already responded, tell them.
                	String theText = (mUserOk == EMUserState.eOk ? "OK" : "FAILED");
                	mCommandDelegate.sendText(theText);
                }
                // Else it is waiting for the user to respond and the response is sent in authCodeUserResponse
				break;
			}
			
            default: {
                // Text in a state that expects a file or a send completion is refused with false.
                EMAuthenticateCommandResponder.logit("gotText, *** Unexpected state: " + mState + " ***");
            	isOk = false;
            	break;
            }
		}
		
		EMAuthenticateCommandResponder.traceit("<< gotText");
		return(isOk);
	}
	
	/* (non-Javadoc)
	 * @see EMCommandHandler#gotFile(java.lang.String)
	 */
	@Override
	public boolean gotFile(String aDataPath) {		
		EMAuthenticateCommandResponder.traceit(">> gotFile, Path: " + aDataPath);
		
		EMAuthenticateCommandResponder.logit("gotFile, Contents: " + getFileContents(aDataPath));
		
		boolean isOk = true;
		
		switch (mState) {
			// Each file case reads the shared receive path, stores the remote value, then sends
			// the local counterpart. The sent() that follows advances to the next wait.
			case EM_WAITING_FOR_REMOTE_PUBLIC_KEY: {
                EMAuthenticateCommandResponder.logit("gotFile, EM_WAITING_FOR_REMOTE_PUBLIC_KEY -> EM_SENDING_PUBLIC_KEY");
                // getFileContents yields null if the file is missing or unreadable, and that null
                // is passed to the authenticator as is.
                byte[] theRemotePublicKey = getFileContents(aDataPath);
                mAuthenticator.setRemotePublicKey(theRemotePublicKey);
                mState = EMAuthenticateResponderState.EM_SENDING_PUBLIC_KEY;
                byte[] theBuffer = mAuthenticator.getLocalPublicKey();
                mCommandDelegate.sendRawDataBuffer(theBuffer);
				break;
			}
			
			case EM_WAITING_FOR_REMOTE_RANDOM_NUMBER: {
                EMAuthenticateCommandResponder.logit("gotFile, EM_WAITING_FOR_REMOTE_PUBLIC_KEY -> EM_SENDING_PUBLIC_KEY");
                byte[] theRemoteRandonNumber = getFileContents(aDataPath);
                mAuthenticator.setRemoteRandomNumber(theRemoteRandonNumber);
                mState = EMAuthenticateResponderState.EM_SENDING_RANDOM_NUMBER;
                byte[] theBuffer = mAuthenticator.getLocalRandomNumber();
                mCommandDelegate.sendRawDataBuffer(theBuffer);
				break;
			}
			
			case EM_WAITING_FOR_REMOTE_SIGNATURE: {
                EMAuthenticateCommandResponder.logit("gotFile, EM_WAITING_FOR_REMOTE_SIGNATURE -> EM_SENDING_SIGNATURE");
                byte[] theRemoteSignature = getFileContents(aDataPath);
                mAuthenticator.setRemoteSignature(theRemoteSignature);
                mState = EMAuthenticateResponderState.EM_SENDING_SIGNATURE;
                byte[] theBuffer = mAuthenticator.getLocalSignature();
                mCommandDelegate.sendRawDataBuffer(theBuffer);
				break;
			}
			
			case EM_WAITING_FOR_REMOTE_CERTIFICATE: {
                EMAuthenticateCommandResponder.logit("gotFile, EM_WAITING_FOR_REMOTE_CERTIFICATE -> EM_SENDING_CERTIFICATE");
                byte[] theRemoteCertificate = getFileContents(aDataPath);
                // The state advances whether or not verification passes. If verification fails,
                // the reply is a zero-length buffer instead of the local certificate.
                boolean theVerified = mAuthenticator.setAndVerifyRemoteCertificate(theRemoteCertificate);
                mState = EMAuthenticateResponderState.EM_SENDING_CERTIFICATE;
                // Note we always send a reply
                byte[] theBuffer;
                if(theVerified) {
                	theBuffer = mAuthenticator.getLocalCertificate();
                } else {
                	// If the remote certificate fails verification, an empty buffer is sent
                	theBuffer = new byte[0];
                }
                mCommandDelegate.sendRawDataBuffer(theBuffer);
				break;
			}
			
            default: {
                EMAuthenticateCommandResponder.logit("gotFile, *** Unexpected state: " + mState + " ***");
            	isOk = false;
            	break;
            }
		}
		
		EMAuthenticateCommandResponder.traceit("<< gotFile");
		
		return(isOk);
	}

	/* (non-Javadoc)
	 * @see EMCommandHandler#sent()
	 */
	@Override
	public void sent() {
		EMAuthenticateCommandResponder.traceit(">> sent");
		
		switch (mState) {
			// The first raw receive of the exchange begins once the initial "OK" has gone out.
			case EM_SENDING_READY: {
                EMAuthenticateCommandResponder.logit("sent, EM_SENDING_READY -> EM_WAITING_FOR_REMOTE_PUBLIC_KEY");
            	mState = EMAuthenticateResponderState.EM_WAITING_FOR_REMOTE_PUBLIC_KEY;
				mCommandDelegate.getRawDataAsFile(mReceivedDataStoragePath);
				break;
			}
		
			case EM_SENDING_PUBLIC_KEY: {
	            EMAuthenticateCommandResponder.logit("sent, EM_SENDING_PUBLIC_KEY -> EM_WAITING_FOR_REMOTE_READY_FOR_FUNCTION_RESULT");
	            mState = EMAuthenticateResponderState.EM_WAITING_FOR_REMOTE_READY_FOR_FUNCTION_RESULT;
	            // Now wait for the remote to tell us it is ready for the function result
	            mCommandDelegate.getText();
	            break;
			}
			
			case EM_SENDING_FUNCTION_RESULT: {
                EMAuthenticateCommandResponder.logit("sent, EM_SENDING_FUNCTION_RESULT -> EM_WAITING_FOR_REMOTE_RANDOM_NUMBER");
            	mState = EMAuthenticateResponderState.EM_WAITING_FOR_REMOTE_RANDOM_NUMBER;
				// The remote random number arrives as raw data into the shared path and is handled
				// in gotFile.
				mCommandDelegate.getRawDataAsFile(mReceivedDataStoragePath);
				break;
			}
			
			case EM_SENDING_RANDOM_NUMBER: {
                EMAuthenticateCommandResponder.logit("sent, EM_SENDING_RANDOM_NUMBER -> EM_WAITING_FOR_REMOTE_COMMITMENT_ACK");
                mState = EMAuthenticateResponderState.EM_WAITING_FOR_REMOTE_COMMITMENT_ACK;
				// The commitment acknowledgement arrives as text and is echoed back by gotText.
				mCommandDelegate.getText();
				break;
			}

			case EM_SENDING_COMMITMENT_RESULT: {
				// This flag was set from the text received in gotText, which has now been echoed
				// to the remote.
				if(mAuthenticator.getAbortDueToCommitmentResult()) {
	    			mAuthenticateDelegate.authCodeUserResponseRequired("FAILED: due to commitment function result");
	            	EMAuthenticateCommandResponder.warnit("Abort due to commitment function result");
	    			
	    			// And the authentication fails...
	    			mAuthenticateDelegate.authenticationComplete(false);
	    			
	    			mCommandDelegate.commandComplete(true);
	            	return;
				}
				
				// We have to now create the verification value to present to the user...
				if(!mAuthenticator.createVerificationValue(false)) {
                    // Failed to create the verification value
        			mAuthenticateDelegate.authCodeUserResponseRequired("FAILED: creating verification value");
                	EMAuthenticateCommandResponder.warnit("Create verification value failed");
        			
        			// And the authentication fails...
        			mAuthenticateDelegate.authenticationComplete(false);
        			
        			mCommandDelegate.commandComplete(true);
	            	return;
				}
				
				// We now have the verification value...
				String theAuthenticationValue = "" + mAuthenticator.getVerificationValue();
				// Pass the value on to the delegate so it can be shown to the local user.
				mAuthenticateDelegate.authCodeUserResponseRequired(theAuthenticationValue);
                // The next call to authCodeUserResponse(true) runs while mState is still
                // EM_SENDING_COMMITMENT_RESULT, so it only stores eOk and sends nothing. gotText
                // sends that "OK" after the remote ack arrives.
                EMAuthenticateCommandResponder.logit("sent, EM_SENDING_COMMITMENT_RESULT -> EM_WAITING_FOR_REMOTE_VERIFICATION_ACK");
                
                // The local user response is taken as accepted
                authCodeUserResponse(true);
                
                // And we wait for a response to see if the remote user accepted or rejected the value
                mState = EMAuthenticateResponderState.EM_WAITING_FOR_REMOTE_VERIFICATION_ACK;
	            mCommandDelegate.getText();
	            
				break;
			}
			
			case EM_SENDING_VERIFICATION_RESULT: {
		    	// The local flag is set by authCodeUserResponse, and the remote flag by gotText
		    	// from the remote's "FAILED". Either one fails the authentication.
		    	boolean theVerificationABort = mAuthenticator.getAbortDueToLocalUIVerification();
		    	boolean theRemoteVerificationAbort = mAuthenticator.getAbortDueToRemoteUIVerification();
		    	if(theVerificationABort || theRemoteVerificationAbort) {
	    			mAuthenticateDelegate.authCodeUserResponseRequired("FAILED: due to user verification");
	            	EMAuthenticateCommandResponder.warnit("Abort due to UI verification");
	    			
	    			// And the authentication fails...
	    			mAuthenticateDelegate.authenticationComplete(false);
	    			
	    			mCommandDelegate.commandComplete(true);
	            	return;
		    	}
		    	
                EMAuthenticateCommandResponder.logit("sent, EM_SENDING_VERIFICATION_RESULT -> EM_WAITING_FOR_REMOTE_SIGNATURE");
                mState = EMAuthenticateResponderState.EM_WAITING_FOR_REMOTE_SIGNATURE;
                // After both sides accept the verification, the remote signature is received as
                // raw data.
                mCommandDelegate.getRawDataAsFile(mReceivedDataStoragePath);
                break;
			}
			
			case EM_SENDING_SIGNATURE: {
                EMAuthenticateCommandResponder.logit("sent, EM_SENDING_SIGNATURE -> EM_WAITING_FOR_REMOTE_CERTIFICATE");
                mState = EMAuthenticateResponderState.EM_WAITING_FOR_REMOTE_CERTIFICATE;
                // The certificate is the last value exchanged. It is received into the same shared
                // path.
                mCommandDelegate.getRawDataAsFile(mReceivedDataStoragePath);
				break;
			}
			
			case EM_SENDING_CERTIFICATE: {
				// An empty remote certificate means the authentication failed
				byte[] theRemoteCertificate = mAuthenticator.getRemoteCertificate();
				// A null or zero-length certificate, for example the byte[0] path, gives
				// isTerminated true and reports false. Any non-empty certificate calls completedOK
				// and reports true.
				boolean isTerminated = theRemoteCertificate == null || theRemoteCertificate.length == 0;
				if(!isTerminated) {
					mAuthenticator.completedOK();
				}
				
				EMAuthenticateCommandResponder.logit("sent, EM_SENDING_CERTIFICATE -> Complete: " + !isTerminated);
				
				// On this path the command is completed before authentication is reported, which
				// is the reverse of the failure paths above.
				mCommandDelegate.commandComplete(true);
				mAuthenticateDelegate.authenticationComplete(isTerminated ? false : true);
				break;
			}
			
            default: {
                // A send completion in an unexpected state is only logged. No further receive is
                // requested.
                EMAuthenticateCommandResponder.logit("sent, *** Unexpected state: " + mState + " ***");
            	break;
            }
		}
		
		EMAuthenticateCommandResponder.traceit("<< sent");
	}
	/** Saves the user credential response of the local user so it can be told to the remote.
	 * 
	 * @param aUserOk: True if the user said the credentials match and false if they didn't.
	 */
	void authCodeUserResponse(boolean aUserOk) {
    	// The abort flag is the inverse of the user's answer, so false from the user sets it.
    	mAuthenticator.setAbortDueToLocalUIVerification(!aUserOk);
		// This is true only when the remote verification ack has already arrived and gotText found
		// no stored answer. In that case the reply is sent immediately.
		if(mState == EMAuthenticateResponderState.EM_SENDING_VERIFICATION_RESULT) {
        	mCommandDelegate.sendText(aUserOk ? "OK" : "FAILED");
        } else {
        	// Otherwise the answer is kept for gotText to send once the remote ack arrives.
        	mUserOk = (aUserOk ? EMUserState.eOk:EMUserState.eFailed);
        }
	}
	
	/** Returns the file contents of a file.
	 * 
	 * @param aPath: Path of the file to return the data from.
	 * @return Data of the file or null if it doesn't exist or can't be read.
	 */
	private byte[] getFileContents(String aPath) {
		File theInputFile = new File(aPath);
		byte[] theData = null;
		
		if(!theInputFile.exists()) {
			theData = null;
		} else {
			// The size comes from File.length cast to int. An empty file yields a zero-length
			// array rather than null.
			int theFileSize = (int)theInputFile.length();
			theData = new byte[theFileSize];
			
			try {
				BufferedInputStream theSource = new BufferedInputStream(new FileInputStream(theInputFile));
				theSource.read(theData,0,theData.length);
				theSource.close();
			} catch (Exception e) {
				// Any exception while opening or reading is logged, and the method returns null
				// instead of a partial buffer.
				EMAuthenticateCommandResponder.warnit("getFileContents, Exception:" + e + "( " + aPath + ")");
				theData = null;
			}
		}
		
		return(theData);
	}
	
	/** Puts out a string using verbose level.
	 * 
	 * @param aText
	 */
	@SuppressWarnings("unused")
	static private void traceit(String aText) {
		DLog.verbose(EMAuthenticateCommandResponder.TAG, aText);
	}

	/** Prints a log out with the given string.
	 * 
	 * @param aText
	 */
	@SuppressWarnings("unused")
	static private void logit(String aText) {
		DLog.log(EMAuthenticateCommandResponder.TAG, aText);
	}

	/** Print a warning out with the given string.
	 * 
	 * @param aText
	 */
	@SuppressWarnings("unused")
	static private void warnit(String aText) {
		DLog.warn(EMAuthenticateCommandResponder.TAG, aText);
	}

	/** Print an error out with the given string.
	 * 
	 * @param aText
	 */
	@SuppressWarnings("unused")
	static private void errorit(String aText) {
		DLog.error(EMAuthenticateCommandResponder.TAG, aText);
	}

}
