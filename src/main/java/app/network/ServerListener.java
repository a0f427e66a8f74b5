/*
 * Events from CommandServer: listening started, start failed, connection accepted.
 */
package app.network;

import java.net.Socket;

public interface ServerListener {
    public void onListening();

    public void onStartFailed();

    public void onAccept(Socket connection);
}
