/*
 * Writes to a bulk OUT endpoint in pieces of up to bufferSize bytes, which is 1 MiB on API 28 and
 * later and 16 KiB before. A piece that fails is retried in smaller chunks of 64 KiB or 16 KiB.
 * After the data it may send a zero-length packet so the receiver sees where the transfer ends.
 * The endpoint's max packet size also sets the speed tier reported to callers.
 */
package app.monitor;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;

import app.logging.Logger;

public class UsbWriteStream extends OutputStream {
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;
    private int timeout;
    private int maxPacketSize;
    private int bufferSize;
    private int chunkSize;

    private final int maxTransfer = 1024 * 1024;
    private final int bigChunk = 64 * 1024;
    private final int smallBuffer = 16 * 1024;
    private final int smallChunk = 16 * 1024;
    private final int maxWrite = maxTransfer;

    @Override
    public void write(int b) {
        // 1バイトの送信は無効化する
    }

    @Override
    public void write(byte[] b) throws IOException {
        this.write(b, 0, b.length);
    }

    /**
     * Example with 512-byte packets: a 1024-byte write is followed by a zero-length packet, a
     * 1000-byte write is not, and a write of exactly 1 MiB never is.
     */
    @Override
    public void write(byte[] b, int offset, int length) throws IOException {
        // 長さがパケットサイズの倍数の場合は最後にゼロ長パケットを送る
        boolean needZeroPacket = length != maxWrite && length % this.maxPacketSize == 0;

        while (true) {
            // Each pass sends at most bufferSize bytes; a 2.5 MiB write with a 1 MiB buffer goes
            // out as 1 MiB, 1 MiB and 0.5 MiB.
            int trans = Math.min(length, this.bufferSize);
            if (length <= 0) {
                break;
            }

            if (connection.bulkTransfer(this.endpoint, b, offset, trans, this.timeout) < 0) {
                // 失敗した場合はchunkSizeずつに分けて再送する
                int chunk = Math.min(trans, this.chunkSize);
                // resend starts high so the first chunk is always attempted, and the loop stops
                // once a chunk returns zero or less; only a negative last result raises. A failed
                // 100 KiB piece with 64 KiB chunks is resent as 64 KiB and then 36 KiB.
                int resend = Integer.MAX_VALUE;
                int remainLen = trans;
                int resendOffset = offset;

                while (remainLen > 0) {
                    if (resend <= 0) {
                        break;
                    }

                    resend = connection.bulkTransfer(this.endpoint, b, resendOffset, chunk, this.timeout);
                    resendOffset += chunk;
                    remainLen -= chunk;
                    chunk = Math.min(remainLen, this.chunkSize);
                }
                if (resend < 0) {
                    throw new IOException("failed to write a buffer over usb.");
                }
            }
            offset += trans;
            length = length - trans;
        }
        if (needZeroPacket) {
            connection.bulkTransfer(this.endpoint, null, 0, 0, this.timeout);
        }
    }

    public UsbWriteStream(UsbDeviceConnection connection, UsbEndpoint endpoint, int timeout) {
        this.connection = connection;
        this.endpoint = endpoint;
        this.timeout = timeout;
        this.maxPacketSize = this.endpoint.getMaxPacketSize();
        Logger.info("usb", "did determine the max packet size of write endpoint. max_packet_size=" + this.maxPacketSize);

        // API 28 and later get the larger piece and chunk sizes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.bufferSize = this.maxTransfer;
            this.chunkSize = this.bigChunk;
        } else {
            this.bufferSize = this.smallBuffer;
            this.chunkSize = this.smallChunk;
        }
    }

    public int getBufferSize() {
        return this.bufferSize;
    }

    public UsbSpeeds.UsbSpeed getUsbSpeed() {
        // The input is the max packet size, not the buffer size: 512 maps to USB2 and 1024 to
        // USB3.
        return UsbSpeeds.fromBufferSize(this.maxPacketSize);
    }
}
