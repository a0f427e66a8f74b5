/*
 * Listener for transfer server status changes; implementers receive the status and a progress
 * object that may be null.
 */
package com.elbeno.copymydata.ui;

import com.elbeno.copymydata.restserversdk.CMDRestServerManager;
import com.elbeno.copymydata.restserversdk.CMDRestServerProgressInfo;

interface RestServerEvent 
{
    void onRestServerStatusUpdate(CMDRestServerManager.CMDRestServerStatus aStatus, 
                                  CMDRestServerProgressInfo aProgress);
}
