package app.transfer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

import app.logging.Logger;

/**
 * The HTTP server the data server is built on (NanoHTTPD), seen through a small request and
 * response pair: subclasses answer serve(Request).
 */
public abstract class HttpServerBase extends NanoHTTPD {

    /**
     * One received request: its method, path and the parameters of its query string (and of a
     * form body).
     */
    public static class Request {
        private final IHTTPSession session;

        Request(IHTTPSession session) {
            this.session = session;
        }

        public Method getMethod() {
            return session.getMethod();
        }

        public String getUrl() {
            return session.getUri();
        }

        public Map<String, String> getParams() {
            return session.getParms();
        }

        public String getQueryString() {
            return session.getQueryParameterString();
        }
    }

    /**
     * A response with a status, a MIME type (null for none) and a body: text is sent with its
     * length, a stream is sent chunked until it ends.
     */
    public static class Response extends NanoHTTPD.Response {

        public Response(Status status, String mimeType, String text) {
            this(status, mimeType, (text != null) ? text.getBytes(StandardCharsets.UTF_8) : new byte[0]);
        }

        private Response(Status status, String mimeType, byte[] body) {
            super(status, mimeType, new ByteArrayInputStream(body), body.length);
        }

        public Response(Status status, String mimeType, InputStream data) {
            super(status, mimeType, data, -1);
        }
    }

    public HttpServerBase(int port) {
        super(port);
    }

    @Override
    public NanoHTTPD.Response serve(IHTTPSession session) {
        Method method = session.getMethod();
        // A PUT or POST body is read first, so the connection stays usable for the next request
        // and form fields join the parameters.
        if (Method.PUT.equals(method) || Method.POST.equals(method)) {
            try {
                session.parseBody(new HashMap<String, String>());
            } catch (Exception e) {
                Logger.warn("HttpServerBase", "serve, could not read the body: " + e);
            }
        }
        return serve(new Request(session));
    }

    /**
     * Answers one request; the base answers every request with 404.
     */
    public Response serve(Request request) {
        Response.Status status = Response.Status.NOT_FOUND;
        return new Response(status, null, status.toString());
    }
}
