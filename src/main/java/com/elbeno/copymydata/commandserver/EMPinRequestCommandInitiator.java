/*
 * Runs the side of the pin check that makes up a pin and then waits for the remote device to echo
 * it back. Sending and receiving alternate. Each sendText is followed by sent(), which moves the
 * state to a waiting state and calls getText. The reply then arrives in gotText, which either
 * sends PIN_OK, sends PIN_REQUEST again, or ends the command. The pin delegate must be set before
 * start, because start calls it first thing.
 */
package com.elbeno.copymydata.commandserver;

import app.logging.Logger;

import java.security.SecureRandom;

/**
 * Pin Request, initiator side. We generate a pin and send them a pin request.
 * When they echo back the same pin we reply with "PIN_OK" and wait for their
 * final "OK", and we're all done. Otherwise, we send PIN_REQUEST again
 * (so they can try again).
 * 
 */
class EMPinRequestCommandInitiator implements EMCommandHandler {
    private final static String TAG = "EMPinRequestCommandInitiator";

    enum EMPinRequestState {
        EM_STATE_NONE,
        EM_STATE_SENDING_PIN_REQUEST,
        EM_STATE_SENDING_PIN_OK,
        EM_STATE_WAITING_FOR_PIN,
        EM_STATE_WAITING_FOR_FINAL_OK
    }

    EMPinRequestDelegate mPinRequestDelegate=null;
    EMPinRequestState mState = EMPinRequestState.EM_STATE_NONE;
    EMCommandDelegate mCommandDelegate;
    String mPin;

    EMPinRequestCommandInitiator() {
        SecureRandom random = new SecureRandom();
        // nextFloat is in [0, 1), so the product is below 9999 and truncation gives 0 to 9998. For
        // example, 0.0042 times 9999 is about 41.99, which becomes 41 and formats as "0041".
        float pin = random.nextFloat()*9999.f;
        int pinI = (int)pin;
        mPin = String.format("%04d", pinI);
    }

   void setPinRequestDelegate(final EMPinRequestDelegate aPinRequestDelegate) {
        mPinRequestDelegate = aPinRequestDelegate;
    }

    @Override
    public void start(final EMCommandDelegate aDelegate) {
        traceit(">> start");
        // The pin is handed to this device's delegate, presumably for display, before the request
        // goes out.
        mPinRequestDelegate.pinRequestFromThisDevice(mPin);
        mCommandDelegate = aDelegate;
        mState = EMPinRequestState.EM_STATE_SENDING_PIN_REQUEST;
        mCommandDelegate.sendText("PIN_REQUEST");
        traceit("<< start");
    }

    @Override
    public boolean handlesCommand(final String aCommand) {
        // Always returns false, so an incoming command never starts this handler; it only runs
        // when started locally.
        return false;
    }

    @Override
    public boolean gotText(final String aText) {
        // Text that arrives in any other state is ignored, though true is still returned.
        if (mState == EMPinRequestState.EM_STATE_WAITING_FOR_PIN) {
            if (mPin.equals(aText)) {
                mState = EMPinRequestState.EM_STATE_SENDING_PIN_OK;
                mCommandDelegate.sendText("PIN_OK");
            }
            else {
                mState = EMPinRequestState.EM_STATE_SENDING_PIN_REQUEST;
                // A wrong pin resends PIN_REQUEST, and sent() then waits for another attempt. The
                // number of retries has no limit and the pin stays the same.
                mCommandDelegate.sendText("PIN_REQUEST");
            }
        }
        else if (mState == EMPinRequestState.EM_STATE_WAITING_FOR_FINAL_OK) {
            if (aText.equals("OK")) {
                mCommandDelegate.commandComplete(true);
                mPinRequestDelegate.pinOk();
            }
            else {
                // Any final reply other than exactly "OK" ends the command as failed, and pinOk is
                // not called.
                mCommandDelegate.commandComplete(false);
            }
        }

        return true;
    }

    @Override
    public boolean gotFile(final String aDataPath) {
        return true;
    }

    @Override
    public void sent() {
        if (mState == EMPinRequestState.EM_STATE_SENDING_PIN_REQUEST) {
            mState = EMPinRequestState.EM_STATE_WAITING_FOR_PIN;
            mCommandDelegate.getText();
        }

        else if (mState == EMPinRequestState.EM_STATE_SENDING_PIN_OK) {
            mState = EMPinRequestState.EM_STATE_WAITING_FOR_FINAL_OK;
            mCommandDelegate.getText();
        }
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
