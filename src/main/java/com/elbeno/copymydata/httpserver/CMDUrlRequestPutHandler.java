/*
 * Handles HTTP PUT requests from the embedded NanoHTTPD server and turns transfer status reports
 * into progress callbacks on a delegate. The only path it accepts is "/transfer", whose "status"
 * parameter selects "done" or "active". A missing URI, missing parameters, an unknown path or a
 * bad status each produce an error response. The delegate is fixed at construction and may be
 * null, in which case updates are dropped but the client still gets OK.
 */
package com.elbeno.copymydata.httpserver;

import com.elbeno.copymydata.core.DLog;
import com.elbeno.copymydata.httpserver.NanoHTTPD.IHTTPSession;
import com.elbeno.copymydata.httpserver.NanoHTTPD.Response;

import java.util.Map;

public class CMDUrlRequestPutHandler
{
    private static final String TAG = "CMDUrlRequestPutHandler";
    /**
     * Receives every progress update; when null, sendTransferUpdate does nothing.
     */
    private CMDHTTPDelegate     mDelegate;

    public CMDUrlRequestPutHandler(
                    CMDHTTPDelegate aDelegate )
    {
        mDelegate = aDelegate;
    }

    /**
     * Checks run in this order: a null URI gives 500, null parameters give 400, an exact
     * "/transfer" match is processed, and any other path gives 400. The match is exact, so
     * "/transfer/" is rejected.
     */
    public Response processPutRequest(
                    IHTTPSession    aSession)
    {
        Response  response;

        logit("processPutRequest, Url:   " + aSession.getUri());
        logit("processPutRequest, Query: " + aSession.getQueryParameterString());

        String url       = aSession.getUri();
        Map<String,String> params = aSession.getParms();

        if ( (url == null) )
        {
            warnit("processPutRequest, Url is null");
            response = new Response(Response.Status.INTERNAL_ERROR, null, Response.Status.INTERNAL_ERROR.toString());
        }
        else if (params == null)
        {
            logit("processPutRequest, No parameters");
            response = new Response(Response.Status.BAD_REQUEST, null, Response.Status.BAD_REQUEST.toString());
        }
        else if ( url.equals("/transfer"))
        {
            logit("processPutRequest, Recceived transfer update");
            response = processTransferUpdate(url, params);
        }
        else
        {
            logit("processPutRequest, Unknown request: " + url);
            response = new Response(Response.Status.BAD_REQUEST, null, Response.Status.BAD_REQUEST.toString());
        }

        return(response);
    }

    private Response processTransferUpdate(
                    String              aUrl,
                    Map<String,String>  aParams )
    {
        // Starts as BAD_REQUEST, so a missing or unrecognised status returns 400 with no callback
        // made.
        Response  response = new Response(Response.Status.BAD_REQUEST, null, Response.Status.BAD_REQUEST.toString());
        String    statusAction = aParams.get("status");

        if ( statusAction == null)
        {

        }
        else if ( statusAction.equals("done") )
        {
            logit("processTransferUpdate, Transfer is Done");
            // A finished transfer is reported as 100 progress and 0 remaining, whatever the
            // request carried.
            sendTransferUpdate(true, 100, 0);

            response = new Response(Response.Status.OK, null, Response.Status.OK.toString());
        }
        else if ( statusAction.equals("active") )
        {
            // getLongValueFromParams returns -1 when a parameter is absent or not a whole number.
            int         percentDone      = (int)CMDUtilsGeneral.getLongValueFromParams(aParams, "progress");
            int         percentRemaining = (int)CMDUtilsGeneral.getLongValueFromParams(aParams, "remaining");

            // An update is sent if either value is present. For example, progress=40 with no
            // remaining sends (false, 40, -1). OK is returned even when neither value is present.
            if ( (percentDone >= 0) || (percentRemaining >= 0) )
            {
                logit("processTransferUpdate, Transfer is Active - Progress: " + percentDone + ", Remaining: " + percentRemaining );
                sendTransferUpdate(false, percentDone, percentRemaining);
            }

            response = new Response(Response.Status.OK, null, Response.Status.OK.toString());
        }
        else
        {
            logit("processTransferUpdate, Bad Transfer Status: " + statusAction);
        }

        return(response);
    }

    /**
     * Passes the update to the delegate only when one was supplied.
     */
    private void sendTransferUpdate(
                    boolean aDone,
                    int     aPercentProgress,
                    int     aSecondsRemaining )
    {
        if ( mDelegate != null )
        {
            mDelegate.onCmdHttpServerActive(aDone, aPercentProgress, aSecondsRemaining);
        }
    }

    /**
     * Forward text to DLog at the matching level, always under TAG.
     */
    private static void traceit(String aText) {DLog.verbose(TAG, aText);}
    private static void logit(String aText) {DLog.log(TAG, aText);}
    private static void warnit(String aText) {DLog.warn(TAG, aText);}
    private static void errorit(String aText) {DLog.error(TAG, aText);}
}
