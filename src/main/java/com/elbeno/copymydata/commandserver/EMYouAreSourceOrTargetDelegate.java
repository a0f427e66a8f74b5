/*
 * Callbacks that tell a listener this device has just become the source or the target.
 */
package com.elbeno.copymydata.commandserver;

interface EMYouAreSourceOrTargetDelegate {
    void thisDeviceIsNowTheSource();
    void thisDeviceIsNowTheTarget();
}
