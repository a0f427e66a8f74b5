/*
 * Plain progress record. Whoever builds it sets the public fields directly, and the fields it
 * leaves alone stay at 0 or false.
 */
package com.elbeno.copymydata.commandserver;

import com.elbeno.copymydata.sdk.CMDProgressInfo;

public class EMProgressInfo implements CMDProgressInfo
{
    public EMProgressInfo() {
    }

    public int mOperationType;
    public int mCurrentItemNumber;
    public int mDataType;
    public int mTotalItems;
    public boolean mFailed;

    @Override
    public int operationType() { return mOperationType; }
    @Override
    public int dataType() { return mDataType; }
    @Override
    public int currentItemNumber() { return mCurrentItemNumber; }
    @Override
    public int totalItems() { return mTotalItems; }
    @Override
    public boolean failed() { return mFailed; }
}
