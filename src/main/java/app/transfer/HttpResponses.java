package app.transfer;

import java.io.IOException;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocket;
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
     * With a factory the server listens over TLS and serves only a client that shows a certificate
     * the factory trusts; with null it listens in plain text.
     */
    public void setSslSocketFactory(SSLServerSocketFactory factory) {
        this.sslSocketFactory = factory;
    }

    public void startServer() throws IOException {
        if (sslSocketFactory != null) {
            final SSLServerSocketFactory factory = sslSocketFactory;
            setServerSocketFactory(new ServerSocketFactory() {
                @Override
                public ServerSocket create() throws IOException {
                    SSLServerSocket socket = (SSLServerSocket) factory.createServerSocket();
                    socket.setNeedClientAuth(true);
                    return socket;
                }
            });
        }
        start(SOCKET_READ_TIMEOUT, false);
    }

    public void stopServer() {
        stop();
    }
}
