package com.elbeno.copymydata.network;

import com.elbeno.copymydata.sdk.CMDProgressInfo;

/*******************************************************************************
 * <p/>
 * Handler interface for the CMDProgressHandler object.  This is a simple internal helper object
 * that saves some typing and avoid mistakes. Not part of the public SDK.
 * <p/>
 ******************************************************************************/
interface CMDProgressHandler
  {
  /**
   * Reports progress of the running operation; CMDProgressInfo carries the figures shown to the
   * caller.
   */
  void cmdProgressUpdate(CMDProgressInfo aProgressInfo);

  /**
   * aIsFatal tells the receiver whether the operation can continue after this error.
   */
  void cmdError(int aError, boolean aIsFatal);

  void cmdOperationComplete();
  };
