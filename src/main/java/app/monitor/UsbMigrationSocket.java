/*
 * Provides an HttpConnection that opens a fresh USB bulk socket for each request instead of
 * keeping one. open only probes the device: it takes the first bulk pair, reads its speed and
 * closes it again, keeping just the context and the speed. sendRequest then, under the instance
 * lock, opens one new bulk socket, installs it with setSocket and hands the request to the
 * inherited implementation.
 */
package app.monitor;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;

import gartetix.http.ContentDisposition;
import gartetix.http.ContentPayload;
import gartetix.http.ContentRange;
import gartetix.http.HttpConnection;
import gartetix.http.HttpDateHeader;
import gartetix.http.ResponseCallback;
import gartetix.http.TokenAuthorization;

public class UsbMigrationSocket extends HttpConnection {
    private Context context;
    private UsbSpeeds.UsbSpeed speed;

    private UsbMigrationSocket(Context context, UsbSpeeds.UsbSpeed speed) {
        this.context = context;
        this.speed = speed;
    }

    /**
     * Returns null when no bulk socket can be opened. The probe socket is closed before returning,
     * so the device connection is not held between requests.
     */
    public static UsbMigrationSocket open(Context context) {
        UsbBulkSocket[] sockets = UsbBulkSocket.openAll(context, 1);
        if (sockets == null || sockets.length == 0) {
            return null;
        }
        UsbSpeeds.UsbSpeed speed = sockets[0].getSpeed();
        sockets[0].close();
        return new UsbMigrationSocket(context, speed);
    }

    @Override
    public void setKeepAlive(boolean keepAlive) {
        // 引数に関わらず常にkeepAliveを有効にする
        this.keepAlive = true;
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    @Override
    protected void sendRequest(String method, String requestTarget, String host, String contentType, ContentRange contentRange, ContentDisposition contentDisposition, ContentPayload payload, HttpDateHeader cacheExpired, TokenAuthorization auth, byte[] postBody, InputStream postBodyStream, ResponseCallback responseCallback) throws IOException {
        // The lock stops a concurrent request from replacing the socket while another request is
        // still using it.
        synchronized(this) {
            UsbBulkSocket[] sockets = UsbBulkSocket.openAll(this.context, 1);
            if (sockets == null || sockets.length == 0) {
                // With no device available the request cannot be sent, so report it to the caller.
                throw new IOException("USB device is not available");
            }

            // 使用するsocketを変更
            this.setSocket(sockets[0]);
            super.sendRequest(method, requestTarget, host, contentType, contentRange, contentDisposition, payload, cacheExpired, auth, postBody, postBodyStream, responseCallback);
        }
    }

    @Override
    public void setSocket(Socket newSocket) {
        // Only bulk sockets are accepted; any other socket is ignored and the current one is kept.
        if (!(newSocket instanceof UsbBulkSocket)) {
            return;
        }
        this.socket = newSocket;

        try {
            // The inherited buffer size fields are copied from the socket: 1 MiB or 16 KiB for
            // sending and 1024 for receiving.
            sendBufferSize = newSocket.getSendBufferSize();
            receiveBufferSize = newSocket.getReceiveBufferSize();
        } catch (SocketException ignored) {
        }
    }

    public UsbSpeeds.UsbSpeed getSpeed() {
        return this.speed;
    }
}
