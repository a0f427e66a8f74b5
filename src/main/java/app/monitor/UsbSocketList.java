/*
 * Wraps every bulk endpoint pair of the matched device in its own HttpConnection, which keeps its
 * socket for its whole lifetime. Keep-alive is forced off, but closeSocket does nothing and
 * setSocket ignores replacements, so the socket given at construction stays in place across
 * requests, and isClosed always reports open. All instances from one openAll share the device
 * connection opened there.
 */
package app.monitor;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import gartetix.http.ContentDisposition;
import gartetix.http.ContentPayload;
import gartetix.http.ContentRange;
import gartetix.http.HttpConnection;
import gartetix.http.HttpDateHeader;
import gartetix.http.ResponseCallback;
import gartetix.http.TokenAuthorization;

public class UsbSocketList extends HttpConnection {
    private UsbSocketList(UsbBulkSocket socket) {
        super(socket);
    }

    public static UsbSocketList[] openAll(Context context) {
        // A limit of -1 means no cap, so every complete IN/OUT pair becomes a connection.
        UsbBulkSocket[] sockets = UsbBulkSocket.openAll(context, -1);
        if (sockets == null || sockets.length == 0) {
            return null;
        }
        UsbSocketList[] socketLists = new UsbSocketList[sockets.length];
        for (int i=0;i<sockets.length;++i) {
            socketLists[i] = new UsbSocketList(sockets[i]);
        }
        return socketLists;
    }

    @Override
    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = false;
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    protected void closeSocket(boolean validKeepAlive) {
    }

    @Override
    public void setSocket(Socket newSocket) {
    }


    @Override
    protected void sendRequest(String method, String requestTarget, String host, String contentType, ContentRange contentRange, ContentDisposition contentDisposition, ContentPayload payload, HttpDateHeader cacheExpired, TokenAuthorization auth, byte[] postBody, InputStream postBodyStream, ResponseCallback responseCallback) throws IOException {
        // Serialises requests on one instance so two callers cannot interleave traffic on the same
        // endpoint pair; different instances can still send in parallel.
        synchronized (this) {
            super.sendRequest(method, requestTarget, host, contentType, contentRange, contentDisposition, payload, cacheExpired, auth, postBody, postBodyStream, responseCallback);
        }
    }
}
