/*
 * Reads from a bulk IN endpoint by passing the caller's whole array to a single bulk transfer, so
 * each read returns at most one transfer's worth of data.
 */
package app.monitor;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.InputStream;

import app.logging.Logger;

public class UsbReadStream extends InputStream {
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;
    private int timeout;
    private int packetSize;

    @Override
    public int read() {
        // 1バイトの読み出しは無効化する
        return -1;
    }

    @Override
    public int read(byte[] b) {
        // Returns the bulk transfer result: the number of bytes received, or a negative value when
        // the transfer fails or times out.
        return connection.bulkTransfer(endpoint, b, b.length, timeout);
    }

    public UsbReadStream(UsbDeviceConnection connection, UsbEndpoint endpoint, int timeout) {
        this.connection = connection;
        this.endpoint = endpoint;
        this.timeout = timeout;

        this.packetSize = this.endpoint.getMaxPacketSize();
        Logger.info("usb", "did determine the max packet size of read endpoint. max_packet_size=" + this.packetSize);
    }

    public int getBufferSize() {
        return 1024;
    }
}
