/*
 * Ends a session by sending QUIT and waiting for one reply. sent() asks for that reply. gotText
 * then completes the command whatever the reply says and reports a progress update with only the
 * operation type set. The data command delegate must be set before the reply arrives, because
 * gotText calls it without a null check.
 */
package com.elbeno.copymydata.commandserver;

import app.logging.Logger;

/**
 * Sends a QUIT
 * 
 */
class EMQuitCommandInitiator implements EMCommandHandler {
    private final static String TAG = "EMQuitCommandInitiator";

    EMCommandDelegate mCommandDelegate;
    EMDataCommandDelegate mDataCommandDelegate;

    @Override
    public void start(final EMCommandDelegate aDelegate) {
        traceit(">> start");
        mCommandDelegate = aDelegate;
        mCommandDelegate.sendText("QUIT");
        traceit("<< start");
    }

    @Override
    public boolean handlesCommand(final String aCommand) {
        return false;
    }

    @Override
    public boolean gotText(final String aText) {
        // The command always completes as successful; only the return value shows whether the
        // reply was "OK".
        mCommandDelegate.commandComplete(true);
        EMProgressInfo progressInfo= new EMProgressInfo();
        // quit operation
        progressInfo.mOperationType = 11;
        mDataCommandDelegate.progressUpdate(progressInfo);
        // Written this way round, the comparison gives false rather than throwing when aText is
        // null.
        return "OK".equals(aText);
    }

    @Override
    public boolean gotFile(final String aDataPath) {
        return false;
    }

    @Override
    public void sent() {
        mCommandDelegate.getText();
    }
    public void setDataCommandDelegate(final EMDataCommandDelegate aDataCommandDelegate) {
        mDataCommandDelegate = aDataCommandDelegate;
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
