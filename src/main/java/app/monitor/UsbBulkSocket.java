/*
 * Opens the first USB device that UsbDeviceMatch accepts, applies its configuration and claims its
 * interface, then pairs that interface's bulk IN and OUT endpoints into Socket objects that HTTP
 * code can read and write like a network connection. Every socket returned by one openAll call
 * shares the same UsbDeviceConnection, so closing any of them closes the device for all of them.
 * Data moves through UsbReadStream and UsbWriteStream, which issue bulk transfers directly. The
 * socket-level connect, timeout and buffer setters do nothing, and the socket always reports
 * itself connected.
 */
package app.monitor;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import app.logging.Logger;

public class UsbBulkSocket extends Socket {
    private UsbWriteStream output;
    private UsbReadStream input;
    private UsbDeviceConnection connection;

    /**
     * The timeout goes to both streams and applies to each bulk transfer, in milliseconds as the
     * platform API takes it.
     */
    public UsbBulkSocket(UsbDeviceConnection connection, UsbEndpoint writeEndpoint, UsbEndpoint readEndpoint, int readTimeout) {
        this.connection = connection;
        this.output = new UsbWriteStream(connection, writeEndpoint, readTimeout);
        this.input = new UsbReadStream(connection, readEndpoint, readTimeout);
    }

    /**
     * Returns null when no device matches, when any setup step fails, or when the interface has no
     * complete IN/OUT bulk pair. Otherwise it returns at most limit sockets, or every pair when
     * limit is zero or negative.
     */
    public static UsbBulkSocket[] openAll(Context context, int limit) {
        List<UsbBulkSocket> list = new ArrayList<>();
        UsbDevice matchDevice = null;
        // Code logged in the finally block: 2 when opening fails, 3 for the configuration, 4 for
        // the claim and 5 for setInterface; it stays 0 when no device matched.
        int error = 0;

        try {
            UsbDeviceMatch match = UsbDeviceMatch.find(context);
            if (match == null) {
                return null;
            }
            UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

            matchDevice = match.getDevice();
            UsbInterface usbInterface = match.getInterface();
            UsbConfiguration configuration = match.getConfiguration();
            UsbDeviceConnection connection = manager.openDevice(matchDevice);
            if (connection == null) {
                error = 2;
                return null;
            }

            // The steps run in the order configuration, claim, select, and the first one that
            // returns false ends setup with its own error code.
            if (!connection.setConfiguration(configuration)) {
                error = 3;
                return null;
            }
            // Passing false does not force the kernel driver off the interface.
            if (!connection.claimInterface(usbInterface, false)) {
                error = 4;
                return null;
            }
            if (!connection.setInterface(usbInterface)) {
                error = 5;
                return null;
            }
            // bulkの入力と出力のendpointを組にしてsocketを作る
            UsbEndpoint readEndpoint = null;
            UsbEndpoint writeEndpoint = null;
            // Endpoints are paired in the order they appear: each IN or OUT fills its slot, and
            // once both are set a socket is created and the slots are cleared. IN1, OUT1, IN2,
            // OUT2 yields two sockets, and a trailing unpaired endpoint is dropped.
            for (int e=0; e<usbInterface.getEndpointCount(); ++e) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    writeEndpoint = endpoint;
                }

                if ((readEndpoint != null) && (writeEndpoint != null)) {
                    list.add(new UsbBulkSocket(connection, writeEndpoint, readEndpoint, 20000));
                    readEndpoint = null;
                    writeEndpoint = null;
                }
                // The check runs after every endpoint, so with limit 1 the scan stops right after
                // the first pair.
                if ((limit > 0) && (list.size() >= limit)) {
                    break;
                }
            }
            if (list.isEmpty()) {
                return null;
            }
            Logger.info("m2ios", "usb device is found");
            return list.toArray(new UsbBulkSocket[0]);

        } finally {
            if (list.isEmpty()) {
                if (matchDevice == null) {
                    Logger.info("m2ios", "no usb device is found");

                } else {
                    Logger.info("m2ios", "no GarteTix usb device is found. error=" + error + ", device_name=" + matchDevice.getDeviceName() + ", vendor_id=" + matchDevice.getVendorId() + ", manufacturer=" + matchDevice.getManufacturerName());
                }
            }
        }
    }

    /**
     * Derived from the write endpoint's max packet size through UsbSpeeds.
     */
    public UsbSpeeds.UsbSpeed getSpeed() {
        return this.output.getUsbSpeed();
    }

    @Override
    public synchronized void close() {
        this.connection.close();
    }

    @Override
    public void connect(SocketAddress endpoint) {
    }

    @Override
    public InputStream getInputStream() {
        return this.input;
    }

    @Override
    public OutputStream getOutputStream() {
        return this.output;
    }

    @Override
    public synchronized int getReceiveBufferSize() {
        return this.input.getBufferSize();
    }

    @Override
    public synchronized int getSendBufferSize() {
        // 1 MiB on API 28 and above, otherwise 16 KiB, as chosen in UsbWriteStream.
        return this.output.getBufferSize();
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    /**
     * Buffer sizes come from the streams' fixed values, so this and the other setters are ignored.
     */
    @Override
    public synchronized void setReceiveBufferSize(int n) {
    }

    @Override
    public synchronized void setSendBufferSize(int n) {
    }

    @Override
    public synchronized void setSoTimeout(int timeout) {
    }
}
