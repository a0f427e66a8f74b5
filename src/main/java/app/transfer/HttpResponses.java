package app.transfer;

import java.io.IOException;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * An HttpServerBase with its lifecycle: an optional TLS socket factory set before start, then
 * start and stop.
 */
public abstract class HttpResponses extends HttpServerBase {
    private SSLServerSocketFactory sslSocketFactory;

    public HttpResponses(int port) {
        super(port);
    }

    /**
     * With a factory the server listens over TLS; with null it listens in plain text.
     */
    public void setSslSocketFactory(SSLServerSocketFactory factory) {
        this.sslSocketFactory = factory;
    }

    public void startServer() throws IOException {
        if (sslSocketFactory != null) {
            makeSecure(sslSocketFactory, null);
        }
        start(SOCKET_READ_TIMEOUT, false);
    }

    public void stopServer() {
        stop();
    }
}
