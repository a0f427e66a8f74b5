/*
 * Listens on a port the system picks and hands each accepted socket to the ServerListener, if one
 * is set, with a fresh random token per start. start first stops any earlier server, opens the
 * ServerSocket, then runs the accept loop on a single background thread. stop closes the socket,
 * which ends that loop, shuts the executor down and resets port, token and listener.
 */
package app.network;

import app.analytics.AnalyticsManager;
import app.logging.Logger;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CommandServer {
    private ServerSocket serverSocket;
    private ExecutorService executor;
    private ServerListener listener;
    private int port = -1;
    private String token;

    /**
     * Runs on the executor thread, so listener calls happen there. An accept failure is logged and
     * the loop tries again; it ends only once the socket is closed, as stop does.
     */
    private void acceptConnections(final ServerSocket serverSocket) {
        if (listener != null) {
            listener.onListening();
        }

        while (!serverSocket.isClosed()) {
            try {
                Socket connection = serverSocket.accept();
                if (listener != null) {
                    listener.onAccept(connection);
                }
            } catch (IOException e1) {
                Logger.warning("CommandServer", "did fail to accept a socket.");
            }
        }

        if (!serverSocket.isClosed()) {
            try {
                serverSocket.close();
            } catch (IOException e2) {
                Logger.warning("CommandServer", "did fail to close ServerSocket.");
            }
        }

        // Only clears the shared field if it still holds the socket this thread was serving, so a
        // socket opened by a later start() is left alone.
        if (this.serverSocket == serverSocket) {
            this.serverSocket = null;
        }
    }

    private String generateToken() {
        return UUID.randomUUID().toString();
    }

    private void openServerSocket() {
        try {


            // Port 0 lets the system choose a free port, which getLocalPort reads below.
            serverSocket = new ServerSocket(0);


        } catch (IOException e) {
            Logger.error("CommandServer", "did fail to create ServerSocket.");
            if (listener != null) {
                listener.onStartFailed();
            }
            AnalyticsManager.setAppVersion("com.apple.welcomemat.communication.started.error");
            // Returns with port -1 and token null, as left by stop, and no accept thread.
            return;
        }

        token = generateToken();
        port = serverSocket.getLocalPort();

        executor = Executors.newSingleThreadExecutor();

        // Captured in a local so the thread serves this socket even if the field is later
        // replaced.
        final ServerSocket socket = serverSocket;
        executor.execute(new Runnable() {
            public void run() {
                acceptConnections(socket);
            }
        });
    }

    public String getToken() {
        return token;
    }

    /**
     * -1 before start, after stop, or when opening the socket failed.
     */
    public int getPort() {
        return port;
    }

    public void start(ServerListener listener) {
        // stop clears listener, so the new listener must be assigned after it.
        stop();
        this.listener = listener;
        openServerSocket();
    }

    public void stop() {
        if ((serverSocket != null) && !serverSocket.isClosed()) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Logger.warning("CommandServer", "did fail to close ServerSocket.");
            }
        }

        if (executor != null) {
            if (!executor.isShutdown()) {
                executor.shutdown();
            }
            executor = null;
        }

        listener = null;
        token = null;
        port = -1;
    }
}
