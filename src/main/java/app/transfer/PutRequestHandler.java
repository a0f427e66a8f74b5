/*
 * Handles HTTP PUT requests that report transfer progress. Only the URL "/transfer" is accepted,
 * and its "status" parameter decides whether the transfer listener is told the transfer is done or
 * still active. Each response carries just a status and its text: a null URL yields INTERNAL_ERROR
 * and every other rejected request yields BAD_REQUEST.
 */
package app.transfer;

import java.util.Map;

import app.logging.Logger;
import app.transfer.HttpServerBase.Request;
import app.transfer.HttpServerBase.Response;

public class PutRequestHandler {
    private static final String SourceTag = "CMDUrlRequestPutHandler";

    public PutRequestHandler(TransferListener listener) {
        this.listener = listener;
    }
    private TransferListener listener;

    private Response handleTransfer(String requestUrl, Map<String, String> params){
        Response.Status statusBad = Response.Status.BAD_REQUEST;
        Response bad = new Response(statusBad, null, statusBad.toString());
        String status = params.get("status");
        if(status == null) return bad;

        if(status.equals("done")) {
            // A finished transfer is reported as progress 100 with 0 remaining, whatever other
            // parameters are sent.
            notifyListener(true, 100, 0);
            Response.Status ok = Response.Status.OK;
            return new Response(ok, null, ok.toString());
        }

        if(status.equals("active")) {
            // A missing or unparsable value comes back as -1.
            int progress = (int) ParamUtils.getLongParam(params, "progress");
            long remain = ParamUtils.getLongParam(params, "remaining_time");
            // The listener is called when at least one value is non-negative. For example,
            // progress=40 without remaining_time reports (40, -1, not done). With neither value,
            // the request still gets OK.
            if(progress >= 0 || remain >= 0) {
                notifyListener(false, progress, remain);
            }
            Response.Status ok = Response.Status.OK;
            return new Response(ok, null, ok.toString());
        }
        return bad;
    }

    private void notifyListener(boolean isDone, int progress, long remain){
        // The field is read once into a local, so the null check and the call use the same
        // reference.
        TransferListener l = this.listener;
        if(l != null) {
            l.onTransferUpdate(progress, remain, isDone);
        }
    }

    public Response handlePutRequest(Request request) {
        String requestUrl;
        Map<String, String> params;
        requestUrl = request.getUrl();
        params = request.getParams();

        // Sanity-Check
        if (requestUrl == null) {
            Logger.warn(SourceTag, "processPutRequest, Url is null");
            Response.Status internalError = Response.Status.INTERNAL_ERROR;
            return new Response(internalError, null, internalError.toString());
        }

        if (params == null) {
            Response.Status statusBad = Response.Status.BAD_REQUEST;
            return new Response(statusBad, null, statusBad.toString());
        }

        // Determine Request and Process
        if (requestUrl.equals("/transfer")) {
            return handleTransfer(requestUrl, params);
        }
        Response.Status statusBad = Response.Status.BAD_REQUEST;
        return new Response(statusBad, null, statusBad.toString());
    }
}
