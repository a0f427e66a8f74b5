/*
 * An HTTP server that routes each request by method. GET goes to a handler that shares this
 * server's DataAccess registry, and PUT goes to a handler that reports to the TransferListener.
 * POST and other methods get error statuses. Any exception during dispatch becomes an
 * INTERNAL_ERROR response, and stop refreshes the registry after the server stops.
 */
package app.transfer;

import app.logging.Logger;

public class TransferHttpServer extends HttpResponses {
  private DataAccess registry = null;
  private UrlRequestGetHandler getHandler = null;
  private PutRequestHandler putHandler = null;

  public TransferHttpServer(TransferListener listener, int port) {
    super(port);
    this.registry = new DataAccess();
    this.getHandler = new UrlRequestGetHandler(registry, listener);
    this.putHandler = new PutRequestHandler(listener);
  }

  @Override
  public Response serve(Request request) {
    Response response;

    try {
      // Catching every exception here means a failing handler produces a response instead of
      // escaping serve.
      response = dispatchRequest(request);
    } catch (Exception ex) {
      Logger.error("CMDHTTPD", "serve, INTERNAL ERROR - Exception: " + ex);
      Response.Status status = Response.Status.INTERNAL_ERROR;
      // The body is the status's own text, with no content type given.
      response = new Response(status, null, status.toString());
    }

    return response;
  }

  @Override
  public void stop() {
    super.stop();
    // The registry is refreshed only after the server has stopped.
    this.registry.refresh();
  }

  public int getHttpPort() {
    // Returns the value from getListeningPort, not the port passed to the constructor.
    int port = this.getListeningPort();
    return port;
  }

  private Response dispatchRequest(Request request) {

    Response response;

    Logger.debug("CMDHTTPD", ">> serveRequest");

    Method method = request.getMethod();
    if (Method.GET.equals(method)) {
      response = getHandler.processGetRequest(request);

    } else if (Method.PUT.equals(method)) {
      response = putHandler.handlePutRequest(request);

    } else if (Method.POST.equals(method)) {
      // POST is not supported
      Response.Status status = Response.Status.METHOD_NOT_ALLOWED;
      // POST gets METHOD_NOT_ALLOWED, while other methods, such as DELETE, fall through to
      // BAD_REQUEST.
      response = new Response(status, null, status.toString());

    } else {
      Logger.warn("CMDHTTPD", "serveRequest, Received Unknown request");
      Response.Status status = Response.Status.BAD_REQUEST;
      response = new Response(status, null, status.toString());
    }

    Logger.debug("CMDHTTPD", "<< serveRequest");

    return response;
  }
}
