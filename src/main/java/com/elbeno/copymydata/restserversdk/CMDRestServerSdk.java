package com.elbeno.copymydata.restserversdk;

import android.app.Activity;
import android.content.Context;

/**
 * Factory to create the concrete Rest Server Manager
 */
public class CMDRestServerSdk
{
    /**
     * Creator for CMD Rest Server Manager
     */
    public static CMDRestServerManager getRestServerManager(Context aContext, Activity aActivity, CMDRestServerManager.Listener aDelegate)
    {
        // The factory returns the peer manager, not EMRestServerDnsManager, whose constructor is
        // package-private.
        return new EMRestServerPeerManager(aContext, aActivity, aDelegate);
    }
}
