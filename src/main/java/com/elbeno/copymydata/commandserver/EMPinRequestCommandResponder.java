/*
 * Runs the side of the pin check that asks the local user for the pin the other device generated
 * and sends it over. start only records the delegate and asks the pin delegate to prompt. Nothing
 * is sent until pinEnteredByUser, whose sendText leads to sent() and then a wait for the reply in
 * gotText. PIN_OK causes the final OK to be sent, and the sent() that follows completes the
 * command. Any other reply prompts the user again.
 */
package com.elbeno.copymydata.commandserver;

import app.logging.Logger;

/**
 * Pin Request, responder side. On a PIN_REQUEST we ask the user for the pin
 * and send back what the user entered. When we get PIN_OK we respond back
 * with "OK" and thats it; anything else asks the user again.
 *
 */

class EMPinRequestCommandResponder implements EMCommandHandler {
    private final static String TAG = "EMPinRequestCommandResponder";

    enum EMPinRequestState {
        EM_STATE_NONE,
        EM_STATE_WAITING_FOR_USER_TO_ENTER_PIN,
        EM_STATE_WAITING_FOR_REMOTE_DEVICE_TO_ACCEPT_PIN,
        EM_STATE_SENDING_PIN,
        EM_STATE_SENDING_FINAL_OK
    }

    private EMCommandDelegate mCommandDelegate;
    private EMPinRequestDelegate mPinRequestDelegate;
    private EMPinRequestState mState = EMPinRequestState.EM_STATE_NONE;

    @Override
    public void start(final EMCommandDelegate aDelegate) {
        traceit(">> start");
        mCommandDelegate = aDelegate;
        mState = EMPinRequestState.EM_STATE_WAITING_FOR_USER_TO_ENTER_PIN;
        mPinRequestDelegate.pinRequestFromRemoteDevice();
        traceit("<< start");
    }

    @Override
    public boolean handlesCommand(final String aCommand) {
        // Selects this handler for an incoming PIN_REQUEST, in any letter case.
        return aCommand.equalsIgnoreCase("PIN_REQUEST");
    }

    @Override
    public boolean gotText(final String aText) {
        // Every reply is treated as an answer to the last pin sent, whatever the state. Any text
        // other than PIN_OK, in any case, prompts the user again.
        if (aText.equalsIgnoreCase("PIN_OK")) {
            mState = EMPinRequestState.EM_STATE_SENDING_FINAL_OK;
            mCommandDelegate.sendText("OK");
        }
        else {
            mPinRequestDelegate.pinRequestFromRemoteDevice();
        }
        return true;
    }

    @Override
    public boolean gotFile(final String aDataPath) {
        return true;
    }

    @Override
    public void sent() {
        // In the waiting-for-user state this does nothing, because nothing has been sent yet.
        if (mState == EMPinRequestState.EM_STATE_SENDING_PIN) {
            mState = EMPinRequestState.EM_STATE_WAITING_FOR_REMOTE_DEVICE_TO_ACCEPT_PIN;
            mCommandDelegate.getText();
        } else if (mState == EMPinRequestState.EM_STATE_SENDING_FINAL_OK) {
            mCommandDelegate.commandComplete(true);
            mPinRequestDelegate.pinOk();
        }
    }

    public void setPinRequestDelegate(final EMPinRequestDelegate aPinRequestDelegate) {
        mPinRequestDelegate = aPinRequestDelegate;
    }

    /**
     * Must come after start, since it uses the command delegate that start stores.
     */
    public void pinEnteredByUser(final String aPin) {
        mState = EMPinRequestState.EM_STATE_SENDING_PIN;
        mCommandDelegate.sendText(aPin);
    }

    static private void traceit(final String aText) {
        Logger.trace(TAG, aText);
    }

    static private void logit(final String aText) {
        Logger.log(TAG, aText);
    }

    static private void warnit(final String aText) {
        Logger.warn(TAG, aText);
    }

    static private void errorit(final String aText) {
        Logger.error(TAG, aText);
    }


}
