/*
 * Keeps at most one TransferHttpServer in a static field. start creates and starts it, then
 * returns its HTTP port, and later calls return that same port. stop shuts the server down and
 * clears the field so the next start builds a new one.
 */
package app.transfer;

import javax.net.ssl.SSLServerSocketFactory;

import app.logging.Logger;

public abstract class HttpServerSingleton {

    private static TransferHttpServer server;
    private static SSLServerSocketFactory sslSocketFactory;

    public static void setSecureSocketFactory(SSLServerSocketFactory sslSocketFactorySettings) {
        if (server != null) {
            Logger.error("HttpServerSingleton", "setSecureSocketFactory, Called but server has alreay started. Will Have no affect");
        }
        // The factory is stored even while a server runs, and so takes effect only at the next
        // start after stop.
        sslSocketFactory = sslSocketFactorySettings;
    }

    public static int start(TransferListener listener, int serverSocket) {
        // Check if we have handle to server
        if (server != null) {
            // The listener and socket arguments are ignored while a server exists.
            return server.getHttpPort();
        }

        // Start server for this connection
        try {
            server = new TransferHttpServer(listener, serverSocket);
            server.setSslSocketFactory(sslSocketFactory);
            server.startServer();
            return server.getHttpPort();
        } catch (Exception ex) {
            Logger.warn("HttpServerSingleton", "start, Exception: " + ex);
            // Clears a half-started server so the next start retries; -1 tells the caller that
            // starting failed.
            stop();
        }
        return -1;
    }

    public static void stop() {
        if (server != null) {
            server.stopServer();
            server = null;
        }
    }
}
